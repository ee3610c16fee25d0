/*
 * Loads one notice's detail by the id of the "messageBean" extra and shows its title, time and
 * HTML content; pull-to-refresh repeats the same request. Inline images in the HTML load
 * asynchronously. URLImageParser returns an empty URLDrawable at once, and when the bitmap arrives
 * it fills the drawable, sizes its bounds and re-sets the TextView's text so the layout makes room
 * for the image.
 */
package net.taldatec.wet.easyapartment.ui.message;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullActivity;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;

import org.json.JSONObject;

public class MessageSysDetailActivity extends PullActivity implements View.OnClickListener {
    private MessageBean messageBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messagesys_detail);

        // The scroll view serves both as the pull-to-refresh target and as the view covered by the
        // loading state that setViewLoading toggles.
        setRefreshView(R.id.messagesysdetail_sv);
        bindLoadingView(findViewById(R.id.messagesysdetail_sv));

        messageBean = (MessageBean) getIntent().getSerializableExtra("messageBean");
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("消息详情");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        setViewLoading(true);
        // getDetail reads only the id of the bean passed in from the intent.
        getDetail(messageBean);
    }

    @Override
    protected void onRefresh() {
        getDetail(messageBean);
    }

    /**
     * 获取通知消息详情
     */
    private void getDetail(MessageBean messageBean) {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "yc_notice_getzkdetails");
        if (CommonData.user != null) {
            params.put("userid", CommonData.user.userid);
            params.put("noticeid", messageBean.id);
            HttpTool.doPost(context, "http://api.apartment.example:15000/service", params, new HttpListener(context) {

                @Override
                public boolean onResult(String url, JSONObject json, AjaxStatus status) throws Exception {
                    // Clears all loading indicators when the response arrives, for both the first
                    // load and refreshes.
                    setRefreshing(false);
                    setLoading(false);
                    setViewLoading(false);
                    return false;
                }

                @Override
                public void onComplete(JSONObject json) throws Exception {
                    JSONObject jsonObject = json.optJSONObject("body");
                    // When the body is missing, the views keep whatever they last showed.
                    if (jsonObject != null) {
                        MessageBean messageBean = new MessageBean(jsonObject);
                        ((TextView) findViewById(R.id.messagesysdetail_title)).setText(messageBean.title);
                        ((TextView) findViewById(R.id.messagesysdetail_time)).setText(messageBean.createtime);
                        TextView messagesysdetail_content = (TextView) findViewById(R.id.messagesysdetail_content);
                        // Html.fromHtml calls URLImageParser once for each img tag; no tag handler
                        // is given, so unknown tags get the framework's default handling.
                        messagesysdetail_content.setText(Html.fromHtml(messageBean.content, new URLImageParser(messagesysdetail_content), null));
                    }
                }
            });
        } else {
            setRefreshing(false);
            setLoading(false);
            setViewLoading(false);
        }
    }

    /**
     * Stays invisible until a bitmap is assigned, then draws it at the top-left of its bounds with
     * the drawable's paint.
     */
    public class URLDrawable extends BitmapDrawable {
        protected Bitmap bitmap;

        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, getPaint());
            }
        }
    }

    public class URLImageParser implements Html.ImageGetter {
        TextView mTextView;

        public URLImageParser(TextView textView) {
            mTextView = textView;
        }

        @Override
        public Drawable getDrawable(String source) {
            String url = source;
            // Relative sources are appended to the image base; absolute http or https URLs are
            // used as given.
            if (!source.startsWith("http://") && !source.startsWith("https://")) {
                url = "http://img.apartment.example:80" + source;
            }
            final URLDrawable urlDrawable = new URLDrawable();
            // The AQuery instance is bound to a throwaway ImageView only to drive the download,
            // with memory and file caching on; the result arrives through the callback, not that
            // view.
            AQuery aq = new AQuery(new ImageView(context));
            aq.image(url, true, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // 图片加载失败时不更新
                    if (bm == null) {
                        return;
                    }
                    urlDrawable.bitmap = bm;
                    // Bounds equal the bitmap's pixel size, so the image is laid out unscaled.
                    urlDrawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                    mTextView.invalidate();
                    // Setting the same text again makes the TextView lay out the image span with
                    // its new bounds; invalidate alone would redraw without resizing the line.
                    mTextView.setText(mTextView.getText());
                }
            });
            return urlDrawable;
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
}
