/*
 * Shows and edits the documents of one loan application, picked by the applyNum and userId
 * fragment arguments. On creation getInfo fetches the saved documents: two multi-image lease lists
 * held as full URLs, and six single-image slots shown in their ImageViews. Tapping a list slot
 * hands its list to LoanLeaselicActivity, and the list that activity returns replaces the stored
 * one. Tapping a single slot first stores that slot's filecode and target ImageView, then opens
 * PhotoDialog. The camera or gallery result in onActivityResult is re-saved, previewed and
 * uploaded with that stored state. Confirm posts a check request and finishes the hosting screen.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseFragment;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.ImageUtils;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;
import net.taldatec.wet.easyapartment.view.dialog.PhotoDialog;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class LoanInfoFragment extends BaseFragment implements View.OnClickListener {
	private View view;

	/**
	 * Re-saved copy of the image picked most recently; upload() sends it as the "file" parameter.
	 */
	private File mFile;
	/**
	 * Set by onClick for the tapped single-image slot and sent by upload(); it is null until a
	 * slot has been tapped.
	 */
	private String filecode;
	/**
	 * Target slot chosen in onClick; both the local preview and the uploaded server image are
	 * drawn here, so it must be set before a photo result arrives.
	 */
	private ImageView imageView;
	private TextView textView;
	
	private String userId, applyNum;

	/**
	 * Full image URLs, or null until getInfo succeeds; passed as "paths" to LoanLeaselicActivity
	 * and replaced by its result.
	 */
	private ArrayList<String> leaselic, leaseotherlic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = LayoutInflater.from(context).inflate(R.layout.loaninfo, null);
		view.findViewById(R.id.loaninfo_leaselic).setOnClickListener(this);
		view.findViewById(R.id.loaninfo_leaseotherlic).setOnClickListener(this);
		view.findViewById(R.id.loaninfo_bankcardflow).setOnClickListener(this);
		view.findViewById(R.id.loaninfo_utilitiesflow)
				.setOnClickListener(this);
		view.findViewById(R.id.loaninfo_busilicence).setOnClickListener(this);
		view.findViewById(R.id.loaninfo_orgcode).setOnClickListener(this);
		view.findViewById(R.id.loaninfo_regcard).setOnClickListener(this);
		view.findViewById(R.id.loaninfo_constitution).setOnClickListener(this);
		view.findViewById(R.id.loaninfo_confirm).setOnClickListener(this);
		
		// Callers must supply arguments carrying both keys; a fragment created without arguments
		// would throw here.
		Bundle bundle = getArguments();
		applyNum = bundle.getString("applyNum");
		userId = bundle.getString("userId");
		
		getInfo();
		
		return view;
	}
	
	/**
	 * Posts yc.loan.get for this application and rebuilds both lease lists from comma-separated
	 * server paths, each prefixed with the image host. For example "a.jpg,b.jpg" gives two URLs.
	 * Each single-image slot is loaded from the prefix plus its path. If the reply has no body,
	 * nothing changes and the lists stay as they were.
	 */
	private void getInfo() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc.loan.get");
		params.put("applyId", applyNum);
		params.put("userid", userId);
		params.put("source", "1");
		
		HttpTool.doPost(context, "http://www.apartment.example:15000/service", params, new HttpListener(context) {
			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				context.dismissProgress();
				JSONObject body = jsonObject.optJSONObject("body");
				if (body != null) {
					leaselic = new ArrayList<String>();
					String leaselicPaths = body.optString("leaselic");
					// The empty check matters because "".split(",") yields one empty element,
					// which would add a bare host prefix as a photo.
					if (!TextUtils.isEmpty(leaselicPaths)) {
						String[] photos = leaselicPaths.split(",");
						for (String s : photos) {
							leaselic.add("http://mp2.apartment.example:80" + s);
						}
					}
					leaseotherlic = new ArrayList<String>();
					String leaseotherlicPaths = body.optString("leaseotherlic");
					if (!TextUtils.isEmpty(leaseotherlicPaths)) {
						String[] photos = leaseotherlicPaths.split(",");
						for (String s : photos) {
							leaseotherlic.add("http://mp2.apartment.example:80" + s);
						}
					}
					// optString returns "" for a missing key, so an absent document becomes the
					// bare host prefix, loaded with the default drawable as placeholder.
					SimpleImageLoader.display(context, (ImageView)view.findViewById(R.id.loaninfo_bankcardflow_iv), 
							"http://mp2.apartment.example:80" + body.optString("bankcardflow"), R.drawable.headimg_default);
					SimpleImageLoader.display(context, (ImageView)view.findViewById(R.id.loaninfo_utilitiesflow_iv), 
							"http://mp2.apartment.example:80" + body.optString("utilitiesflow"), R.drawable.headimg_default);
					SimpleImageLoader.display(context, (ImageView)view.findViewById(R.id.loaninfo_busilicence_iv), 
							"http://mp2.apartment.example:80" + body.optString("busilicence"), R.drawable.headimg_default);
					SimpleImageLoader.display(context, (ImageView)view.findViewById(R.id.loaninfo_orgcode_iv), 
							"http://mp2.apartment.example:80" + body.optString("orgcode"), R.drawable.headimg_default);
					SimpleImageLoader.display(context, (ImageView)view.findViewById(R.id.loaninfo_regcard_iv), 
							"http://mp2.apartment.example:80" + body.optString("regcard"), R.drawable.headimg_default);
					SimpleImageLoader.display(context, (ImageView)view.findViewById(R.id.loaninfo_constitution_iv), 
							"http://mp2.apartment.example:80" + body.optString("constitution"), R.drawable.headimg_default);
				}
			}
			
		});
	}
	
	/**
	 * Submits the application for checking with the same identifiers as getInfo; on success it
	 * shows a toast and finishes the hosting activity.
	 */
	private void checkLoan() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc.loan.check");
		params.put("applyId", applyNum);
		params.put("userid", userId);
		params.put("source", "1");
		
		context.showProgress();
		HttpTool.doPost(context, "http://www.apartment.example:15000/service", params, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
				context.finish();
			}
			
		});
	}
	
	/**
	 * Sends the file, filecode and imageView that onClick and onActivityResult set, in that order.
	 * The user id comes from the logged-in user in CommonData, not from the fragment argument. A
	 * returned body path replaces the local preview with the server copy; a missing body leaves
	 * the preview in place.
	 */
	private void upload() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "yc.user.data.upload");
		params.put("userid", CommonData.user.userid);
		params.put("applynum", applyNum);
		params.put("file", mFile);
		params.put("filecode", filecode);

		context.showProgress();
		HttpTool.doPost(context, "http://www.apartment.example:15000/service", params, new HttpListener(context) {
			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				context.dismissProgress();
				String filename = jsonObject.optString("body", null);
				if (filename != null) {
					SimpleImageLoader.display(context, imageView,
							"http://mp2.apartment.example:80" + filename, R.drawable.headimg_default);
				}
			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		if (resultCode == Activity.RESULT_OK) {
			// Request 1 is the camera result, written to the path built from PhotoDialog's static
			// fields.
			if (requestCode == 1) {
				File picture = new File(PhotoDialog.mFilePath
						+ PhotoDialog.mFileName + ".jpg");
				// If no file is there, an empty one is created so the path exists before it is
				// converted.
				if (!picture.exists()) {
					try {
						picture.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				path = PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg";
				// bitmap2File re-saves the image as release_<current millis>.jpg and returns the
				// new path, which becomes mFile.
				path = ImageUtils.bitmap2File(
						path,
						"release_" + String.valueOf(new Date().getTime())
								+ ".jpg");
				mFile = new File(path);
				SimpleImageLoader.display(context, imageView, path,
						R.drawable.headimg_default);
				upload();
			} else if (requestCode == 2) {
				if (data != null) {
					try {
						Uri originalUri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						try {
							Cursor cursor = context.managedQuery(originalUri, proj, 
									null, null, null);
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							path = cursor.getString(column_index);
						} catch (Exception e) {
							e.printStackTrace();
							path = originalUri.toString();
							path = path.replace("file://", "");
							path = path.replace("content:/", "");
						}
						// The path's bytes, in the platform default charset, are decoded again as
						// UTF-8.
						path = EncodingUtils.getString(path.getBytes(), "utf-8");
						path = ImageUtils.bitmap2File(path, "release_"
								+ String.valueOf(new Date().getTime()) + ".jpg");
						mFile = new File(path);
						SimpleImageLoader.display(context, imageView, path,
								R.drawable.headimg_default);
						upload();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (requestCode == 3) {
				// Requests 3 and 4 come from LoanLeaselicActivity. By then its images are already
				// uploaded, so the returned URLs are only stored here.
				if (data != null) {
					leaselic = data.getStringArrayListExtra("pathList");
				}
			} else if (requestCode == 4) {
				if (data != null) {
					leaseotherlic = data.getStringArrayListExtra("pathList");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loaninfo_leaselic:
			startActivityForResult(new Intent(context, LoanLeaselicActivity.class)
			.putExtra("flag", 1).putExtra("applyid", applyNum)	// 出租合同
			.putStringArrayListExtra("paths", leaselic), 3);
			break;
		case R.id.loaninfo_leaseotherlic:
			startActivityForResult(new Intent(context, LoanLeaselicActivity.class)
			.putExtra("flag", 2).putExtra("applyid", applyNum)	// 租赁合同
			.putStringArrayListExtra("paths", leaseotherlic), 4);
			break;
		case R.id.loaninfo_bankcardflow:
			filecode = "303";
			new PhotoDialog(context, this).show();
			imageView = (ImageView) view.findViewById(R.id.loaninfo_bankcardflow_iv);
			textView = null;
			break;
		case R.id.loaninfo_utilitiesflow:
			filecode = "304";
			new PhotoDialog(context, this).show();
			imageView = (ImageView) view.findViewById(R.id.loaninfo_utilitiesflow_iv);
			textView = null;
			break;
		case R.id.loaninfo_busilicence:
			filecode = "305";
			new PhotoDialog(context, this).show();
			imageView = (ImageView) view.findViewById(R.id.loaninfo_busilicence_iv);
			textView = null;
			break;
		case R.id.loaninfo_orgcode:
			filecode = "306";
			new PhotoDialog(context, this).show();
			imageView = (ImageView) view.findViewById(R.id.loaninfo_orgcode_iv);
			textView = null;
			break;
		case R.id.loaninfo_regcard:
			filecode = "307";
			new PhotoDialog(context, this).show();
			imageView = (ImageView) view.findViewById(R.id.loaninfo_regcard_iv);
			textView = null;
			break;
		case R.id.loaninfo_constitution:
			filecode = "308";
			new PhotoDialog(context, this).show();
			imageView = (ImageView) view.findViewById(R.id.loaninfo_constitution_iv);
			textView = null;
			break;
		case R.id.loaninfo_confirm:
			checkLoan();
			break;
		default:
			break;
		}
	}
}
