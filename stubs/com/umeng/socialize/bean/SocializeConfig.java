// Stand-in for the Umeng social SDK: the platforms a share panel offers.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class SocializeConfig {
	private static final Set<SHARE_MEDIA> handled = EnumSet.noneOf(SHARE_MEDIA.class);
	private SHARE_MEDIA[] platforms = SHARE_MEDIA.values();

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = platforms;
	}

	/** Called by the handlers' addToSocialSDK. */
	public static synchronized void addHandler(SHARE_MEDIA platform) {
		handled.add(platform);
	}

	/** The set platforms that have a handler, in the order set. */
	public synchronized List<SHARE_MEDIA> getShownPlatforms() {
		List<SHARE_MEDIA> shown = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA p : platforms)
			if (handled.contains(p))
				shown.add(p);
		return shown;
	}
}
