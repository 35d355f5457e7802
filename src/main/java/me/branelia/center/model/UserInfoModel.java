/*
 * Fetches one user's profile with a GET whose URL carries the user id and parses the response's
 * "res" field into UserInfo. A null response returns null. Unlike the paging models, a JSON error
 * here is rethrown as TBException, so callers see it as a failure rather than as a null result.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModel {
    public UserInfo getUserInfo(String view_user_id) throws TBException {
        TBLog.info("view_user_id"+view_user_id);
        String httpRsp = TBHttpClient.getBeta("get", String.format(TBHttpUrl.USERINFO, view_user_id));
        UserInfo userInfo = null;
        if (httpRsp != null) {
            JSONObject rspObj;
            try {
                rspObj = new JSONObject(httpRsp);
                Gson gson = new Gson();
                userInfo = gson.fromJson(rspObj.getString("res"), UserInfo.class);
            } 
            
            catch (JSONException e) {
                // The original JSONException is dropped; only a bare TBException reaches the
                // caller.
                throw new TBException();
            }
        } else {
            return null;
        }

        return userInfo;
    }
}
