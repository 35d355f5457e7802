// Stand-in for the Umeng social SDK: a picture to share, given by URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return url;
	}
}
