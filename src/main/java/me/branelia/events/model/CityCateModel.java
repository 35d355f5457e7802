/*
 * Pages through events for a city and category: each call POSTs the city, cursor and category id
 * to the city URL formatted with the city, and Gson turns the reply into EventInfo.
 */
package me.branelia.events.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;

public class CityCateModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	public EventInfo getCityInfo(final int mType,String city,String cateId) throws TBException {
		EventInfo even = null;
		// mType 1 starts over from the first page; any other value continues from the cursor saved
		// from the previous reply.
		if (mType == 1) {
			page_cursor = "";
			isLastPage = false;
		}
		if (!isLastPage) {
			String response = TBHttpClient.postinfo(String.format(TBHttpUrl.EVENCITY, city),
					new String[] { "city", "page_cursor","category_id" }, new String[] { city, page_cursor,cateId });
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
