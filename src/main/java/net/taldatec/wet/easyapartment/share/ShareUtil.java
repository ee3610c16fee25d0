package net.taldatec.wet.easyapartment.share;

import android.content.Context;

import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import net.taldatec.wet.easyapartment.R;

/**
 * 分享功能工具类
 */
public class ShareUtil {

	/**
	 * @param context
	 * @param title
	 *            分享标题
	 * @param content
	 *            分享内容
	 * @param url
	 *            分享地址
	 * @param picUrl
	 *            图片地址
	 * @param callback
	 *            自定义平台
	 */
	public static void share(Context context, String title, String content,
			String url, String picUrl, ShareContentCustomizeCallback callback) {

		// With no result listener, OnekeyShare gets no PlatformActionListener from this overload.
		PropertyBean propertyBean = new PropertyBean();
		propertyBean.Content = content;
		propertyBean.titleUrl = url;
		propertyBean.Title = title;
		// One url serves as title link, site url, click url and site name. A null url leaves all
		// four unset.
		propertyBean.siteUrl = url;
		propertyBean.ClickUrl = url;
		propertyBean.site = url;
		propertyBean.PictureUrl = picUrl;
		// The notification shows the app icon and app name.
		propertyBean.notifyIconResId = R.drawable.iocn;
		propertyBean.notifyTitle = context.getString(R.string.app_name);
		propertyBean.callback = callback;
		ShareSdkUtil.share(context, propertyBean);
	}

	/**
	 * @param context
	 * @param title
	 *            分享标题
	 * @param content
	 *            分享内容
	 * @param url
	 *            分享地址
	 * @param picUrl
	 *            图片地址
	 * @param callback
	 *            自定义平台
	 * @param callbackResult
	 *            自定义分享结果
	 */
	public static void share(Context context, String title, String content,
			String url, String picUrl, ShareContentCustomizeCallback callback,
			ShareResultCallback callbackResult) {

		PropertyBean propertyBean = new PropertyBean();
		propertyBean.Content = content;
		propertyBean.titleUrl = url;
		propertyBean.Title = title;
		propertyBean.siteUrl = url;
		propertyBean.ClickUrl = url;
		propertyBean.site = url;
		propertyBean.PictureUrl = picUrl;
		propertyBean.notifyIconResId = R.drawable.iocn;
		propertyBean.notifyTitle = context.getString(R.string.app_name);
		// This overload reports cancel, success and error through the given listener.
		propertyBean.callbackResult = callbackResult;
		propertyBean.callback = callback;

		ShareSdkUtil.share(context, propertyBean);
	}
}
