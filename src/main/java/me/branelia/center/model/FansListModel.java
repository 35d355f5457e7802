/*
 * Loads the current user's fans list page by page: each call posts the saved cursor to the
 * FOLLOWBYLIST URL for the stored user id, parses the JSON reply into a UserList with Gson and
 * keeps the reply's cursor for the next call.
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
 * 功能说明: 粉丝列表
 *
 * 
 ***************************************/
public class FansListModel {

	/**
	 * Empty on the first request; replaced by each reply's non-empty cursor.
	 */
	private String page_cursor = "";
	public boolean isLastPage = false;

	public boolean isLastPage() {
		return isLastPage;
	}

	/**
	 * 粉丝列表信息
	 * @throws TBException
	 */
	public UserList getFollewByListInfo() throws TBException {
		UserList userlist = null;
		if (!isLastPage) {
			String responceBo = TBHttpClient.postinfo(String.format(TBHttpUrl.FOLLOWBYLIST, TBSqlite.getInstance().getUserId()),
					new String[] { "page_cursor" }, new String[] { page_cursor });
			if (responceBo != null) {
				Gson gson = new Gson();
				userlist = gson.fromJson(responceBo, UserList.class);

				ArrayList<UserList.ListRes> list_res = userlist.getList_res();
				for (int i = 0; i < list_res.size(); i++) {
					// Boolean.TRUE.equals treats a null each_other as false, so only mutual
					// follows get has_followed set to true.
					if (Boolean.TRUE.equals(list_res.get(i).getEach_other())) {
						list_res.get(i).getUser().setHas_followed(true);
					} else{
						list_res.get(i).getUser().setHas_followed(false);
					}
					
				}

				// A null or empty cursor marks the end: later calls send no request and return
				// null.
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
