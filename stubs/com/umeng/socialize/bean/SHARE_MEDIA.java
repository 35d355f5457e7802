// Stand-in for the Umeng social SDK: the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), QQ("QQ"), QZONE("QQ空间");

	public final String label;

	SHARE_MEDIA(String label) {
		this.label = label;
	}
}
