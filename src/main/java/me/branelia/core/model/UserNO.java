/*
 * Serializable bean for a user record: identity, profile text, four int fields, account, nested
 * Others and ThirdPartInfo objects and a session id, each reached through a plain getter and
 * setter with no validation.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class UserNO implements  Serializable{
	private String _id;
	private String nickname;
	/**
	 * password and session_id are ordinary non-transient fields, so Java serialization of this
	 * object writes them along with the rest.
	 */
	private String password;
	private String avatar;
	private String user_description;
	private String register_time;
	/**
	 * followed, follow_by, pushed and pushed_by are ints, so an absent value reads as 0, not null.
	 */
	private int followed;
	private int follow_by;
	private int pushed;
	private int pushed_by;
	private String account;
	/**
	 * Serializing a UserNO with a non-null Others or ThirdPartInfo needs those types to be
	 * Serializable as well, or writeObject throws NotSerializableException.
	 */
	private Others others;
	private ThirdPartInfo thirdpart_info;
	private String session_id;
	
	
	/**
	 * The accessors below store and return the given value as is, and accept null.
	 */
	public String getSession_id() {
		return session_id;
	}
	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}
	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getUser_description() {
		return user_description;
	}
	public void setUser_description(String user_description) {
		this.user_description = user_description;
	}
	public String getRegister_time() {
		return register_time;
	}
	public void setRegister_time(String register_time) {
		this.register_time = register_time;
	}
	public int getFollowed() {
		return followed;
	}
	public void setFollowed(int followed) {
		this.followed = followed;
	}
	public int getFollow_by() {
		return follow_by;
	}
	public void setFollow_by(int follow_by) {
		this.follow_by = follow_by;
	}
	public int getPushed() {
		return pushed;
	}
	public void setPushed(int pushed) {
		this.pushed = pushed;
	}
	public int getPushed_by() {
		return pushed_by;
	}
	public void setPushed_by(int pushed_by) {
		this.pushed_by = pushed_by;
	}
	public Others getOthers() {
		return others;
	}
	public void setOthers(Others others) {
		this.others = others;
	}
	public ThirdPartInfo getThirdpart_info() {
		return thirdpart_info;
	}
	public void setThirdpart_info(ThirdPartInfo thirdpart_info) {
		this.thirdpart_info = thirdpart_info;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}

	
}
