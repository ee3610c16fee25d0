/*
 * Edits one lease contract image list of a loan application, with flag 1 or 2 choosing the title
 * and the filecode sent. The grid shows each image plus an add tile, which opens a multi-image
 * selector with a limit of 20. Submit walks the list in order and uploads each local path,
 * replacing it in place with its server URL. It then posts the comma-joined paths with
 * yc.loan.update and returns the updated list to the caller.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.ImageUtils;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;
import net.taldatec.wet.easyapartment.view.dialog.PreviewPhotoDialog;

import org.json.JSONObject;

public class LoanLeaselicActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds server URLs (already uploaded) mixed with local file paths; null when the caller
	 * passed no list and nothing has been added.
	 */
	private ArrayList<String> pathList;
	private String applyid;
	private int flag = 1;	// flag=1 出租合同;	flag=2 租赁合同
	private MyAdapter adapter;
	/**
	 * Screen width in pixels, used to size the square grid tiles.
	 */
	private int width;
	/**
	 * Index of the next entry for upload(); reset to 0 on each submit and advanced by each step of
	 * the chain.
	 */
	private int uploadPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loanleaselic);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		
		flag = getIntent().getIntExtra("flag", 1);
		applyid = getIntent().getStringExtra("applyid");
		pathList = getIntent().getStringArrayListExtra("paths");
		
		if (flag == 1) {
			((TextView)findViewById(R.id.titlelayout_title_tv)).setText("出租合同");
		} else if (flag == 2) {
			((TextView)findViewById(R.id.titlelayout_title_tv)).setText("租赁合同");
		}
		
		((TextView)findViewById(R.id.titlelayout_func_btn)).setText("提交");
		findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

		GridView gridView = (GridView) findViewById(R.id.gridview);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
	}
	
	private void upload() {
		if (uploadPosition == pathList.size()) {
			update();
		} else {
			final String path = pathList.get(uploadPosition);
			if (path.startsWith("http://")) {
				uploadPosition++;
				upload();
			} else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("method", "yc.base.uploadimg");
				params.put("userid", CommonData.user.userid);
				params.put("file", new File(path));
				
				HttpTool.doPost(context, "http://www.apartment.example:15000/service", params, new HttpListener() {
					@Override
					public void onComplete(JSONObject jsonObject) throws Exception {
						// With no body the entry becomes the bare host prefix.
						String url = jsonObject.optString("body", "");
						pathList.remove(uploadPosition);
						pathList.add(uploadPosition, "http://mp2.apartment.example:80" + url);
						
						uploadPosition++;
						upload();
					}

					@Override
					public void onFail(int code, String message) throws Exception {
						dismissProgress();
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	/**
	 * Strips the host prefix from every entry and joins them with commas. For example two entries
	 * with paths p1 and p2 give "p1,p2".
	 */
	private void update() {
		String files = "";
		for (int i = 0; i < pathList.size(); i++) {
			if (i == 0) {
				files += pathList.get(i).replaceAll("http://mp2.apartment.example:80", "");
			} else {
				files += "," + pathList.get(i).replaceAll("http://mp2.apartment.example:80", "");
			}
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc.loan.update");
		params.put("userid", CommonData.user.userid);
		params.put("applyid", applyid);
		params.put("filecode", flag == 1 ? "301" : "302");
		params.put("files", files);
		
		HttpTool.doPost(context, "http://www.apartment.example:15000/service", params, new HttpListener() {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				dismissProgress();
				Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// The returned list holds full URLs, which LoanInfoFragment stores as its new
				// list.
				intent.putStringArrayListExtra("pathList", pathList);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFail(int code, String message) throws Exception {
				dismissProgress();
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				// Each selected image is re-saved under a release_<millis>.jpg name and appended,
				// so existing entries keep their order.
				ArrayList<String> selectedPaths = data.getStringArrayListExtra("select_result");
				if (pathList == null) {
					pathList = new ArrayList<String>();
				}
				String path;
				for (String selectedPath : selectedPaths) {
					path = ImageUtils.bitmap2File(selectedPath, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
					pathList.add(path);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			finish();
			break;
		case R.id.titlelayout_func_btn:
			// Submitting with no images only shows a toast; no request is made.
			if (pathList == null || pathList.isEmpty()) {
				Toast.makeText(context, "图片不能为空", Toast.LENGTH_SHORT).show();
			} else {
				showProgress();
				uploadPosition = 0;
				upload();
			}
			break;
		default:
			break;
		}
	}
	
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra add tile follows the images unless 20 are held. For example null gives 1
			// tile, 3 images give 4 tiles and 20 images give 20.
			return pathList == null ? 1 : pathList.size() == 20 ? pathList.size() : pathList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(context);
			// Four columns with five 10dp gaps: at 1080 px width and 30 px per gap, (1080 - 150) /
			// 4 = 232 px per tile.
			int w = (width - getResources().getDimensionPixelSize(R.dimen.dp10) * 5) / 4;
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(w, w);
			imageView.setLayoutParams(params);
			// The add tile is the last position, one past the final image.
			if (pathList == null || position == pathList.size()) {
				imageView.setImageResource(R.drawable.img_add);
			} else {
				SimpleImageLoader.display(context, imageView, pathList.get(position));
			}
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pathList == null || position == pathList.size()) {
						Intent intent = new Intent(context, MultiImageSelectorActivity.class);
						intent.putExtra("show_camera", true);
						// 总共选择的图片数量
						intent.putExtra("extra_select_num", pathList == null ? 0 : pathList.size());
						intent.putExtra("max_select_count", 20);
						intent.putExtra("select_count_mode", 1);
						startActivityForResult(intent, 1);
					} else {
						// The dialog receives the list itself; the grid refreshes on dismiss so
						// any change to the list is shown.
						PreviewPhotoDialog previewPhotoDialog = new PreviewPhotoDialog(context, pathList, position);
						previewPhotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								adapter.notifyDataSetChanged();
							}
						});
						previewPhotoDialog.show();
					}
				}

			});
			return imageView;
		}
		
	}
}
