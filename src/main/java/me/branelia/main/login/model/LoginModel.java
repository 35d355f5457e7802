/*
 * Posts login credentials and turns the res field of the JSON reply into a UserInfo. Returns null
 * when the client gives no reply.
 */
package me.branelia.main.login.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
	
	public UserInfo getUserInfo(String account, String pas) throws TBException {
		UserInfo user = null;
		String info = TBHttpClient.postinfo("post", TBHttpUrl.LOGIN, 
				new String[]{"account", "password", "client"}, new String[]{account, TBMD5.md5(account.toUpperCase() + "|" + pas), "android"});
		if (info != null) {
			try {
				JSONObject json = new JSONObject(info);
				Gson gson = new Gson();
				user = gson.fromJson(json.getString("res"), UserInfo.class);
			} catch (JSONException e) {
				// A reply without a valid res field becomes a TBException for the caller.
				throw new TBException();
			}
		}
		return user;
	}
}
