/*
 * Sends a Weibo user id, token and expiry to the login endpoint, with the client set to android. A
 * reply that parses as a user is loaded into the shared UserInfo state through initialize().
 * Callers only get a success flag and read the logged-in user from UserInfo's static fields
 * afterwards.
 */
package me.branelia.main.login.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBLog;

/**
 * 微博登录的网络请求
 */
public class WeiboLoginModel {
	
	
	public WeiboLoginModel() {

	}
	
	/**
	 * Returns false when the reply is null, empty or not a user. Any other reply is parsed as
	 * UserInfo, and initialize() runs before anything is logged.
	 */
	public boolean getUserInfo(String weibo_user_id,String token ,String expires) throws TBException{
		
		Log.d("Branelia_WeiboLoginModel_getUserInfo",String.format("weibo_user_id=%s, expires=%s", weibo_user_id,expires));
		
		String url  = TBHttpUrl.LOGIN_BY_WEIBO;
		String[] keys = new String[]{
				"weibo_user_id",
				"token",
				"expires",
				"client",
		};
		
		String[] values = new String[]{
				weibo_user_id,
				token,
				expires,
				"android",
		};
		
		// This stays true whenever a reply parses to a user. Only the null-reply branch sets it
		// false, and parse failures return early.
		boolean result = true;
		
		String str = TBHttpClient.postinfo(url, keys, values);
		
		Log.d("Branelia_WeiboLoginModel_getUserInfo",String.format("str=%s", str));
		
		if(str != null){
			Gson gson = new Gson();
			UserInfo user;
			try {
				user = gson.fromJson(str, UserInfo.class);
			} catch (JsonParseException e) {
				return false;
			}
			if (user == null)
				return false;
	        user.initialize();
	        // UserInfo.user__id is read statically, after initialize(), and logged next to the
	        // parsed object's own id.
	        TBLog.info(UserInfo.user__id + " " + user.get_id());
	        Log.d("Branelia_WeiboLoginModel_getUserInfo_result",String.format("UserInfo.user_id=%s, user.id=%s", UserInfo.user__id,user.get_id()));
		}else{
			result = false;
		}
		
		return result;

    }

}
