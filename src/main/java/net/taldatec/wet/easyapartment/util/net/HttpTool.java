package net.taldatec.wet.easyapartment.util.net;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import org.json.JSONObject;

public class HttpTool {

    /**
     * 以表单 POST 参数 (值为 File 时 AQuery 改用 multipart 上传), 应答为 {"head":{"code","msg"},"body"}
     */
    public static void doPost(Context context, String url, Map<String, Object> params, final HttpListener listener) {
        new AQuery(context).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Dismissed first so the progress dialog closes even if a later callback throws.
                listener.onAnswer();
                try {
                    if (listener.onResult(url, json, status)) {
                        return;
                    }
                    // A missing body or a missing head is reported as a network error with the
                    // HTTP status code.
                    JSONObject head = json == null ? null : json.optJSONObject("head");
                    if (head == null) {
                        listener.onFail(status.getCode(), "网络异常，请稍后重试");
                    } else if (head.optInt("code") == 1) {
                        listener.onComplete(json);
                    } else {
                        // Any head code other than 1 goes to onFail with the server's msg. A
                        // missing msg becomes an empty string.
                        listener.onFail(head.optInt("code"), head.optString("msg"));
                    }
                } catch (Exception e) {
                    // Exceptions thrown by listener callbacks are printed and dropped.
                    e.printStackTrace();
                }
            }
        });
    }
}
