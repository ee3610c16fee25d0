package net.taldatec.wet.easyapartment.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.base.BaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class HttpToolTest extends AppTest {
    static final String URL = "http://api.rental.example:15000/service";
    final List<Object> calls = new ArrayList<Object>();
    final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    /** Posts method + userid (+ file) and records what the listener is told. */
    void post(String url, final boolean stop, String method, String userid, File file) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", method);
        params.put("userid", userid);
        if (file != null) {
            params.put("file", file);
        }
        calls.clear();
        HttpTool.doPost(activity, url, params, new HttpListener(activity) {
            @Override
            public boolean onResult(String url, JSONObject json, AjaxStatus status) {
                calls.add("result");
                return stop;
            }

            @Override
            public void onComplete(JSONObject json) {
                calls.add(json.opt("body"));
            }

            @Override
            public void onFail(int code, String msg) throws Exception {
                calls.add("fail " + code + " " + msg);
                super.onFail(code, msg);
            }
        });
        waitFor(() -> !calls.isEmpty());
        settle();
    }

    @Test
    public void codeOneCompletesAndFilesGoAsUploads() throws Exception {
        post(URL, false, "yc.user.get", "3", null);
        assertEquals("李娜", ((JSONObject) calls.get(1)).getString("realname"));
        File f = File.createTempFile("head", ".jpg");
        Files.write(f.toPath(), "图片字节".getBytes("UTF-8"));
        post(URL, false, "yc.user.uploadheadimg", "3", f);
        assertEquals("图片字节", new String(StubServer.file((String) calls.get(1)), "UTF-8"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherCodeOrNoAnswerFailsWithToastAndEndsProgress() throws Exception {
        activity.showProgress();
        settle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        post(URL, false, "yc.user.get", "99", null);
        assertEquals("[result, fail 0 用户不存在]", calls.toString());
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());

        post("http://api.rental.example:15001/service", false, "yc.user.get", "3", null);
        assertTrue(calls.get(1).toString(), calls.get(1).toString().matches("fail -?\\d+ 网络异常，请稍后重试"));
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onResultTrueStopsThere() throws Exception {
        post(URL, true, "yc.user.get", "99", null);
        assertEquals("[result]", calls.toString());
        post(URL, true, "yc.user.get", "3", null);
        assertEquals("[result]", calls.toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
