/*
 * Follows a user with a POST carrying the id as a parameter, and unfollows with a DELETE whose URL
 * carries the id. Each method reports success as a non-null response from TBHttpClient and passes
 * on any TBException.
 */
package me.branelia.center.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class FollowModel {
    public boolean follow(String follow_user_id) throws TBException {
        String httpRsp = TBHttpClient.postinfo("post", TBHttpUrl.FOLLOW,
                new String[]{"follow_user_id"}, new String[]{follow_user_id});
        if (httpRsp != null) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean unFollow(String follow_user_id) throws TBException {
        String httpRsp = TBHttpClient.getBeta("delete", String.format(TBHttpUrl.UNFOLLOW, follow_user_id));
        if (httpRsp != null) {
            return true;
        } else {
            return false;
        }
    }
}
