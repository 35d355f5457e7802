/*
 * Fetches banner event lists one page at a time by POSTing a tag and the saved page cursor, then
 * parsing the JSON reply into EventInfo with Gson; the next cursor and an end flag are kept
 * between calls.
 */
package me.branelia.events.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;
import me.branelia.util.TBLog;

public class BannerListModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	public EventInfo getBannerInfo(final int mType,String tag) throws TBException {
		EventInfo even = null;
		if (mType == 1) {
			isLastPage = false;
			page_cursor = "";
		}
		// Once the last page is reached, no request is made and null is returned until a call with
		// mType 1 starts the list over.
		if (!isLastPage) {
			TBLog.info(tag);
			String response = TBHttpClient.postinfo(TBHttpUrl.BANNERLIST,
					new String[] { "page_cursor","tag" }, new String[] { page_cursor,tag});
			if (response != null) {
				Gson gson = new Gson();
				even = gson.fromJson(response, EventInfo.class);
				if (even.getPage_cursor() == null || (even.getPage_cursor() != null && even.getPage_cursor().equals(""))) {
					this.isLastPage = true;
				} else {
					page_cursor = even.getPage_cursor();
					this.isLastPage = false;
				}
			}
		}
		return even;

	}
}
