/*
 * Fetches the friend wall one page per call: it posts the saved cursor to the FRIENDWALL URL for
 * the stored user id and parses the JSON into an EventInfo with Gson.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;

public class FriendWallModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	public EventInfo getFriendWall() throws TBException {
		EventInfo eventInfo = null;
		if (!isLastPage) {
			String responceBo = TBHttpClient.postinfo(String.format(TBHttpUrl.FRIENDWALL, TBSqlite.getInstance().getUserId()),
					new String[] { "page_cursor" }, new String[] { page_cursor });
			if (responceBo != null) {
				Gson gson = new Gson();
				eventInfo = gson.fromJson(responceBo, EventInfo.class);

				// A null or empty reply cursor sets isLastPage, after which getFriendWall sends
				// nothing and returns null.
				if (eventInfo.getPage_cursor() != null && !eventInfo.getPage_cursor().equals("")) {
					page_cursor = eventInfo.getPage_cursor();
					isLastPage = false;
				} else {
					isLastPage = true;
				}

			}
		}
		return eventInfo;
	}

}
