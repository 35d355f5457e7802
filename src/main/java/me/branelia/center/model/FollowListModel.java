/*
 * Loads the users the current user follows, one page per call, by posting the saved cursor to the
 * FOLLOWLIST URL for the stored user id and parsing the JSON into a UserList with Gson. A null
 * reply leaves the cursor and isLastPage unchanged and returns null.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserList;

/****************************************
 * 功能说明: 关注列表
 *
 * 
 ***************************************/
public class FollowListModel {

	private String page_cursor = "";
	public boolean isLastPage = false;

	public boolean isLastPage() {
		return isLastPage;
	}

	/**
	 * 关注列表信息
	 * 
	 * @throws TBException
	 */
	public UserList getFollewListInfo() throws TBException {
		UserList userlist = null;
		if (!isLastPage) {
			String responceBo = TBHttpClient.postinfo(String.format(TBHttpUrl.FOLLOWLIST, TBSqlite.getInstance().getUserId()),
					new String[] { "page_cursor" }, new String[] { page_cursor });
			if (responceBo != null) {
				Gson gson = new Gson();
				userlist = gson.fromJson(responceBo, UserList.class);

				ArrayList<UserList.ListRes> list_res = userlist.getList_res();
				for (int i = 0; i < list_res.size(); i++) {
					// Entries here are read through getFollow_user, not getUser, and every one is
					// marked as followed.
					list_res.get(i).getFollow_user().setHas_followed(true);
				}

				// Example: a reply cursor "abc" is stored and sent on the next call; null or ""
				// sets isLastPage, so later calls return null at once.
				if (userlist.getPage_cursor() != null && !userlist.getPage_cursor().equals("")) {
					page_cursor = userlist.getPage_cursor();
					isLastPage = false;
				} else {
					isLastPage = true;
				}
			}
		}
		return userlist;
	}

}
