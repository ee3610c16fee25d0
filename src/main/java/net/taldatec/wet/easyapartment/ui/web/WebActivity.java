/*
 * Full-screen WebView page. onCreate reads the url, title and onResumeRefresh extras, configures
 * the WebView, and registers a BaseJavaScript bridge extended with share, title, dologin and
 * ShowUpload. Page calls that need a result go through activity results. dologin starts
 * LoginActivity with request 10, and on success onActivityResult loads the saved login path on the
 * site. Results with request codes 1 and 2 are turned into an image file, which upload posts; the
 * page is then called back with the outcome through the function name that ShowUpload stored.
 * Pull-to-refresh reloads url through onRefresh.
 */
package net.taldatec.wet.easyapartment.ui.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullActivity;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.share.ShareUtil;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;
import net.taldatec.wet.easyapartment.util.ImageUtils;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.view.dialog.PhotoDialog;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class WebActivity extends PullActivity implements View.OnClickListener {
    private WebView webView;
    private String url;
    /**
     * Path set by dologin. After a successful login it is appended to the site root and loaded.
     */
    private String loginurl;
    /**
     * When true, onCreate does not load url. Instead, onResume calls setRefreshing(true) each time
     * the screen resumes.
     */
    private boolean onResumeRefresh;
    /**
     * Name of the page function that receives the upload result. ShowUpload sets it, and upload's
     * response handler splices it into the script exactly as given.
     */
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        url = getIntent().getStringExtra("url");
        onResumeRefresh = getIntent().getBooleanExtra("onResumeRefresh", false);
        String title = getIntent().getStringExtra("title");
        // An empty or missing title hides the whole title bar.
        if (TextUtils.isEmpty(title)) {
            findViewById(R.id.title).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview);
        setRefreshView(webView);
        bindLoadingView(webView);
        // The loading state stays on until onPageFinished clears it, together with the refresh
        // indicator and any progress shown through showProgress.
        setViewLoading(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                setRefreshing(false);
                setViewLoading(false);
                dismissProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

            }
        });

        // The bridge is built on context, so the inherited close, progress and navigation calls
        // act on it.
        webView.addJavascriptInterface(new BaseJavaScript(context) {

            // Reveals the title bar's function button as a share icon; tapping it shares the
            // title, content, image and link through ShareUtil. The UI work is posted to handler
            // because bridge calls arrive off the UI thread.
            @JavascriptInterface
            public void share(final String title, final String content, final String imgurl, final String tourl) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("");
                        ((TextView) findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx, 0);
                        findViewById(R.id.titlelayout_func_btn).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ShareUtil.share(context, title, content, tourl, imgurl, new ShareContentCustomizeCallback() {
                                    @Override
                                    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                                        // For platform id 1 only, the share text becomes
                                        // title(content) followed by the link. For example, title
                                        // A, content B and a null link give "A(B)".
                                        if (platform.getId() == 1) {
                                            paramsToShare.setText(title + "(" + content + ")" + (tourl == null ? "" : tourl));
                                        }

                                    }
                                });

                            }
                        });
                    }
                });
            }

            @JavascriptInterface
            public void title(final String title) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
                    }
                });
            }

            // Starts login with request code 10 and keeps url for onActivityResult. url should be
            // a path, because it is appended to the site root there.
            @JavascriptInterface
            public void dologin(String url) {
                startActivityForResult(new Intent(context, LoginActivity.class), 10);
                loginurl = url;
            }

            // Stores the callback name before showing PhotoDialog, so the later upload reply can
            // reach that function.
            @JavascriptInterface
            public void ShowUpload(String callback) {
                WebActivity.this.callback = callback;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        PhotoDialog dialog = new PhotoDialog(context);
                        dialog.show();
                    }
                });
            }

        }, BaseJavaScript.JS_INTERFACE_OBJECT);
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置DOM storage API是否可用
        settings.setDomStorageEnabled(true);
        //设置数据库存储是否可用
        settings.setDatabaseEnabled(true);
        // Geolocation data is kept in the app's private "database" directory.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        //启用地理定位
        settings.setGeolocationEnabled(true);
        //设置定位的数据库路径
        settings.setGeolocationDatabasePath(dir);
        //设置链接的存储是否可用
        settings.setDomStorageEnabled(true);
        //跟踪地理位置
        webView.setWebChromeClient(new WebChromeClient() {
            // Hands the request to askLocation, which answers through the callback once the user
            // taps a button.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                askLocation(context, origin, callback);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        //设置WEBVIEW支持插件
        settings.setPluginState(WebSettings.PluginState.ON);
        //设置浏览器javascript open window自动打开
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setUseWideViewPort(true);// 设置加载进来的页面自适应手机屏幕
        settings.setSupportZoom(true); // 支持缩放
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //支持内容重新布局

        settings.setAllowFileAccess(true);// 设置可以访问文件

        settings.setLoadWithOverviewMode(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // With onResumeRefresh set, the first load waits for onResume.
        if (!onResumeRefresh) {
            webView.loadUrl(url);
        }

    }

    /** Asks the user whether the page's origin may have the device location, and answers the page. */
    static void askLocation(Context context, final String origin, final GeolocationPermissions.Callback callback) {
        // One listener serves both buttons: the positive button grants access and the negative one
        // denies it. retain false means the answer covers only this request. setCancelable(false)
        // stops the dialog from being dismissed without an answer.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        new AlertDialog.Builder(context).setMessage(origin + " 请求获取您的位置").setCancelable(false)
                .setPositiveButton("允许", answer).setNegativeButton("拒绝", answer).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled login or pick leaves the page and the stored
        // callback untouched.
        if (resultCode == RESULT_OK) {
            // 成功
            if (requestCode == 10) {
                // Loads the stored login path on the site root, port 80.
                webView.loadUrl("http://mp2.rental.example:80" + loginurl);
            } else if (requestCode == 1) {
                // Request 1: the picture is expected at PhotoDialog.mFilePath + mFileName +
                // ".jpg". If that file is missing, an empty one is created before the path is
                // passed on.
                File picture = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg");
                if (!picture.exists()) {
                    try {
                        picture.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String path = PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg";
                // bitmap2File gets the source path and a name made of release_ plus the current
                // milliseconds, such as release_12345.jpg; the path it returns is the one
                // uploaded.
                path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                upload(new File(path));

            } else if (requestCode == 2) {//相册
                // Request 2: a null data intent is ignored.
                if (data != null) {
                    try {
                        Uri originalUri = data.getData();
                        String path = null;
                        try {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            path = cursor.getString(column_index);
                        } catch (Exception e) {
                            e.printStackTrace();
                            path = originalUri.toString().replace("file://", "").replace("content:/", "");
                        }
                        path = EncodingUtils.getString(path.getBytes(), "utf-8");
                        path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                        upload(new File(path));

                    } catch (Exception e) {
                        // Any failure while resolving, converting or starting the upload shows a
                        // toast instead.
                        e.printStackTrace();
                        Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Posts the file, the current user id and the method name to the service. Progress stays shown
     * until onResult handles the reply.
     */
    private void upload(File file) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.base.uploadimg");
        params.put("userid", CommonData.user.userid);
        params.put("file", file);
        context.showProgress();
        HttpTool.doPost(context, "http://www.rental.example:15000/service", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {

            }

            @Override
            public boolean onResult(String u, JSONObject jsonObject, AjaxStatus status) throws Exception {
                context.dismissProgress();
                // On HTTP 200 with a body, calls the page function with (code, msg, url). url is
                // the body text only when code is 1 and is empty otherwise; a missing code reads
                // as -10000. For example, code 1, msg ok and body x.jpg run callback(1, "ok",
                // "x.jpg").
                if (status.getCode() == 200 && jsonObject != null) {
                    JSONObject head = jsonObject.optJSONObject("head");
                    int code = head.optInt("code", -10000);
                    String url = "";
                    if (code == 1) {
                        url = jsonObject.optString("body", "");
                    }
                    // 服务端返回的文本需转义后再拼入脚本
                    String script = "javascript:" + callback + "(" + code + ", " + JSONObject.quote(head.optString("msg")) + ", " + JSONObject.quote(url) + ");";
                    webView.loadUrl(script);
                } else {
                    // Any other status, or an empty body, shows a network-error toast, and the
                    // page function is not called.
                    Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    protected void onRefresh() {
        // Reloads the url this screen was opened with, not whatever page the user navigated to
        // since.
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        // The WebView is resumed and paused together with the activity, so its extra processing
        // runs only while the screen is active.
        webView.onResume();
        super.onResume();
        if (onResumeRefresh) {
            setRefreshing(true);
        }

    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Loading is stopped before destroy; the WebView must not be touched after destroy.
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;

        }
    }


}
