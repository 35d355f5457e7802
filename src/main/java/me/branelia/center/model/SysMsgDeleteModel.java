/*
 * Deletes the system messages with one DELETE to a fixed URL and reports whether a non-null
 * response came back.
 */
package me.branelia.center.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class SysMsgDeleteModel {
    public boolean deleteMsg() throws TBException {
        String httpRsp = TBHttpClient.getBeta("delete", TBHttpUrl.SYS_MSG_DELETE);
        if (httpRsp != null) {
            return true;
        } else {
            return false;
        }
    }
}
