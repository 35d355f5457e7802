/*
 * Holds one private conversation message: sender, text, an optional linked topic and an optional
 * sound with its duration. Most fields have setters, so a message can be filled on the client. _id
 * and topic_info come only from parsed data.
 */
package me.branelia.core.model;

import java.io.Serializable;

/**
 * One message of a private conversation; ts is in epoch seconds. playing is a client-side flag.
 */
public class PersonMessageLogInfo implements Serializable {
	private String _id;
	/**
	 * A double, so fractions of a second survive; 1.5 is one and a half seconds after the epoch.
	 */
	private double ts;
	private UserInfo from_user;
	private String message;
	private TopicInfo topic_info;
	private String sound;
	/**
	 * Kept as a string as received, not as a number.
	 */
	private String sound_duration;
	private boolean playing;

	public String get_id() {
		return _id;
	}

	public double getTs() {
		return ts;
	}

	public void setTs(double ts) {
		this.ts = ts;
	}

	public UserInfo getFrom_user() {
		return from_user;
	}

	public void setFrom_user(UserInfo from_user) {
		this.from_user = from_user;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public TopicInfo getTopic_info() {
		return topic_info;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getSound_duration() {
		return sound_duration;
	}

	public void setSound_duration(String sound_duration) {
		this.sound_duration = sound_duration;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
