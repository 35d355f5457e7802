/*
 * Pages through country-wide events by POSTing only the saved cursor; the paging state lives in
 * the instance, so two lists sharing one instance would share one cursor.
 */
package me.branelia.events.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;

public class CountryModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	/**
	 * Call with mType 1 for the first page and any other value for later ones; returns null when
	 * no request is made or the response is null.
	 */
	public EventInfo getCountryInfo(final int mType) throws TBException {
		EventInfo even = null;
		if (mType == 1) {
			isLastPage = false;
			page_cursor = "";
		}
		if (!isLastPage) {
			String response = TBHttpClient.postinfo(TBHttpUrl.EVENCOUNTRY,
					new String[] { "page_cursor" }, new String[] { page_cursor });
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
