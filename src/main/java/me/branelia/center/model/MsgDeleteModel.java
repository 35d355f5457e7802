/*
 * Deletes one message by formatting its id into the delete URL; success means TBHttpClient
 * returned a non-null response.
 */
package me.branelia.center.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class MsgDeleteModel {
    public boolean deleteMsg(String message_id) throws TBException {
        String httpRsp = TBHttpClient.getBeta("delete", String.format(TBHttpUrl.PERSON_DELETE, message_id));
        if (httpRsp != null) {
            return true;
        } else {
            return false;
        }
    }
}
