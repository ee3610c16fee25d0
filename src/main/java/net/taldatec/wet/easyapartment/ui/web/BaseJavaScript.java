/*
 * Exposes Java methods to page scripts in a WebView under the global name held in
 * JS_INTERFACE_OBJECT. Each annotated method turns a page call into an action on the hosting
 * BaseActivity: finishing it, showing or hiding its progress indicator, opening search, loan,
 * order, message or web screens, or showing a payment dialog. The activity given to the
 * constructor is the only state, and every method shares it. WebActivity and WebFragment subclass
 * it anonymously to add page-specific calls. Script calls arrive off the UI thread, so the dialog
 * methods post their work with runOnUiThread.
 */
package net.taldatec.wet.easyapartment.ui.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.List;

import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.pay.PayDialog;
import net.taldatec.wet.easyapartment.pay.PayDialog2;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.me.LoanActivity;
import net.taldatec.wet.easyapartment.ui.message.MessageActivity;
import net.taldatec.wet.easyapartment.ui.search.SearchListActivity;
import net.taldatec.wet.easyapartment.ui.search.SearchListLongActivity;
import net.taldatec.wet.easyapartment.util.TakePhoneMessage;

public class BaseJavaScript {

    /**
     * Name under which the bridge is registered with addJavascriptInterface, so pages reach these
     * methods through a global object of that name.
     */
    public static final String JS_INTERFACE_OBJECT = "YcClient";
    /** Hosts of the app's own pages: only these open in WebActivity, with the bridge. */
    private static final List<String> PAGE_HOSTS = Arrays.asList("mp2.rental.example", "mp2.apartments.example",
            "mp2.apartment-service.example", "img.apartment.example");
    /**
     * Activity that every call acts on; close, showProgress, dismissProgress and ShowPop check it
     * for null, while the other methods use it directly.
     */
    private BaseActivity activity;

    public BaseJavaScript(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Finishes the hosting activity, which closes the page that made the call.
     */
    @JavascriptInterface
    public void close(){
        if (activity != null) {
            activity.finish();
        }
    }
    @JavascriptInterface
    public void showProgress(){
        if (activity != null) {
            activity.showProgress();
        }
    }
    /**
     * Hands the number and the activity to TakePhoneMessage.takePhone.
     */
    @JavascriptInterface
    public void tel(String num){
        TakePhoneMessage.takePhone(activity,num);
    }
    @JavascriptInterface
    public void dismissProgress(){

        if (activity != null) {
            activity.dismissProgress();
        }
    }
    /**
     * Opens url with the given title in a new WebActivity, but only when ownPage accepts it. For
     * any other host, ownPage has already sent the address to the system browser. A null url does
     * nothing.
     */
    @JavascriptInterface
    public void ShowPop(String url,String title){
        if (activity != null &&url!=null && ownPage(url)) {
            activity.startActivity(new Intent(activity,WebActivity.class).putExtra("url",url).putExtra("title", title));
        }

    }
    /**
     * Same as the two-argument form but with no title extra, so WebActivity finds the title empty
     * and hides its title bar.
     */
    @JavascriptInterface
    public void ShowPop(String url){
        if (activity != null &&url!=null && ownPage(url)) {
            activity.startActivity(new Intent(activity,WebActivity.class).putExtra("url",url));
        }

    }

    /** True for the app's own pages; any other address is handed to the system browser, without the bridge. */
    private boolean ownPage(String url) {
        // Uri.parse does not validate its input. A string with no host gives a null host, which
        // the list does not contain, so that string is handed to ACTION_VIEW like any foreign
        // address.
        Uri uri = Uri.parse(url);
        if (PAGE_HOSTS.contains(uri.getHost())) {
            return true;
        }
        // This side effect means ownPage must not be called only to test a URL: a false result has
        // already launched the browser.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return false;
    }

    /**
     * Opens the SearchListActivity list. The keyword goes in the keywords extra only when it is
     * given, so a null keyword opens the list without that extra.
     */
    @JavascriptInterface
    public void ShowShortHouse(String keyword){
        Intent intent=new Intent(activity,SearchListActivity.class);
        if(keyword!=null){
            intent.putExtra("keywords",keyword);
        }
        activity.startActivity(intent);
    }


    /**
     * Same as ShowShortHouse, but it opens SearchListLongActivity.
     */
    @JavascriptInterface
    public void ShowLongHouse(String keyword){
        Intent intent=new Intent(activity,SearchListLongActivity.class);
        if(keyword!=null){
            intent.putExtra("keywords",keyword);
        }
        activity.startActivity(intent);
    }

    /**
     * userId arrives from script as an int and is sent as a string extra; for example, 42 becomes
     * "42".
     */
    @JavascriptInterface
    public void ShowLoan(String applyNum,int userId){
        activity.startActivity(new Intent(activity, LoanActivity.class).putExtra("applyNum",applyNum).putExtra("userId",userId+""));
    }


    /**
     * Builds and shows PayDialog on the UI thread. When the dialog is cancelled and the host is
     * MainActivity, the host's order list is refreshed; on any other host, cancelling does nothing
     * more.
     */
    @JavascriptInterface
    public void ShowOrder(String orderId,String userId){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayDialog payDialog=new PayDialog(activity, orderId, userId);
                payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //刷新订单
                        if (activity instanceof MainActivity){
                            ((MainActivity)activity).refreshOrder();
                        }
                    }
                });
                payDialog.show();
            }
        });
    }
    /**
     * Shows PayDialog2 for the order on the UI thread; cancelling it triggers no further action.
     */
    @JavascriptInterface
    public void ShowOrder2(String orderId,String userId,String  url){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayDialog2 payDialog=new PayDialog2(activity, orderId, userId);
                payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                payDialog.show();
            }
        });
    }
    /**
     * Same as ShowOrder2, but the title is passed to PayDialog2's four-argument constructor.
     */
    @JavascriptInterface
    public void ShowOrder2WithTitle(String orderId,String userId,String  url,String title){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayDialog2 payDialog=new PayDialog2(activity, orderId, userId, title);
                payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                payDialog.show();
            }
        });
    }
    /**
     * Returns to MainActivity on its order tab. CLEAR_TOP closes any activities above an existing
     * MainActivity in the task, and NEW_TASK lets the start come from any context.
     */
    @JavascriptInterface
    public void ShowMyOrders(){
        Intent i=new Intent(activity, MainActivity.class);
        i.putExtra("index", MainActivity.orderIndex);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * Same as ShowMyOrders() but also passes type as an extra for MainActivity.
     */
    @JavascriptInterface
    public void ShowMyOrders(String type){
        Intent i=new Intent(activity, MainActivity.class);
        i.putExtra("index", MainActivity.orderIndex);
        i.putExtra("type", type);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * Opens MessageActivity with a MessageBean whose sender id and sender name are taken from
     * userId and shopname.
     */
    @JavascriptInterface
    public void Chat(String userId,String shopname,String type){
        Intent i=new Intent(activity, MessageActivity.class);
        MessageBean bean=new MessageBean();
        bean.senduserid=userId;
        bean.senduser=shopname;
        i.putExtra("messageBean", bean);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

}
