package net.taldatec.wet.easyapartment.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import net.taldatec.wet.easyapartment.util.ActivityManager;

public class BaseActivity extends FragmentActivity {
    public BaseActivity context = this;
    public Handler handler = new Handler();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so ActivityManager holds only activities that
        // have not been destroyed.
        ActivityManager.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so the dialog does not outlive its window.
        dismissProgress();
        ActivityManager.getInstance().remove(this);
        super.onDestroy();
    }

    // 也会从 JS 线程调用, 故回到主线程
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once and reused. The isShowing check keeps repeated calls
                // from showing it twice.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("加载中...");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Does nothing if showProgress was never called.
     */
    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
