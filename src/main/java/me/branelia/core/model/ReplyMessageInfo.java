/*
 * Holds one reply notice: the replying user, the topic and the time as a string. TBMsgActivity
 * opens the topic when its row is tapped.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class ReplyMessageInfo implements Serializable {
	private UserInfo user;
	private TopicInfo topic;
	private String ts;

	public UserInfo getUser() {
		return user;
	}

	public TopicInfo getTopic() {
		return topic;
	}

	public String getTs() {
		return ts;
	}
}
