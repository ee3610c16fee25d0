package net.taldatec.wet.easyapartment.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.pay.PayDialog2;
import net.taldatec.wet.easyapartment.ui.me.LoanActivity;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;
import net.taldatec.wet.easyapartment.ui.message.MessageActivity;
import net.taldatec.wet.easyapartment.ui.search.SearchListActivity;
import net.taldatec.wet.easyapartment.ui.search.SearchListLongActivity;
import net.taldatec.wet.easyapartment.view.dialog.PhotoDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class WebActivityTest extends AppTest {
    static final String PAGE = "http://mp2.rental.example:80/house/detail/101";

    /** Calls a @JavascriptInterface method of the page's YcClient object, as the page's script does: on a bridge thread. */
    public static void js(WebView webView, String name, Object... args) throws Exception {
        Object client = shadowOf(webView).getJavascriptInterface(BaseJavaScript.JS_INTERFACE_OBJECT);
        for (Method m : client.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                // A one-slot array so the lambda can hand an exception back to the test thread.
                Exception[] failed = new Exception[1];
                Thread bridge = new Thread(() -> {
                    try {
                        m.invoke(client, args);
                    } catch (Exception e) {
                        failed[0] = e;
                    }
                });
                bridge.start();
                bridge.join();
                if (failed[0] != null) {
                    // Rethrown here, so a failing bridge call fails the test instead of dying
                    // silently on its thread.
                    throw failed[0];
                }
                // Bridge methods post their UI work to the main thread; idling runs it before the
                // caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("YcClient has no " + name);
    }

    private WebActivity web;
    private WebView webView;

    private void open(String title) {
        Intent i = new Intent().putExtra("url", PAGE).putExtra("title", title);
        web = Robolectric.buildActivity(WebActivity.class, i).setup().get();
        webView = (WebView) web.findViewById(R.id.webview);
    }

    /** The latest shown dialog of this class (a progress dialog may be on top of it). */
    static <T extends Dialog> T shown(Class<T> type) {
        // Searched newest first, and only dialogs still showing count.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    @Test
    public void loadsThePageAndAnswersTitleTelClose() throws Exception {
        open("房源详情");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        TextView title = (TextView) web.findViewById(R.id.titlelayout_title_tv);
        assertEquals("房源详情", title.getText().toString());
        assertEquals(View.VISIBLE, web.findViewById(R.id.loading_img).getVisibility());
        // Nothing really loads under Robolectric, so the page-finished callback is called by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, web.findViewById(R.id.loading_img).getVisibility());
        js(webView, "title", "海景公寓");
        settle();
        assertEquals("海景公寓", title.getText().toString());
        js(webView, "tel", "4001234567");
        Intent dial = shadowOf(web).getNextStartedActivity();
        // Action and data are joined so one assertion checks both.
        assertEquals(Intent.ACTION_DIAL + " tel:4001234567", dial.getAction() + " " + dial.getDataString());
        js(webView, "close");
        assertTrue(web.isFinishing());
    }

    /** The screen the last bridge call started, checked by class. */
    private Intent started(Class<?> screen) {
        // getNextStartedActivity consumes the intent, so each call checks the next screen in
        // order.
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void bridgeOpensTheAppsScreens() throws Exception {
        open("详情");
        js(webView, "ShowPop", "http://mp2.rental.example:80/map", "地图");
        assertEquals("地图", started(WebActivity.class).getStringExtra("title"));
        // another site's address goes to the browser, not to a bridged WebActivity
        js(webView, "ShowPop", "http://www.other.example/pay", "外站");
        Intent other = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.other.example/pay", other.getAction() + " " + other.getDataString());
        js(webView, "ShowOrder2", "1002", "3", "/my/cpay");
        shown(PayDialog2.class);
        js(webView, "ShowShortHouse", "海景");
        assertEquals("海景", started(SearchListActivity.class).getStringExtra("keywords"));
        js(webView, "ShowLongHouse", "整租");
        assertEquals("整租", started(SearchListLongActivity.class).getStringExtra("keywords"));
        // The int 2 arrives as the string extra "2".
        js(webView, "ShowLoan", "L001", 2);
        Intent loan = started(LoanActivity.class);
        assertEquals("L001 2", loan.getStringExtra("applyNum") + " " + loan.getStringExtra("userId"));
        js(webView, "Chat", "2", "房东老张", "1");
        MessageBean peer = (MessageBean) started(MessageActivity.class).getSerializableExtra("messageBean");
        assertEquals("2 房东老张", peer.senduserid + " " + peer.senduser);
    }

    /** A page asks for the location: its origin gets it only once the user allows. */
    static void locationIsAskedPerOrigin(WebView webView) {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // Deny first, then allow. The callback runs only after a button click, so the count before
        // each click is 0, then 1.
        for (boolean allow : new boolean[] {false, true}) {
            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.other.example", callback);
            assertEquals(allow ? 1 : 0, answers.size());
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            ask.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[http://www.other.example false, http://www.other.example true]", answers.toString());
    }

    @Test
    public void locationIsAskedForFirst() throws Exception {
        open("地图");
        locationIsAskedPerOrigin(webView);
    }

    @Test
    public void dologinReloadsThePageAfterLogin() throws Exception {
        open("我的订单");
        js(webView, "dologin", "/my/pay");
        ShadowActivity.IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // A cancelled login leaves the page as it was; RESULT_OK loads the app host plus the given
        // path.
        shadowOf(web).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        shadowOf(web).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals("http://mp2.rental.example:80/my/pay", shadowOf(webView).getLastLoadedUrl());
    }

    /** ShowUpload, then a photo from the album (or the camera): the answer goes to the page's callback. */
    private JSONArray upload(boolean album) throws Exception {
        js(webView, "ShowUpload", "onUploaded");
        Dialog photo = shown(PhotoDialog.class);
        photo.findViewById(album ? R.id.photodialog_byalbum_btn : R.id.photodialog_bycamera_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        // An album pick is written to the cache dir and returned as the result's data; a camera
        // shot is written to the path in EXTRA_OUTPUT, and the result data is null.
        File picture = album ? new File(web.getCacheDir(), "room.png")
                : new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(picture);
        // A 40x30 PNG, enough to have real content to upload.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, album ? new Intent().setData(Uri.fromFile(picture)) : null);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onUploaded("));
        String call = shadowOf(webView).getLastLoadedUrl();
        assertTrue(call, call.endsWith(");"));
        // Strips "javascript:onUploaded(" and ");" and wraps the arguments in brackets:
        // onUploaded(0,"用户不存在",""); becomes [0,"用户不存在",""].
        return new JSONArray("[" + call.substring(call.indexOf("(") + 1, call.length() - 2) + "]");
    }

    @Test
    public void showUploadSendsThePhotoAndCallsThePageBack() throws Exception {
        loginAs("3", "13800000002");
        open("上传");
        JSONArray answer = upload(true);
        assertEquals(1, answer.getInt(0));
        // Index 0 is the success code; index 2 is the stored path on the server.
        assertTrue(answer.getString(2), answer.getString(2).matches("/upload/\\d+_release_\\d+\\.jpg"));
        assertNotNull(StubServer.file(answer.getString(2)));
        // refused by the service: its code and message, no path
        loginAs("99", "13800000099");
        // Replaces the last callback URL, so the next upload's waitFor cannot match the earlier
        // call.
        webView.loadUrl(PAGE);
        assertEquals("[0,\"用户不存在\",\"\"]", upload(false).toString());
    }
}
