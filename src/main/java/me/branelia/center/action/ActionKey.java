/*
 * Defines public string constants, each one's value being the lowercase spelling of its own name,
 * so the name and the value can be matched either way. The class has no state and no methods;
 * callers read the constants directly.
 */
package me.branelia.center.action;

public class ActionKey {
	/**
	 * These are compile-time constants, so code that uses them gets the text inlined, and changing
	 * a value here means rebuilding those callers too.
	 */
	public static final String FINDFOLLOW="findfollow";
	public static final String UNFOLLOWWHITE="unfollowwhite";
	public static final String FOLLOWWHITE="followwhite";
	public static final String FINDUNFOLLOW="findunfollow";
	public static final String FOLLOWBYLIST="followbylist";
	public static final String FOLLOWLIST="followlist";
	public static final String FINDFRIENDLIST = "findfriendlist";
	public static final String UPDATE_AVATAR = "update_avatar";
	public static final String FRIENDWALL = "friendwall";
	public static final String SEND_MSG_SOUND_TOKEN = "send_msg_sound_token";
	public static final String LIST_PUSH_MSG = "list_push_msg";
	public static final String LIST_REPLY_MSG = "list_reply_msg";
	public static final String LIST_SYS_MSG = "list_sys_msg";
	public static final String SEND_MSG = "send_msg";
	public static final String LIST_DELETE_MSG = "list_delete_msg";
	public static final String LIST_DELETE_SYS = "list_delete_sys";
	public static final String FOLLOW_NEW = "follow_new";
	public static final String UNFOLLOW_NEW = "unfollow_new";
	public static final String FRIEND_ADD_WEIBO = "friend_add_weibo";
	public static final String PUBLISHED = "published";
	public static final String PUSHED = "pushed";
	public static final String BACKGROUND = "background";
	public static final String BG_TO_SERVER = "bg_to_server";
}
