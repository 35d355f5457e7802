package me.branelia.main.register.action;

public class ActionKey {

	/**
	 * action key 可配置识别的action
	 */
	public static final String REGISTER = "register";
}
