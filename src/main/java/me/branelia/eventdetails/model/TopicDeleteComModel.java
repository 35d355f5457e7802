/*
 * Sends a DELETE for one comment, with the URL built from the topic id and comment id, and returns
 * true on any non-null response.
 */
package me.branelia.eventdetails.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class TopicDeleteComModel {
	public boolean deleteComTopic(String topic_id,String comment_id) throws TBException{
		String info = TBHttpClient.getBeta("delete", String.format(TBHttpUrl.TOPIC_DELETE_COM, topic_id,comment_id));
		if(info != null){
			return true;
		}
		return false;
	}
}
