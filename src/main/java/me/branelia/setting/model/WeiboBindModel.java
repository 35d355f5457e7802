/*
 * Binds a Weibo account by posting the Weibo user id, token and expiry to the server, with client
 * set to android. On a parsed reply it stores the returned Weibo record in the shared third-party
 * info of UserInfo. The call blocks until the reply returns and lets TBException from the HTTP
 * client pass up to the caller.
 */
package me.branelia.setting.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.core.model.Weibo;

public class WeiboBindModel {
	   
	// MARK: Operate Model

    public boolean bindWeibo(String userid,String token,String expires) throws TBException {
    	boolean isSuccess = true;
    	Log.d("Branelia_WeiboLoginModel_getUserInfo",String.format("weibo_user_id=%s, expires=%s", userid,expires));
    	// Keys and values are parallel arrays matched by position. The token is sent but kept out
    	// of both log lines.
    	String str = TBHttpClient.postinfo(TBHttpUrl.BIND_WEIBO, new String[]{"weibo_user_id","token","expires","client"}, new String[]{userid,token,expires,"android"});
    	Log.d("Branelia_WeiboLoginModel_getUserInfo",String.format("str=%s", str));
		// A null, empty or unreadable reply counts as failure. Any other reply is parsed as Weibo
		// and replaces the stored record.
		if(str!=null){
			Gson gson = new Gson();
			Weibo weibo;
			try {
				weibo = gson.fromJson(str, Weibo.class);
			} catch (JsonParseException e) {
				return false;
			}
			if (weibo == null)
				return false;
			UserInfo.user_thirdpart_info.setWeibo(weibo);
		}else{
			isSuccess = false;
		}
    	return isSuccess;
    }
}
