/*
 * Shows a full-screen payment dialog for one order, loads that order's details from the server and
 * starts payment through one of two channels. onCreate sets the layout and registers a receiver
 * for the success broadcast. It then wires the views in initViews and calls getOrder, whose
 * response fills the cached views through the handler. The two payment rows write the shared
 * payWay field, and the pay button reads it to call payByZFB or payByWX. Both fetch signed
 * parameters through getPayParams and hand them to their channel. A successful ZFB result sends
 * the broadcast, whose receiver cancels the dialog and opens MainActivity; dismissing the dialog
 * unregisters that receiver.
 */
package net.taldatec.wet.easyapartment.pay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;

import org.json.JSONObject;

/**
 * 支付
 *
 */
public class PayDialog2 extends Dialog {

    /**
     * Kept as BaseActivity rather than a plain Context because showProgress is called on it and it
     * registers and unregisters the success receiver.
     */
    private BaseActivity context;
    private String orderId, userId;
    /**
     * 1 selects the ZFB row and 2 selects the WX row. Starting at 1 means pressing pay without
     * touching a row goes to payByZFB.
     */
    private int payWay = 1;
    private OnClickListener onClickListener;
    private TextView totalprice, housename, leaseway, monthprice, housestatetext, houseaddress;
    private ImageView houseimage;
    /**
     * Created when the dialog is constructed, so runnables posted from getOrder run on the
     * constructing thread's looper, normally the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Optional. When it is null or empty, initViews falls back to the default title text.
     */
    private String title;

    public interface OnClickListener {
        public void onClick(String func);
    }

    /**
     * Leaves title null, so the default title is shown unless the order response supplies
     * paytitle.
     */
    public PayDialog2(BaseActivity context, String orderId,
                      String userId) {
        super(context, R.style.dialog_full);
        this.context = context;

        this.orderId = orderId;
        this.userId = userId;
    }

    public PayDialog2(BaseActivity context, String orderId,
                      String userId, String title) {
        super(context, R.style.dialog_full);
        this.context = context;

        this.orderId = orderId;
        this.userId = userId;
        this.title = title;
    }

