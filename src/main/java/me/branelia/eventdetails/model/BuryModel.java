/*
 * Posts a bury request for a topic and returns true whenever the client gives back a non-null
 * response.
 */
package me.branelia.eventdetails.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class BuryModel {
	public boolean getBury(String topic_id) throws TBException{
		String info = TBHttpClient.postinfo("post", String.format(TBHttpUrl.BURY, topic_id));
		if(info != null){
			return true;
		}
		
		return false;
	}
}
