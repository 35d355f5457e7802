/*
 * Registers an account over HTTP and turns the JSON reply into a UserInfo. It returns null when no
 * reply comes back or the reply can't be parsed.
 */
package me.branelia.main.register.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterModel {

	public UserInfo registerUser(String account, String pas) throws TBException {
		// The password is sent as an MD5 of the upper-cased account, a pipe, then the raw
		// password, so "bob" with "pw" hashes "BOB|pw".
		String res = TBHttpClient.postinfo("post", TBHttpUrl.REGISTER, new String[] { "account", "password", "client" }, new String[] { account, TBMD5.md5(account.toUpperCase() + "|" + pas), "android" });
		if (res != null) {
			try {
				JSONObject json = new JSONObject(res);
				Gson g = new Gson();
				return g.fromJson(json.getString("res"), UserInfo.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
