/*
 * Full-screen dialog that shows an order's number and price, lets the user choose Alipay or
 * WeChat, fetches signed payment parameters from the server and passes them to the matching SDK.
 * onCreate loads the layout, registers a success-broadcast receiver that is removed on dismiss,
 * wires the buttons through initViews, then requests the order details. payWay holds the choice,
 * and the pay button reaches getPayParams with type "0" or "1". An Alipay success sends the
 * broadcast that receiver listens for, which closes the dialog and reopens MainActivity at its
 * order index.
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

import org.json.JSONObject;

public class PayDialog extends Dialog {

    private BaseActivity context;
    private String orderId;
    private String userId;
    /**
     * Starts at 1, so pressing pay without tapping a method goes to Alipay.
     */
    private int payWay = 1;
    private OnClickListener onClickListener;
    /**
     * Created on the thread that builds the dialog; getOrder posts its view updates through it.
     */
    private Handler handler = new Handler();

    public PayDialog(BaseActivity context, String orderId, String userId) {
        super(context, R.style.dialog_full);
        this.context = context;
        this.orderId = orderId;
        this.userId = userId;
    }

    public void initViews() {

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("支付订单");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        findViewById(R.id.dialog_pay_zfb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option row sets payWay and checks its own radio button while unchecking the
                // other, keeping the two exclusive by hand.
                payWay = 1;
                ((RadioButton) findViewById(R.id.dialog_pay_zfb_rb)).setChecked(true);
                ((RadioButton) findViewById(R.id.dialog_pay_wx_rb)).setChecked(false);
            }
        });

        findViewById(R.id.dialog_pay_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWay = 2;
                ((RadioButton) findViewById(R.id.dialog_pay_zfb_rb)).setChecked(false);
                ((RadioButton) findViewById(R.id.dialog_pay_wx_rb)).setChecked(true);
            }
        });


        findViewById(R.id.dialog_pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 routes to Alipay, 2 to WeChat.
                if (payWay == 1) {
                    payByZFB();
                } else if (payWay == 2) {
                    payByWX();
                } else {
                    Toast.makeText(context, "请选择支付方式", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void payByZFB() {
        getPayParams("0", new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {

                JSONObject body = jsonObject.optJSONObject("body");
                AlipayPlatform alipayPlatform = new AlipayPlatform(context, new AlipayPlatform.OnPayBackListener() {
                    @Override
                    public void onPayBack(Result result) {
                        // Only result code "9000" counts as success; the broadcast reaches the
                        // receiver registered in onCreate, which cancels the dialog and opens
                        // MainActivity.
                        if ("9000".equals(result.getResultCode())) {
                            Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                            context.sendBroadcast(new Intent("net.taldatec.wet.easyapartment.broadcast.success"));
                        } else {
                            // Shows the raw result string unless Result.sResultStatus has a
                            // non-empty message for this code, in which case that message is shown
                            // instead.
                            String res = result.mResult;
                            System.out.println(res);
                            if (!TextUtils.isEmpty(Result.sResultStatus.get(result.getResultCode()))) {
                                res = Result.sResultStatus.get(result.getResultCode());
                            }
                            Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Appends the quoted signature and an RSA sign_type to the server's sign_para; for
                // example, sign_para a=1 and sign xyz give a=1&sign="xyz"&sign_type="RSA".
                String order = body.optString("sign_para") + "&sign=\"" + body.optString("sign") + "\"&sign_type=\"RSA\"";
                alipayPlatform.setOrderInfo(order);
                alipayPlatform.pay();
            }
        });
    }

    private void payByWX() {

        getPayParams("1", new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                JSONObject body =jsonObject.optJSONObject("body");
                // The WeChat request is sent only when the response has a body; otherwise nothing
                // happens.
                if (body!=null){
                    sendWXPayReq(body);
                }

            }
        });


    }

    /**
     * Callers pass type "0" for Alipay and "1" for WeChat. The progress indicator is shown before
     * posting, and the inner listener, built with the activity, forwards the response JSON to the
     * caller's listener.
     */
    private void getPayParams(String type, HttpListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "yc.pay.topay");
        params.put("type", type);
        params.put("id", orderId);
        params.put("source", "1");
        context.showProgress();
        HttpTool.doPost(context, "http://pay-service.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                listener.onComplete(jsonObject);
            }
        });
    }

    /**
     * Loads the order so the dialog can show its number and total price.
     */
    private void getOrder() {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "yc.order.get");
        params.put("userid", userId);
        params.put("orderId", orderId);
        params.put("source", "1");
        context.showProgress();
        HttpTool.doPost(context, "http://pay-service.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(final JSONObject jsonObject) throws Exception {
                final JSONObject body = jsonObject.optJSONObject("body");
                if (body != null) {
                    // Runs the TextView updates on the handler's thread. optDouble falls back to
                    // -1, so a response without totalprice shows ¥-1.0.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)findViewById(R.id.dialog_pay_order)).setText("订单号："+body.optString("ordernum"));
                            ((TextView)findViewById(R.id.dialog_pay_price)).setText("¥"+body.optDouble("totalprice",-1));
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);

        // From KitKat on, makes the status and navigation bars translucent and reveals the
        // titlelayout_empty view when the layout has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View view = findViewById(R.id.titlelayout_empty);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

        }

        // Cancels the dialog, then starts MainActivity with the order index. NEW_TASK allows
        // starting from the receiver's context, and CLEAR_TOP clears activities above an existing
        // MainActivity.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancel();
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("index", MainActivity.orderIndex);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        |Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        };
        // Registered on the activity and unregistered in the dismiss listener, so the receiver
        // lives only as long as the dialog; cancel() dismisses, so both the back button and a
        // successful payment reach that cleanup.
        context.registerReceiver(receiver, new IntentFilter("net.taldatec.wet.easyapartment.broadcast.success"));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                context.unregisterReceiver(receiver);
            }
        });
        // Runs after setContentView because both methods look up views from the layout.
        initViews();
        getOrder();
    }

    /**
     * Fills a WeChat PayReq from the server body's partnerid, prepayid, noncestr, timestamp,
     * package and sign fields, after registering the app id. optString turns any missing field
     * into an empty string.
     */
    private void sendWXPayReq(JSONObject body) {
        IWXAPI api = WXAPIFactory.createWXAPI(context,"YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        PayReq request = new PayReq();
        request.appId = "YOUR_WX_APP_ID";
        request.partnerId = body.optString("partnerid");
        request.prepayId = body.optString("prepayid");
        request.nonceStr = body.optString("noncestr");
        request.timeStamp = body.optString("timestamp");
        request.packageValue = body.optString("package");
        request.sign = body.optString("sign");
        api.sendReq(request);
    }

    public interface OnClickListener {
        void onClick(String pwd);
    }
}
