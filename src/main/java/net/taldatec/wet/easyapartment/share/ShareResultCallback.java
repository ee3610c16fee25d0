package net.taldatec.wet.easyapartment.share;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class ShareResultCallback implements PlatformActionListener {

	private Context mContext;

	public ShareResultCallback(Context context) {
		mContext = context;
	}

	@Override
	public void onCancel(Platform plat, int action) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (plat.isValid()) {
			plat.removeAccount();
		}
		Toast.makeText(mContext.getApplicationContext(), "取消分享", 0).show();

	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (plat.isValid()) {
			plat.removeAccount();
		}
		Toast.makeText(mContext.getApplicationContext(), "分享成功", 0).show();

	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (plat.isValid()) {
			plat.removeAccount();
		}
		Toast.makeText(mContext.getApplicationContext(), "分享出错", 0).show();

	}

}
