package net.taldatec.wet.easyapartment.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.Observable;
import java.util.Observer;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullActivity;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.push.MsgObservable;
import net.taldatec.wet.easyapartment.util.ActivityManager;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MessageListActivity extends PullActivity implements View.OnClickListener, Observer {
    private ListView listView;
    private List<MessageBean> list;
    private MyAdapter adapter;
    /**
     * Number of pages loaded so far. Load-more requests page beginindex+1, and a refresh resets it
     * to 1.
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
        // 加入headerView
        View headerView = LayoutInflater.from(context).inflate(R.layout.messagelist_item_system, null);
        listView.addHeaderView(headerView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Because of the header, adapter rows are shifted by one, so row N maps to
                // list.get(N - 1).
                if (arg2 == 0) {
                    startActivity(new Intent(context, MessageSysListActivity.class));
                } else {
                    ActivityManager.getInstance().remove(MessageActivity.class);
                    startActivity(new Intent(context, MessageActivity.class).putExtra("messageBean", list.get(arg2 - 1)));
                }
            }
        });
        // Registered in onCreate and removed in onDestroy, so pushes reload the list even while
        // the screen is paused.
        MsgObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onLoadingMore() {
        getData(false);
    }

    @Override
    protected void onRefresh() {
        getData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The only initial load happens here. Every return to this screen reloads page 1, so
        // unread counts are refreshed after leaving a chat.
        getData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MsgObservable.getInstance().deleteObserver(this);
    }

    /**
     * 获取通知消息列表
     */
    private void getData(final boolean isrefresh) {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "yc_chat_list");
        if (CommonData.user != null) {
            params.put("userid", CommonData.user.userid);
            // After a refresh, beginindex is 1, so the next load-more asks for page "2".
            String page = (beginindex + 1) + "";
            if (isrefresh)
                page = 1 + "";
            params.put("page", page);
            // Must match the size of 10 checked in onComplete to decide whether more pages exist.
            params.put("pagesize", "10");
            HttpTool.doPost(context, "http://api.apartment.example:15000/service", params, new HttpListener(context) {
                @Override
                public boolean onResult(String url, JSONObject json, AjaxStatus status)
                        throws Exception {
                    setRefreshing(false);
                    setLoading(false);
                    setViewLoading(false);
                    return false;
                }

                @Override
                public void onComplete(JSONObject json) throws Exception {
                    JSONArray jsonArray = json.optJSONArray("body");
                    List<MessageBean> currentlist = new ArrayList<MessageBean>();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            currentlist.add(new MessageBean(jsonArray.optJSONObject(i)));
                        }
                    }
                    if (isrefresh) {
                        list = currentlist;
                        beginindex = 1;
                    } else {
                        // A loaded page is appended after the existing rows.
                        beginindex = beginindex + 1;
                        list.addAll(currentlist);
                    }
                    // 应答不给总数: 本页满 10 条时可能还有下一页
                    if (currentlist.size() == 10) {
                        setLoadMoreEnbled(true);
                    } else {
                        setLoadMoreEnbled(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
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
            default:
                break;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof MsgObservable) {
            MessageBean questionPushMsgBean = (MessageBean) o;
            if (questionPushMsgBean != null) {
                // Any push reloads page 1, whatever its sender.
                getData(true);
            }
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // list stays null until the first response.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View v, ViewGroup arg2) {
            // Views are recycled here, so every field, including badge visibility, is set again
            // for each row.
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.messagelist_item, null);
            }
            MessageBean messageBean = list.get(arg0);
            ImageView messagelist_headimg = (ImageView) v.findViewById(R.id.messagelist_headimg);
            SimpleImageLoader.display(context, messagelist_headimg, "http://img.apartment.example:80" + messageBean.senduserhead, R.drawable.tx);
            ((TextView) v.findViewById(R.id.messagelist_title)).setText(messageBean.senduser);
            ((TextView) v.findViewById(R.id.messagelist_content)).setText(messageBean.content);
            ((TextView) v.findViewById(R.id.messagelist_time)).setText(messageBean.createtime);
            // The badge is hidden when the unread count is empty or "0".
            if (TextUtils.isEmpty(messageBean.notreadcount) || "0".equals(messageBean.notreadcount)) {
                v.findViewById(R.id.messagelist_num).setVisibility(View.GONE);
            } else {
                ((TextView) v.findViewById(R.id.messagelist_num)).setText(messageBean.notreadcount);
                v.findViewById(R.id.messagelist_num).setVisibility(View.VISIBLE);
            }
            return v;
        }
    }
}
