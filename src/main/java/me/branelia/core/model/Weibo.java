/*
 * Serializable holder of a token and a user nickname, exposed only through getters.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class Weibo implements Serializable {
	private String token;
	private String user_nickname;

	public String getToken() {
		return token;
	}

	public String getUser_nickname() {
		return user_nickname;
	}
}
