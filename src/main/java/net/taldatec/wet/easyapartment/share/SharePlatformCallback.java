package net.taldatec.wet.easyapartment.share;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

public class SharePlatformCallback implements ShareContentCustomizeCallback {

	private Context mContext;

	public SharePlatformCallback(Context context) {
		mContext = context;
	}

	/**
	 * Leaves paramsToShare unchanged, so every platform gets the same content.
	 */
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}
}
