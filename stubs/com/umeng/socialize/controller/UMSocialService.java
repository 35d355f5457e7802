// Stand-in for the Umeng social SDK: keeps the share content per platform and shows it in a plain share panel.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(BaseShareContent content) {
		contents.put(content.getTargetPlatform(), content);
	}

	/** Lists each offered platform with the content set for it. The stand-in posts nowhere; the flag is not used. */
	public void openShare(Activity activity, boolean directShare) {
		List<SHARE_MEDIA> shown = config.getShownPlatforms();
		String[] items = new String[shown.size()];
		for (int i = 0; i < items.length; i++) {
			BaseShareContent c = contents.get(shown.get(i));
			items[i] = shown.get(i).label + (c == null ? "" : "\n" + c);
		}
		new AlertDialog.Builder(activity).setTitle("分享到").setItems(items, null).setNegativeButton("取消", null).show();
	}
}