    /**
     * Relies on findViewById, so it must run after setContentView. onCreate calls it before
     * getOrder so the cached fields are set before the response arrives.
     */
    public void initViews() {
        if (TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("支付订单");
        } else {
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
        }
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel() dismisses the dialog, which fires the dismiss listener set in onCreate
                // and unregisters the receiver.
                cancel();
            }
        });
        findViewById(R.id.dialog_pay_zfb).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The radio buttons are set by hand on every row click, so exactly one stays
                // checked and always matches payWay.
                payWay = 1;
                ((RadioButton) findViewById(R.id.dialog_pay_zfb_rb))
                        .setChecked(true);
                ((RadioButton) findViewById(R.id.dialog_pay_wx_rb))
                        .setChecked(false);
            }
        });
        findViewById(R.id.dialog_pay_wx).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                payWay = 2;
                ((RadioButton) findViewById(R.id.dialog_pay_zfb_rb))
                        .setChecked(false);
                ((RadioButton) findViewById(R.id.dialog_pay_wx_rb))
                        .setChecked(true);
            }
        });
        findViewById(R.id.dialog_pay_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shown listeners only ever set 1 or 2, so the choice is between the two
                // channel methods.
                if (payWay == 1)
                    payByZFB();
                else if (payWay == 2)
                    payByWX();
                else
                    Toast.makeText(context, "请选择支付方式", Toast.LENGTH_SHORT).show();
            }
        });
        // Cached here because the runnable posted by getOrder writes to these fields.
        totalprice = (TextView) findViewById(R.id.dialog_pay_price);
        housename = (TextView) findViewById(R.id.pay_item_name);
        leaseway = (TextView) findViewById(R.id.pay_item_type);
        monthprice = (TextView) findViewById(R.id.pay_item_price);
        housestatetext = (TextView) findViewById(R.id.pay_item_time);
        houseaddress = (TextView) findViewById(R.id.home_item_address);
        houseimage = (ImageView) findViewById(R.id.pay_item_img);
    }

    private void payByZFB() {
        // Type "0" asks the server for ZFB parameters. The body is turned into an order string and
        // passed to AlipayPlatform.
        getPayParams("0", new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObj) throws Exception {
                JSONObject body = jsonObj.optJSONObject("body");
                AlipayPlatform payPlatform = new AlipayPlatform(context, new AlipayPlatform.OnPayBackListener() {
                    @Override
                    public void onPayBack(Result result) {
                        String resultStatus = result.getResultCode();
                        // Result code "9000" counts as success. The toast shows, and the broadcast
                        // triggers the receiver registered in onCreate.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                            context.sendBroadcast(new Intent("net.taldatec.wet.easyapartment.broadcast.success"));
                        } else {
                            // The raw mResult text is the fallback message, replaced by the entry
                            // in Result.sResultStatus for this code when that entry is non-empty.
                            String message = result.mResult;
                            System.out.println(message);
                            if (!TextUtils.isEmpty(Result.sResultStatus.get(result.getResultCode()))) {
                                message = Result.sResultStatus.get(result.getResultCode());
                            }
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();


                        }
                    }
                });
                String orderInfo = body.optString("sign_para");
                // Appends the signature and its type to the signed parameter string. For example,
                // sign_para a=1 and sign xyz give a=1&sign="xyz"&sign_type="RSA".
                orderInfo += "&sign=\"" + body.optString("sign") + "\"&sign_type=\"RSA\"";
                payPlatform.setOrderInfo(orderInfo);
                payPlatform.pay();
            }
        });
    }

    private void payByWX() {
        // Type "1" asks for WX parameters. Nothing is sent when the response has no body.
        getPayParams("1", new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObj) throws Exception {
                JSONObject body = jsonObj.optJSONObject("body");
                if (body != null) {
                    sendWXPayReq(body);
                }
            }
        });
    }

    /**
     * Posts method yc.pay.topay with the order id and source "1", then forwards the parsed JSON to
     * the caller's listener. The type string picks the channel.
     */
    private void getPayParams(String type, HttpListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("method", "yc.pay.topay");
        params.put("type", type);
        params.put("id", orderId);
        params.put("source", "1");
        // Shows the activity's progress indicator before the request.
        context.showProgress();
        HttpTool.doPost(context, "http://www.letting-service.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(final JSONObject json) throws Exception {
                listener.onComplete(json);
            }
        });
    }

    /**
     * Fetches the order and house details for orderId and userId, then fills the dialog from the
     * body's cpayinfo and chouseinfo objects.
     */
    private void getOrder() {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("method", "yc.order.cpay.get");
        params.put("userid", userId);
        params.put("orderId", orderId);
        params.put("source", "1");
        context.showProgress();
        HttpTool.doPost(context, "http://www.letting-service.example:15000/service", params, new HttpListener(context) {

            @Override
            public void onComplete(final JSONObject jsonObj) throws Exception {
                final JSONObject body = jsonObj.optJSONObject("body");
                if (body != null) {
                    final JSONObject cpayinfo = body.optJSONObject("cpayinfo");
                    final JSONObject chouseinfo = body.optJSONObject("chouseinfo");
                    // Posted to the handler so the view updates run on its thread rather than
                    // wherever the HTTP callback runs.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            totalprice.setText("¥" + cpayinfo.optString("totalprice"));
                            housename.setText(chouseinfo.optString("housename"));
                            // Joins three house fields with single spaces, for example leaseway,
                            // roomtype and housesquare values A, B and 30 give "A B 30".
                            leaseway.setText(chouseinfo.optString("leaseway") + " " + chouseinfo.optString("roomtype") + " " + chouseinfo.optString("housesquare"));
                            monthprice.setText("租金: " + chouseinfo.optString("monthprice") + "/月");
                            housestatetext.setText(chouseinfo.optString("housestatetext"));
                            houseaddress.setText(chouseinfo.optString("houseaddress"));

                            ((TextView) findViewById(R.id.pay_item_price1))
                                    .setText("月租金: " + chouseinfo.optString("monthprice") + "/月");
                            ((TextView) findViewById(R.id.pay_item_times))
                                    .setText("续租期: " + cpayinfo.optString("leasedatetext"));
                            ((TextView) findViewById(R.id.pay_item_date)).setText("续租时间: " + cpayinfo.optString("begindate") + "至" + cpayinfo.optString("enddate"));
                            ((TextView) findViewById(R.id.dialog_pay_price1)).setText(cpayinfo.optString("totalprice") + "元");
                            String ordertypename = cpayinfo.optString("ordertypename");
                            // A non-empty paytitle from the server replaces the title set in
                            // initViews.
                            if (!TextUtils.isEmpty(cpayinfo.optString("paytitle"))) {
                                ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(cpayinfo.optString("paytitle"));
                            }
                            // Only an ordertypename of "续租" shows the pay_item_xuzu block. Any
                            // other value, including a missing one, shows pay_item_dingjin
                            // instead.
                            if ("续租".equals(ordertypename)) {
                                findViewById(R.id.pay_item_xuzu).setVisibility(View.VISIBLE);
                                findViewById(R.id.pay_item_dingjin).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.pay_item_xuzu).setVisibility(View.GONE);
                                findViewById(R.id.pay_item_dingjin).setVisibility(View.VISIBLE);
                            }

                            // houseimage is a path appended to the image host before loading.
                            SimpleImageLoader.display(context, houseimage, "http://mp2.letting-service.example:80" + chouseinfo.optString("houseimage"));
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the window flags and initViews, since both look up views in this
        // layout.
        setContentView(R.layout.dialog_pay2);

        // On KITKAT and later the status and navigation bars become translucent, and the
        // titlelayout_empty view is made visible if the layout contains it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View empty = findViewById(R.id.titlelayout_empty);
            if (empty != null)
                empty.setVisibility(View.VISIBLE);
        }
        // Reacts to the success broadcast by closing the dialog and opening MainActivity with
        // index MainActivity.orderIndex and type "1".
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancel();
                Intent intents = new Intent(context, MainActivity.class);
                intents.putExtra("index",MainActivity.orderIndex);
                intents.putExtra("type","1");
                // NEW_TASK is set because the Context passed to onReceive need not be an Activity.
                // CLEAR_TOP reuses an existing MainActivity and drops the activities above it.
                intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intents);
            }
        };
        // Each onCreate registers this receiver once on the activity, and the dismiss listener
        // below unregisters it.
        context.registerReceiver(receiver, new IntentFilter("net.taldatec.wet.easyapartment.broadcast.success"));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                context.unregisterReceiver(receiver);
            }
        });
        // initViews must precede getOrder so the fields written by the response runnable are
        // already assigned.
        initViews();
        getOrder();
    }

    //调起微信支付的方法
    private void sendWXPayReq(JSONObject body) {

        // Builds a PayReq from the body's partnerid, prepayid, noncestr, timestamp, package and
        // sign. The app id is registered first and then sent with the request.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        PayReq request = new PayReq();
        request.appId = "YOUR_WECHAT_APP_ID";
        request.partnerId = body.optString("partnerid");
        request.prepayId = body.optString("prepayid");
        request.nonceStr = body.optString("noncestr");
        request.timeStamp = body.optString("timestamp");
        request.packageValue = body.optString("package");
        request.sign = body.optString("sign");
        api.sendReq(request);
    }
}
