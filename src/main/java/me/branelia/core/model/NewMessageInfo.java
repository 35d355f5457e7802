/*
 * Serializable bean of new-message values: six int fields and three String fields whose names end
 * in _ts, each with a plain getter and setter and no checks.
 */
package me.branelia.core.model;

import java.io.Serializable;

/****************************************
 * 功能说明: 新消息
 *
 * 
 ***************************************/
public class NewMessageInfo implements Serializable {
	/**
	 * Unset ints default to 0 and unset _ts strings to null, so callers check the strings before
	 * use.
	 */
	private int followed_by;
	private int global_old;
	private int person;
	private int pushed_by;
	/**
	 * pushed_by_ts, reply_by_ts and system_ts pair by name with the pushed_by, reply_by and system
	 * ints; followed_by, global_old and person have no such string.
	 */
	private String pushed_by_ts;
	private int reply_by;
	private String reply_by_ts;
	private int system;
	private String system_ts;

	public int getFollowed_by() {
		return followed_by;
	}

	public void setFollowed_by(int followed_by) {
		this.followed_by = followed_by;
	}

	public int getGlobal_old() {
		return global_old;
	}

	public void setGlobal_old(int global_old) {
		this.global_old = global_old;
	}

	public int getPerson() {
		return person;
	}

	public void setPerson(int person) {
		this.person = person;
	}

	public int getPushed_by() {
		return pushed_by;
	}

	public void setPushed_by(int pushed_by) {
		this.pushed_by = pushed_by;
	}

	public String getPushed_by_ts() {
		return pushed_by_ts;
	}

	public void setPushed_by_ts(String pushed_by_ts) {
		this.pushed_by_ts = pushed_by_ts;
	}

	public int getReply_by() {
		return reply_by;
	}

	public void setReply_by(int reply_by) {
		this.reply_by = reply_by;
	}

	public String getReply_by_ts() {
		return reply_by_ts;
	}

	public void setReply_by_ts(String reply_by_ts) {
		this.reply_by_ts = reply_by_ts;
	}

	public int getSystem() {
		return system;
	}

	public void setSystem(int system) {
		this.system = system;
	}

	public String getSystem_ts() {
		return system_ts;
	}

	public void setSystem_ts(String system_ts) {
		this.system_ts = system_ts;
	}

}
