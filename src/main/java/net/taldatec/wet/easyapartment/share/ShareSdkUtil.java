package net.taldatec.wet.easyapartment.share;

import android.content.Context;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * Copies only set fields of PropertyBean into OnekeyShare. Anything left null keeps the library
 * default.
 */
public class ShareSdkUtil {
	public static void share(Context context, PropertyBean params) {
		OnekeyShare oks = new OnekeyShare();
		// The notification needs both parts. A valid icon without a title shows nothing.
		if (params.notifyIconResId != -1 && params.notifyTitle != null) {
			oks.setNotification(params.notifyIconResId, params.notifyTitle);
		}
		if (params.address != null) {
			oks.setAddress(params.address);
		}
		if (params.Title != null) {
			oks.setTitle(params.Title);
		}
		if (params.titleUrl != null) {
			oks.setTitleUrl(params.titleUrl);
		}
		if (params.Content != null) {
			oks.setText(params.Content);
		}
		if (params.imagePath != null) {
			oks.setImagePath(params.imagePath);
		}
		if (params.PictureUrl != null) {
			oks.setImageUrl(params.PictureUrl);
		}
		if (params.ClickUrl != null) {
			oks.setUrl(params.ClickUrl);
		}
		if (params.filePath != null) {
			oks.setFilePath(params.filePath);
		}
		if (params.comment != null) {
			oks.setComment(params.comment);
		}
		if (params.site != null) {
			oks.setSite(params.site);
		}

		if (params.siteUrl != null) {
			oks.setSiteUrl(params.siteUrl);
		}

		if (params.venueName != null) {
			oks.setVenueName(params.venueName);
		}

		if (params.venueDescription != null) {
			oks.setVenueDescription(params.venueDescription);
		}

		// Always applied. It defaults to true, so shares are silent unless a caller clears it.
		oks.setSilent(params.slient);
		if (params.platform != null) {
			oks.setPlatform(params.platform);
		}
		if (params.callbackResult != null) {
			oks.setCallback(params.callbackResult);
		}
		// This hook may still change the parameters for each platform before sending.
		if (params.callback != null) {
			oks.setShareContentCustomizeCallback(params.callback);
		}

		// 启动分享GUI
		oks.show(context);
	}
}
