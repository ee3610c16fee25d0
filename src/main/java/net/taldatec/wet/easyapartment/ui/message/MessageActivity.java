/*
 * Shows a one-to-one chat thread between the logged-in user and one other party: it loads pages of
 * messages from the service, sends new ones, and reloads when a push message from the same sender
 * arrives. The peer comes from the "messageBean" intent extra, or is id "1" when that extra is
 * absent. getData is the one loading path. The initial load, load-more, a successful send and a
 * matching push all call it with isrefresh true, which replaces the list and scrolls to the
 * bottom. Pull-to-refresh calls it with false, which prepends older messages. MyAdapter renders
 * the shared list, choosing a right or left row layout by whether the sender is the current user.
 */
package net.taldatec.wet.easyapartment.ui.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.AndroidBug5497Workaround;
import net.taldatec.wet.easyapartment.base.PullActivity;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.push.MsgObservable;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;
import net.taldatec.wet.easyapartment.util.ImageUtils;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends PullActivity implements View.OnClickListener, Observer {
    /**
     * Static so update can compare push senders against it; each onCreate overwrites it with that
     * instance's peer id.
     */
    public static String senduserid;
    private ListView listView;
    private MessageBean messageBean;
    /**
     * Index 0 is the message whose id is sent as lastid when fetching older messages, so older
     * pages are inserted at the front.
     */
    private List<MessageBean> list = new ArrayList<MessageBean>();
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmyquestion_detail);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.dmyquestion_detail_send).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.dmyquestion_detail_lv);
        setRefreshView(listView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setSelection(listView.getCount() - 1);


        messageBean = (MessageBean) getIntent().getSerializableExtra("messageBean");
        // Without an extra, the title is fixed and the peer id is "1", matching the receiveid that
        // sendMsg and getData use in the same case.
        if (messageBean == null) {
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("客服");
            senduserid = "1";
        } else {
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(messageBean.senduser);
            senduserid = messageBean.senduserid;
        }
        // The first load uses the replace path, so the list starts with the latest page and is
        // scrolled to the bottom.
        setLoadMoreEnbled(true);
        showProgress();
        getData(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.dmyquestion_detail_send:
                // The progress shown here is dismissed in sendMsg's empty-text and logged-out
                // branches, or by getData's onResult after a send completes.
                showProgress();
                sendMsg();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRefresh() {
        // Pull-to-refresh fetches older history (loadtype 2) rather than newer messages.
        getData(false);
    }

    @Override
    protected void onLoadingMore() {
        // Load-more re-requests the latest page and replaces the whole list.
        getData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        //键盘状态监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Registered here and removed in onStop, so the keyboard listener is active only while
            // the activity is visible.
            AndroidBug5497Workaround.getInstance(this).setListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //解绑键盘状态监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidBug5497Workaround.getInstance(this).removeListener();
        }
    }

    @Override
    public void onResume() {
        // Observable.addObserver ignores an observer that is already registered, so repeated
        // resumes do not duplicate updates; the activity keeps receiving pushes while paused or
        // stopped until onDestroy removes it.
        MsgObservable.getInstance().addObserver(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MsgObservable.getInstance().deleteObserver(this);
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 发送消息
     */
    private void sendMsg() {
        // The text is trimmed first, so input made only of whitespace is rejected as empty.
        String msg = ((TextView) findViewById(R.id.dmyquestion_detail_msg_et)).getText().toString().trim();
        if (TextUtils.isEmpty(msg)) {
            Toast.makeText(context, "请发送回复内容", Toast.LENGTH_SHORT).show();
            dismissProgress();
        } else {
            hideSoftInput(findViewById(R.id.dmyquestion_detail_msg_et));
            // The receiver is chosen by the same null-check on messageBean as in onCreate, so it
            // matches senduserid.
            Map<String, Object> params = new HashMap<>();
            params.put("method", "yc_chat_send");
            if (CommonData.user != null) {
                params.put("userid", CommonData.user.userid);
                if (messageBean == null) {
                    params.put("receiveid", "1");
                } else {
                    params.put("receiveid", messageBean.senduserid);
                }
                params.put("content", msg);
                params.put("type", "2");
                params.put("apptype", "1");
                // On success the input is cleared and the latest page is reloaded so the sent
                // message appears; that reload's onResult clears the progress.
                HttpTool.doPost(context, "http://api.apartment.example:15000/service", params, new HttpListener(context) {
                    @Override
                    public void onComplete(JSONObject json) throws Exception {
                        ((TextView) findViewById(R.id.dmyquestion_detail_msg_et)).setText("");
                        getData(true);
                    }
                });
            } else {
                // No user is logged in, so no request is sent, and every indicator is reset here
                // so none stays visible.
                dismissProgress();
                setRefreshing(false);
                setLoading(false);
                setViewLoading(false);
            }
        }
    }

    /**
     * 获取我的问答留言
     */
    private void getData(final boolean isrefresh) {
        // Builds a single-chat list request. isrefresh true asks for the latest page (loadtype 1).
        // isrefresh false asks for the page before the first loaded message (loadtype 2 with
        // lastid).
        Map<String, Object> params = new HashMap<>();
        params.put("method", "yc_chat_single_list");
        if (CommonData.user != null) {
            params.put("userid", CommonData.user.userid);
            if (messageBean == null) {
                params.put("receiveid", "1");
            } else {
                params.put("receiveid", messageBean.senduserid);
            }
            if (isrefresh) {
                params.put("loadtype", "1");
            } else {
                params.put("loadtype", "2");
                // With an empty list, lastid is omitted and the server decides which page to
                // return.
                if (!list.isEmpty()) {
                    params.put("lastid", list.get(0).id);
                }
            }
            params.put("type", "2");
            HttpTool.doPost(context, "http://api.apartment.example:15000/service", params, new HttpListener(context) {
                @Override
                public boolean onResult(String url, JSONObject json, AjaxStatus status) throws Exception {
                    // Resets every loading indicator when the response arrives, whichever caller
                    // started the load.
                    dismissProgress();
                    setRefreshing(false);
                    setLoading(false);
                    setViewLoading(false);
                    return false;
                }

                @Override
                public void onComplete(JSONObject json) throws Exception {
                    // A missing or non-array body yields an empty page, which on the replace path
                    // empties the list.
                    JSONArray jsonArray = json.optJSONArray("body");
                    List<MessageBean> data = new ArrayList<MessageBean>();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            data.add(new MessageBean(jsonArray.optJSONObject(i)));
                        }
                    }
                    if (isrefresh) {
                        list = data;
                    } else {
                        // Example: with 10 messages shown and 5 older ones returned, the list
                        // grows to 15. Selecting position 4 puts the last inserted message at the
                        // top of the view, keeping the reader near where they were.
                        list.addAll(0, data);
                    }
                    adapter.notifyDataSetChanged();
                    if (isrefresh) {
                        // Selecting the count scrolls to the last row, the newest message.
                        listView.setSelection(listView.getCount());
                    } else {
                        if (data != null && !data.isEmpty()) {
                            listView.setSelection(data.size() - 1);
                        }
                    }
                }
            });
        } else {
            dismissProgress();
            setRefreshing(false);
            setLoading(false);
            setViewLoading(false);
        }
    }

    private void showPhoto(String photopath, ImageView imageView) {
        if (photopath != null) {
            final int PHOTORESOLTION = 450;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photopath, opts);
            int xSample = opts.outWidth / PHOTORESOLTION;
            int ySample = opts.outHeight / PHOTORESOLTION;
            Bitmap bitmap = null;
            if (xSample > ySample) {
                opts.inSampleSize = ySample;
            } else {
                opts.inSampleSize = xSample;
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(photopath, opts);

            final int IMGRESOLUTION = 150;
            int angle = ImageUtils.readPictureDegree(photopath);
            bitmap = ImageUtils.rotaingImageView(angle, bitmap);
            // 绘制缩放后的图
            Matrix matrix = new Matrix();
            if (bitmap.getWidth() > bitmap.getHeight()) {
                float scale = (float) IMGRESOLUTION / bitmap.getHeight();
                matrix.postScale(scale, scale);
                Bitmap tempBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap = Bitmap.createBitmap(tempBm, (tempBm.getWidth() - tempBm.getHeight()) / 2, 0, tempBm.getHeight(), tempBm.getHeight());
            } else {
                float scale = (float) IMGRESOLUTION / bitmap.getWidth();
                matrix.postScale(scale, scale);
                Bitmap tempBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap = Bitmap.createBitmap(tempBm, 0, (tempBm.getHeight() - tempBm.getWidth()) / 2, tempBm.getWidth(), tempBm.getWidth());
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof MsgObservable) {
            MessageBean pushMsg = (MessageBean) o;
            // Only pushes from the current peer trigger a reload; each match reloads the whole
            // latest page.
            if (pushMsg.senduserid.equals(senduserid)) {
                getData(true);
            }
        }
    }

    /**
     * Adapts the activity's list field directly, so reassigning list in getData takes effect at
     * the next notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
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
        public View getView(int position, View v, ViewGroup parent) {
            // A fresh row is inflated on every call; the recycled view passed in is ignored.
            final MessageBean messageBean = list.get(position);
            View view;
            // 判断是否为本人的消息
            if (messageBean.senduserid.equals(CommonData.user.userid)) {
                view = LayoutInflater.from(context).inflate(R.layout.chat_item_right, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.chat_item_left, null);
            }
            ImageView chat_item_head_iv = (ImageView) view.findViewById(R.id.chat_item_head_iv);
            // The sender's head path is relative and is appended to the image base; drawable tx is
            // used as the placeholder.
            SimpleImageLoader.display(context, chat_item_head_iv, "http://img.apartment.example:80" + messageBean.senduserhead, R.drawable.tx);

            TextView chat_item_date_tv = (TextView) view.findViewById(R.id.chat_item_date_tv);
            chat_item_date_tv.setText(messageBean.createtime);
            // With a picture, the row shows the image and the title in the main text, plus the
            // content in a label. Without one, the content goes in the main text and the image and
            // label are hidden.
            if (!TextUtils.isEmpty(messageBean.picture)) {
                view.findViewById(R.id.chat_item_img).setVisibility(View.VISIBLE);
                ImageView chat_item_img = (ImageView) view.findViewById(R.id.chat_item_img);
                SimpleImageLoader.display(context, chat_item_img, "http://img.apartment.example:80" + messageBean.picture, R.drawable.house0);

                view.findViewById(R.id.chat_item_msg_label_tv).setVisibility(View.VISIBLE);
                TextView chat_item_msg_label_tv = (TextView) view.findViewById(R.id.chat_item_msg_label_tv);
                chat_item_msg_label_tv.setText(messageBean.content);

                TextView chat_item_msg_tv = (TextView) view.findViewById(R.id.chat_item_msg_tv);
                chat_item_msg_tv.setText(messageBean.title);
            } else {
                view.findViewById(R.id.chat_item_img).setVisibility(View.GONE);

                TextView chat_item_msg_tv = (TextView) view.findViewById(R.id.chat_item_msg_tv);
                chat_item_msg_tv.setText(messageBean.content);

                view.findViewById(R.id.chat_item_msg_label_tv).setVisibility(View.GONE);
            }
            // A tap opens the message's url in WebActivity, prefixed with the same base as images;
            // messages without a url ignore taps.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(messageBean.url)) {
                        startActivity(new Intent(context, WebActivity.class)
                                .putExtra("url", "http://img.apartment.example:80" + messageBean.url)
                                .putExtra("title", messageBean.title));
                    }
                }
            });
            return view;
        }

    }
}
