// Stand-in for the Umeng social SDK: the text, title, picture and link shared to one platform.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
	private String content, title, targetUrl;
	private UMImage image;

	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String content) {
		this.content = content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareImage(UMImage image) {
		this.image = image;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/** The lines the share panel shows: title, text, link, picture. */
	@Override
	public String toString() {
		return title + "\n" + content + "\n" + targetUrl + (image == null ? "" : "\n" + image.getImageUrl());
	}
}
