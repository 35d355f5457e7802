/*
 * Pages through country-wide events filtered by category id, POSTing the cursor and category to
 * the country URL and remembering the cursor that comes back.
 */
package me.branelia.events.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;

public class CountryCateModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	public EventInfo getCountryInfo(final int mType,String cateId) throws TBException {
		EventInfo even = null;
		if (mType == 1) {
			isLastPage = false;
			page_cursor = "";
		}
		if (!isLastPage) {
			String response = TBHttpClient.postinfo(TBHttpUrl.EVENCOUNTRY,
					new String[] { "page_cursor","category_id" }, new String[] { page_cursor,cateId});
			// A null response leaves the cursor and end flag unchanged, so this call returns null
			// and the next call asks for the same page again.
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
