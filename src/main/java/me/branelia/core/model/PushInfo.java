package me.branelia.core.model;

import java.io.Serializable;

/**
 * A push (tui) of a topic: an item of PUSH_MSG, or of the pushed list of a topic page.
 */
public class PushInfo implements Serializable {
	private String topic_id;
	private UserInfo user;
	private TopicInfo topic;
	private String ts;

	public String getTopic_id() {
		return topic_id;
	}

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
