package net.taldatec.wet.easyapartment.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * Every outcome clears the platform's saved account when valid, so the next share starts without
 * it.
 */
public class ShareResultCallback implements PlatformActionListener {

	private Context mContext;

	public ShareResultCallback(Context context) {
		mContext = context;
	}

	@Override
	public void onCancel(Platform plat, int action) {
		if (plat.isValid()) {
			plat.removeAccount();
		}
		toast("取消分享");

	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		if (plat.isValid()) {
			plat.removeAccount();
		}
		toast("分享成功");

	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (plat.isValid()) {
			plat.removeAccount();
		}
		toast("分享出错");

	}

	// 回调可能来自没有 Looper 的线程, 故在主线程弹出
	private void toast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Uses the application context so the queued toast does not hold on to the
				// caller's context.
				Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
