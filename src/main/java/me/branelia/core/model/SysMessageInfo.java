/*
 * Holds one system message: its text and the topic it refers to.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class SysMessageInfo implements Serializable {
	private String message;
	private TopicInfo topic;

	public String getMessage() {
		return message;
	}

	public TopicInfo getTopic() {
		return topic;
	}
}
