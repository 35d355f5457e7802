/*
 * Posts a request about a topic, sending the recipient's id as the to_user_id field, and returns
 * true when a non-null response comes back.
 */
package me.branelia.eventdetails.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class TuiToBraneLiaModel {
	
	public boolean sendTuiToBranelia(String topic_id,String to_user_id) throws TBException{
		String info = TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI_REQUEST_BRANELIA, topic_id), new String[] {"to_user_id"}, new Object[] {to_user_id});
		if (info != null) {
			return true;
		}
		return false;
	}
}
