package net.taldatec.wet.easyapartment.share;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import net.taldatec.wet.easyapartment.bean.BaseBean;

/**
 * 第三方分享的配置属性信息
 * 
 */
public class PropertyBean extends BaseBean {

	/**
	 * ShareSdkUtil skips null fields. address defaults to empty, not null, so it is always passed
	 * on. An icon id of -1 means no notification.
	 */
	private static final long serialVersionUID = 1L;

	// 属性：资源标识符
	public int notifyIconResId = -1;

	// 属性：资源标题
	public String notifyTitle = null;

	// 属性：地址字符串
	public String address = "";

	// 属性：标题
	public String Title = null;

	// 属性：标题Url
	public String titleUrl = null;

	// 属性：文本字符串
	public String Content = null;

	// 属性：图片地址
	public String imagePath = null;

	// 属性：图片网络路径
	public String PictureUrl = null;

	// 属性：URL
	public String ClickUrl = null;

	// 属性：文件路径
	public String filePath = null;

	// 属性：评论字符串
	public String comment = null;

	// 属性：站点名称
	public String site = null;

	// 属性：站点URL
	public String siteUrl = null;

	// 属性：场馆名称
	public String venueName = null;

	// 属性：场馆描述信息
	public String venueDescription = null;

	// 属性：纬度
	public float latitude = 0f;

	// 属性：经度
	public float longitude = 0f;

	// 属性：是否静默发送
	public boolean slient = true;

	// 属性：平台名称
	public String platform = null;

	// 属性：回调
	public ShareContentCustomizeCallback callback = null;

	// 属性：回调
	public PlatformActionListener callbackResult = null;
}
