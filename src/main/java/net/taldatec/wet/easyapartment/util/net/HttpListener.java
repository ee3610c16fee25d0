package net.taldatec.wet.easyapartment.util.net;

import android.content.Context;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import net.taldatec.wet.easyapartment.base.BaseActivity;

import org.json.JSONObject;

/**
 * 接口应答的回调. 带 context 时: 收到任何应答都先关掉 BaseActivity 的进度框, 失败时提示 msg
 */
public abstract class HttpListener {
    private Context context;

    public HttpListener() {
    }

    public HttpListener(Context context) {
        this.context = context;
    }

    /**
     * Runs before onResult for every answer, failures included, so the progress dialog closes
     * whatever the outcome.
     */
    void onAnswer() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).dismissProgress();
        }
    }

    /**
     * 先收到原始应答; 返回 true 表示已自行处理, 不再调 onComplete / onFail
     */
    public boolean onResult(String url, JSONObject json, AjaxStatus status) throws Exception {
        return false;
    }

    /**
     * head.code == 1
     */
    public abstract void onComplete(JSONObject json) throws Exception;

    /**
     * Without a context, failures show nothing unless a subclass overrides this.
     */
    public void onFail(int code, String msg) throws Exception {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
