// Stand-in for the Umeng social SDK: the WeChat handler, for Moments after setToCircle(true).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	private boolean circle;

	public UMWXHandler(Context context, String appId) {
	}

	public void setToCircle(boolean circle) {
		this.circle = circle;
	}

	@Override
	protected SHARE_MEDIA getPlatform() {
		return circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}
}
