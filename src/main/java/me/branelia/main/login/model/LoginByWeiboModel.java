/*
 * Posts the client id, redirect URI and an "all" scope to the Weibo OAuth URL and returns the
 * reply string as TBHttpClient gives it. The keys and values arrays are matched by index.
 */
package me.branelia.main.login.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class LoginByWeiboModel {
	
	public LoginByWeiboModel() {
		
	}
	
	
	public String getOauth() throws TBException{
		
		String url = TBHttpUrl.WEIBO_OAUTH;
		String[] keys = new String[]{
				"client_id",
				"redirect_uri",
				"scope",
		};
		
		String[] values = new String[]{
				"YOUR_WEIBO_CLIENT_ID",
				TBHttpUrl.WEIBO_REDIRECT_URI,
				"all",
		};
		
		return TBHttpClient.postinfo(url, keys, values);
	}
	

}
