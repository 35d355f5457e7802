// Stand-in for the Umeng social SDK: a platform handler; adding it puts its platform on the share panel.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
	protected abstract SHARE_MEDIA getPlatform();

	public void addToSocialSDK() {
		SocializeConfig.addHandler(getPlatform());
	}
}
