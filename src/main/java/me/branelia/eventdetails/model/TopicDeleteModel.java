/*
 * Sends a DELETE for the topic with the given id and returns true whenever a non-null response
 * comes back.
 */
package me.branelia.eventdetails.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class TopicDeleteModel {
	public boolean deleteTopic(String topic_id) throws TBException{
		String info = TBHttpClient.getBeta("delete", String.format(TBHttpUrl.TOPIC_DELETE, topic_id));
		if(info != null){
			return true;
		}
		return false;
	}
}
