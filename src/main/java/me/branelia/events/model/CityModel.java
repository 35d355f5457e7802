/*
 * Pages through events for one city by POSTing the city and a saved cursor, and stores each
 * reply's cursor for the next call.
 */
package me.branelia.events.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;

public class CityModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	public EventInfo getCityInfo(final int mType,String city) throws TBException {
		EventInfo even = null;
		if (mType == 1) {
			page_cursor = "";
			isLastPage = false;
		}
		if (!isLastPage) {
			String response = TBHttpClient.postinfo(TBHttpUrl.EVENCITY,
					new String[] { "city", "page_cursor" }, new String[] { city, page_cursor });
			if (response != null) {
				Gson gson = new Gson();
				even = gson.fromJson(response, EventInfo.class);
				// A null or empty cursor marks the end: for example, replies with cursor "a2" and
				// then "" make the third call skip the request and return null.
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
