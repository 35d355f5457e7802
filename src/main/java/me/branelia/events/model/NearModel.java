/*
 * Pages through events near a longitude and latitude, logging the coordinates and POSTing them
 * with the saved cursor; Gson parses each reply into EventInfo.
 */
package me.branelia.events.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;
import me.branelia.util.TBLog;

public class NearModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	public EventInfo getNearInfo(int mType, String lng, String lat) throws TBException {
		EventInfo even = null;
		// Resetting here lets a refresh restart the list even after an earlier page set the end
		// flag.
		if (mType == 1) {
			isLastPage = false;
			page_cursor = "";
		}
		if (!isLastPage) {
			TBLog.info("lng:" + lng + "    lat:" + lat);
			// The cursor sent is "" on the first page and the previous reply's cursor after that.
			String response = TBHttpClient.postinfo(TBHttpUrl.EVENNEAR,
					new String[] { "lng", "lat", "page_cursor" }, new String[] { lng, lat, page_cursor});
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
