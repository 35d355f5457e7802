/*
 * String keys for setting actions, such as pushing updates, uploading an avatar, binding accounts
 * or changing the password.
 */
package me.branelia.setting.action;

public class ActionKey {
	public final static String UPDATE_PUSH = "update_push";
	public final static String UPAVATAR = "upavatar";
	public final static String BINDACCOUNT = "bindaccount";
	public final static String UPDATEPAS = "updatepas";
	public final static String BIND_WEIBO = "bind_weibo";
	public final static String BIND_WEIBO_SETTING = "bind_weibo_setting";
}
