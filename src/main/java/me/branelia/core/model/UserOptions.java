/*
 * Holds four serializable on/off push preferences (push, reply, follow, system), each with a plain
 * getter and setter; a new instance starts with every flag false, as Java defaults boolean fields.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class UserOptions implements Serializable{
	/**
	 * The underscore names carry into the accessor names isPush_for_* and setPush_for_*, so
	 * anything that binds these properties by bean naming sees those exact names.
	 */
	private boolean push_for_push;
	private boolean push_for_reply;
	private boolean push_for_follow;
	private boolean push_for_system;
	
	public boolean isPush_for_push() {
		return push_for_push;
	}
	public void setPush_for_push(boolean push_for_push) {
		this.push_for_push = push_for_push;
	}
	public boolean isPush_for_reply() {
		return push_for_reply;
	}
	public void setPush_for_reply(boolean push_for_reply) {
		this.push_for_reply = push_for_reply;
	}
	public boolean isPush_for_follow() {
		return push_for_follow;
	}
	public void setPush_for_follow(boolean push_for_follow) {
		this.push_for_follow = push_for_follow;
	}
	public boolean isPush_for_system() {
		return push_for_system;
	}
	public void setPush_for_system(boolean push_for_system) {
		this.push_for_system = push_for_system;
	}
}
