/*
 * Each method sends one request through TBHttpClient.postinfo, with field names and values in
 * parallel arrays; nested fields use dotted names such as others.gender. A null reply means
 * failure, reported as null or false, and leaves local state untouched. Replies that are parsed
 * carry their data under "res", and a malformed reply becomes a TBException.
 */
package me.branelia.setting.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.Branelia;
import me.branelia.core.model.Token;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBMD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes of the signed-in user (profile, avatar, background, password, push switches, account)
 * and the upload tokens. A non-null result means success; the UserInfo statics follow the change,
 * and the stored login follows a new nickname or avatar.
 */
public class UpdateModel {

	public Token getToken() throws TBException {
		Token token = null;
		String info = TBHttpClient.postinfo("post", TBHttpUrl.GETTOKEN);
		if (info != null) {
			try {
				// The token sits as a JSON string under "res" and is mapped by Gson. A missing
				// "res" throws TBException, while a null reply returns null.
				token = new Gson().fromJson(new JSONObject(info).getString("res"), Token.class);
			} catch (JSONException e) {
				throw new TBException();
			}
		}
		return token;
	}

	public String update(String nickname, String sex, String sign) throws TBException {
		String info = TBHttpClient.postinfo("put", TBHttpUrl.UPDATE,
				new String[]{"nickname", "others.gender", "user_description"}, new Object[]{nickname, sex, sign});
		if (info != null) {
			UserInfo.user_nickname = nickname;
			UserInfo.user_user_description = sign;
			if (UserInfo.user_others != null) {
				UserInfo.user_others.setGender(sex);
			}
			UserInfo stored = TBSqlite.getInstance().getUser();
			stored.setNickname(nickname);
			// Only the nickname is written to the stored user; gender and description change in
			// memory only.
			TBSqlite.getInstance().updateUser(stored, 1);
		}
		return info;
	}

	/**
	 * Sends the uploaded avatar UserInfo._avatar.
	 */
	public String updateAvatar() throws TBException {
		// UserInfo._avatar is sent unchanged as others.large_avatar, and with AVATAR_FORMAT
		// appended as avatar.
		String avatar = UserInfo._avatar + TBHttpUrl.AVATAR_FORMAT;
		String info = TBHttpClient.postinfo("put", TBHttpUrl.UPDATE,
				new String[]{"avatar", "others.large_avatar"}, new Object[]{avatar, UserInfo._avatar});
		if (info != null) {
			UserInfo.user_avatar = avatar;
			if (UserInfo.user_others != null) {
				UserInfo.user_others.setLarge_avatar(UserInfo._avatar);
			}
			UserInfo stored = TBSqlite.getInstance().getUser();
			stored.setAvatar(avatar);
			stored.getOthers().setLarge_avatar(UserInfo._avatar);
			TBSqlite.getInstance().updateUser(stored, 1);
		}
		return info;
	}

	/**
	 * Sends the uploaded background UserInfo.background.
	 */
	public String updateBg() throws TBException {
		String info = TBHttpClient.postinfo("put", TBHttpUrl.UPDATE,
				new String[]{"others.background_image"}, new Object[]{UserInfo.background});
		// The background is kept only in the in-memory others and is not written to the stored
		// user.
		if (info != null && UserInfo.user_others != null) {
			UserInfo.user_others.setBackground_image(UserInfo.background);
		}
		return info;
	}

	/**
	 * Passwords travel as md5(ACCOUNT|password), as at login.
	 */
	public Boolean updatePas(String oldPas, String newPas) throws TBException {
		// Both passwords are hashed with the upper-cased account. For example, account "ab" with
		// password "x" hashes the string "AB|x".
		String account = UserInfo.user_thirdpart_info.getBranelia().getUser_account().toUpperCase();
		String password = TBMD5.md5(account + "|" + newPas);
		String info = TBHttpClient.postinfo("put", TBHttpUrl.USER_UPDATE_PAS,
				new String[]{"old_password", "password"}, new Object[]{TBMD5.md5(account + "|" + oldPas), password});
		if (info == null) {
			return null;
		}
		// UserInfo.user_password receives the hash that was sent, not the plain text.
		UserInfo.user_password = password;
		return true;
	}

	/**
	 * Each switch is "0" (on) or "1" (off); UserInfo.user_others takes the user the server answers.
	 */
	public Boolean updatePush(String follow, String push, String reply, String system) throws TBException {
		String info = TBHttpClient.postinfo("put", TBHttpUrl.UPDATE,
				new String[]{"others.follow_for_push", "others.push_for_push", "others.reply_for_push", "others.system_for_push"},
				new Object[]{Integer.valueOf(follow), Integer.valueOf(push), Integer.valueOf(reply), Integer.valueOf(system)});
		if (info == null) {
			return false;
		}
		try {
			// The whole returned user is parsed, but only its others part is kept, and it replaces
			// the old object.
			UserInfo.user_others = new Gson().fromJson(new JSONObject(info).getString("res"), UserInfo.class).getOthers();
		} catch (JSONException e) {
			throw new TBException();
		}
		return true;
	}

	/**
	 * Adds an account and password login to the signed-in user.
	 */
	public Boolean bindAccount(String account, String pas) throws TBException {
		// The hash uses the upper-cased account, while the account field itself is sent as typed.
		String password = TBMD5.md5(account.toUpperCase() + "|" + pas);
		String info = TBHttpClient.postinfo("post", TBHttpUrl.BIND_ACCOUNT,
				new String[]{"account", "password", "client"}, new Object[]{account, password, "android"});
		if (info == null) {
			return false;
		}
		Branelia branelia = new Branelia();
		branelia.setUser_account(account);
		// Only the account name is recorded locally; the other Branelia fields keep their
		// defaults.
		UserInfo.user_thirdpart_info.setBranelia(branelia);
		UserInfo.user_password = password;
		return true;
	}
}
