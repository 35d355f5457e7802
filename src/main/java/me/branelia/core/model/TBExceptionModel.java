/*
 * Holds the fields of one crash record, all as plain strings. They cover when it happened, the
 * device and OS, the app version, the error message, the user id and the client. The class has
 * only getters and setters and no logic, so each field ends up in the JSON record under its own
 * name.
 */
package me.branelia.core.model;

/**
 * One crash record, written as JSON to the log file by TBExceptionHandler and sent at the next start.
 */
public class TBExceptionModel {
	private String time;
	private String device;
	private String os;
	private String version;
	private String message;
	private String user_id;
	private String client;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
}
