/*
 * Posts a reply to a topic as six form fields: topic id, text, sound, sound duration, and the
 * target user's id and nickname. It returns true on any non-null response.
 */
package me.branelia.eventdetails.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class TopicReplyModel {
	public boolean sendMeg(Object topic_id,Object comment,Object sound, Object duration,Object to_user_id,Object to_user_nickname) throws TBException{
		// Names and values are matched by position, so the two arrays must stay in the same order.
		String info = TBHttpClient.postinfo("post", String.format(TBHttpUrl.TOPIC_REPLY, topic_id), new String[]{"topic_id","comment", "sound","sound_duration","reply_to","reply_to_nickname"}, new Object[]{topic_id,comment,sound,duration,to_user_id,to_user_nickname});
		if(info != null){
			return true;
		}		
		return false;
	}
}
