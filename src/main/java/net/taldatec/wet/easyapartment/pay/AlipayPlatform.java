/*
 * Runs an Alipay payment for a stored order string on a worker thread and delivers the SDK's
 * result to a listener on the main thread. The constructor builds a main-looper Handler that wraps
 * each message's string in a Result and calls the listener. pay() starts a thread that calls
 * PayTask.pay with mOrderInfo and sends the raw result back through that Handler. Call
 * setOrderInfo before pay(), because the worker reads mOrderInfo when it runs.
 */
package net.taldatec.wet.easyapartment.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付
 */
public class AlipayPlatform {

    private static final int RQF_PAY = 1;    //支付标志

    private static final int RQF_LOGIN = 2;    //登录标志

    protected String getLoginInfo() {
        return null;
    }

    private String mOrderInfo;    //订单信息

    private Context mContext;

    /**
     * 构建函数
     *
     * @param context
     */
    public AlipayPlatform(Activity context, final OnPayBackListener listener) {
        mContext = context;
        // Bound to the main looper, so onPayBack runs on the UI thread even though the result
        // comes from the pay thread.
        mHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Result result = new Result((String) msg.obj);
                switch (msg.what) {
                    case RQF_LOGIN:
                        listener.onPayBack(result);
                        break;
                    case RQF_PAY:
                        listener.onPayBack(result);
                        break;
                }
            }
        };
    }

    private Handler mHandler;

    /**
     * 支付事件封装接口
     */
    public void pay() {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // The cast relies on the constructor having received an Activity, which PayTask
                // requires.
                PayTask alipay = new PayTask((Activity) mContext);
                // 调用支付接口
                String result = alipay.pay(mOrderInfo, true);
                Message msg = new Message();
                msg.what = RQF_PAY;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 设置订单信息
     *
     * @param order 订单信息
     */
    public void setOrderInfo(String order) {
        mOrderInfo = order;
    }

    /**
     * 交易结果回调借口
     */
    public interface OnPayBackListener {
        void onPayBack(Result result);
    }
}
