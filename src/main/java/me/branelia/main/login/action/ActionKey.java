package me.branelia.main.login.action;

/**
 * String names for actions, each held as a constant.
 */
public class ActionKey {
	public final static String LOGIN_BY_WEIBO = "login_by_weibo";

	public final static String LOGIN = "login";

	public final static String LOGINUSER = "loginuser";

	public final static String EXCEPTION_LOG = "exception_log";

}
