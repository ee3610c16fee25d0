/*
 * Shows a pull-to-refresh list of notice messages that are fetched page by page from a web service
 * for the signed-in user. onRefresh and onLoadingMore both call getData. Its callback either
 * replaces the list and restarts paging, or appends a page and advances beginindex. The adapter
 * renders whatever list holds. A header view sits at list position 0 and holds the empty-state
 * content, so item positions are offset by one. Opening a message marks it read in memory, which
 * hides its unread marker.
 */
package net.taldatec.wet.easyapartment.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullActivity;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageSysListActivity extends PullActivity implements
		View.OnClickListener {

	/**
	 * Content inside the list header, shown only when a refresh returns no messages.
	 */
	private View emptyView;
	/**
	 * Null until the first successful refresh; a refresh replaces it and a load-more appends to
	 * it.
	 */
	private List<MessageBean> list;
	private MyAdapter adapter;
	private ListView listView;
	/**
	 * Number of pages loaded so far; a load-more asks for page beginindex + 1.
	 */
	private int beginindex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);

		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("通知消息");
		
		listView = (ListView) findViewById(R.id.messagelist_lv);
		setRefreshView(listView);

		View headerView = LayoutInflater.from(context).inflate(
				R.layout.empty_view, listView, false);
		emptyView = headerView.findViewById(R.id.empty_content);
		// The header takes list position 0, which is why the click handler subtracts one from the
		// position.
		listView.addHeaderView(headerView);

		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the header; a click at position 3, for example, opens list index
				// 2.
				if (arg2 != 0) {
					startActivity(new Intent(
							context,
							MessageSysDetailActivity.class).putExtra(
							"messageBean", list.get(arg2 - 1)));
					// The read flag is changed only in memory, and the redraw hides the unread
					// marker for this row.
					list.get(arg2 - 1).isreaded = true;
					adapter.notifyDataSetChanged();
				}
			}
		});

		setRefreshing(true);
	}

	@Override
	protected void onLoadingMore() {
		getData(false);
	}

	@Override
	protected void onRefresh() {
		getData(true);
	}

	// 获取数据
	private void getData(final boolean isrefresh) {
		Map<String, Object> params = new HashMap<String, Object>();
		// 方法标识
		params.put("method", "yc_notice_getzknoticelist");
		if (CommonData.user != null) {
			// 用户ID
			params.put("userid", CommonData.user.userid);
			// 开始索引
			String page = "" + (beginindex + 1);
			// A refresh always asks for page 1; otherwise the page after the last loaded one is
			// requested, so page 3 follows two loaded pages.
			if (isrefresh) {
				page = "1";
			}
			params.put("receivetype", "1");
			params.put("page", page);
			// 请求行数
			params.put("pagesize", "10");
			HttpTool.doPost(context, "http://www.rental.example:15000/service", params,
					new HttpListener(context) {

						@Override
						public boolean onResult(String url,
								JSONObject jsonObject, AjaxStatus status)
								throws Exception {
							// Clears the refresh, load-more and view loading indicators whenever
							// the listener reports a result.
							setRefreshing(false);
							setLoading(false);
							setViewLoading(false);
							return false;
						}

						@Override
						public void onComplete(JSONObject jsonObject)
								throws Exception {
							JSONObject body = jsonObject.optJSONObject("body");
							List<MessageBean> data = new ArrayList<MessageBean>();
							int count = 0;
							if (body != null) {
								JSONArray array = body.optJSONArray("list");
								try {
									// recordcount is the total number of messages on the server,
									// and it decides whether load-more stays enabled; without a
									// body it stays 0.
									count = body.optInt("recordcount");
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (array != null) {
									for (int i = 0; i < array.length(); i++) {
										data.add(new MessageBean(array.optJSONObject(i)));
									}
								}
							}

							// A refresh replaces the list and sets beginindex to 1 because page 1
							// is now loaded; a load-more appends and counts one more page.
							if (isrefresh) {
								list = data;
								beginindex = 1;

								if (list == null || list.isEmpty()) {
									emptyView.setVisibility(View.VISIBLE);
								} else {
									emptyView.setVisibility(View.GONE);
								}
							} else {
								beginindex++;

								list.addAll(data);
							}
							// Load-more stays on while fewer items are held than the total: with
							// 25 records, pages of 10, 10 and 5 bring the list to 25 and switch it
							// off.
							if (list != null && list.size() < count) {
								setLoadMoreEnbled(true);
							} else {
								setLoadMoreEnbled(false);
							}
							adapter.notifyDataSetChanged();
						}

					});
		} else {
			// With no signed-in user no request is made, so the indicators are cleared at once.
			setRefreshing(false);
			setLoading(false);
			setViewLoading(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			finish();
			break;
		}
	}

	/**
	 * Reads list directly and reports 0 rows while list is null.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.messagelistsys_item, null);

			MessageBean messageBean = list.get(position);
			// The cover path is appended to a fixed image host.
			SimpleImageLoader.display(context,
					(ImageView) convertView.findViewById(R.id.messagelist_headimg),
					"http://mp2.rental.example:80" + messageBean.cover,
					R.drawable.house0);
			((TextView) convertView.findViewById(R.id.messagelist_title)).setText(messageBean.title);
			((TextView) convertView.findViewById(R.id.messagelist_time)).setText(messageBean.createtime);
			// The unread marker stays visible until the message is opened from this list.
			if (!messageBean.isreaded) {
				convertView.findViewById(R.id.messagelist_num).setVisibility(
						View.VISIBLE);
			} else {
				convertView.findViewById(R.id.messagelist_num).setVisibility(
						View.GONE);
			}
			return convertView;
		}

	}

}
