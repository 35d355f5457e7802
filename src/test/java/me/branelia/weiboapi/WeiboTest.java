/*
 * Exercises Weibo login, Weibo binding, sharing a new topic to Weibo, and the WeiboLib client, all
 * against the Backend's Weibo endpoints. weiboAccount gets a Weibo user the way sign-in does: it
 * takes the code from the authorize page and swaps it for a token. result wraps a WeiboLib
 * callback, waits for it and records whether it ran on the main thread; answer and failure narrow
 * that value to a JSON object or a message. Each test begins with Screens.fresh() and a plain
 * Activity that serves as context.
 */
package me.branelia.weiboapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import me.branelia.R;
import me.branelia.AppStart;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.events.OldHomeTest;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.main.login.action.TBWeiboLoginAction;
import me.branelia.main.login.action.WeiboLoginAction;
import me.branelia.main.login.model.LoginByWeiboModel;
import me.branelia.setting.action.WeiboBindAction;
import me.branelia.setting.model.WeiboBindModel;

@RunWith(TBRunner.class)
public class WeiboTest {
	/**
	 * A plain Activity used as the context for actions, views and started screens; it is rebuilt
	 * before every test.
	 */
	Activity screen;

	@Before
	public void setUp() {
		Screens.fresh();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void weiboLoginSignsInItsUserMadeOnFirstUseAndOpensTheHome() throws Exception {
		String[] weibo = weiboAccount();
		// The cast passes the array's uid, token and expiry as the three run arguments.
		new WeiboLoginAction(screen).run((Object[]) weibo);
		Intent[] next = new Intent[1];
		assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null, 10000));
		assertEquals(TBEvenCateActivity.class.getName(), next[0].getComponent().getClassName());
		// The first sign-in creates a user named weibo_ followed by the Weibo uid.
		assertEquals("weibo_" + weibo[0], UserInfo.user_nickname);
		String id = UserInfo.user__id;
		Screens.open(next[0]);
		assertEquals(id, TBSqlite.getInstance().getUser().get_id());
		assertEquals(UserInfo.user_session_id, TBSqlite.getInstance().getUser().getSession_id());

		// Signing in again with the same Weibo account keeps the same user id and does not make a
		// new user.
		new WeiboLoginAction(screen).run((Object[]) weibo);
		assertTrue(Screens.waitFor(() -> Screens.nextIntent() != null, 10000));
		assertEquals(id, UserInfo.user__id);
	}

	@Test
	public void weiboLoginWithAnotherUsersTokenIsRefused() throws Exception {
		String[] weibo = weiboAccount(), other = weiboAccount();
		// Pairs this user's uid with another user's token.
		new WeiboLoginAction(screen).run(weibo[0], other[1], weibo[2]);
		assertTrue(Screens.waitFor(() -> "Weibo authorization failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(Screens.nextIntent());
		assertNull(UserInfo.user__id);
	}

	@Test
	public void weiboAuthorizeRequestShowsItsMessage() {
		new TBWeiboLoginAction(screen).run();
		assertTrue(Screens.waitFor(() -> screen.getString(R.string.weibo_topic_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void weiboBindShowsTheWeiboNameAndTicksTheBoxButOnlyForOneUser() throws Exception {
		// signIn makes me the current user, so the bind is stored on me.
		OldHomeTest.signIn("me");
		String[] weibo = weiboAccount();
		TextView name = new TextView(screen);
		CheckBox box = new CheckBox(screen), other = new CheckBox(screen);
		new WeiboBindAction(screen, name, box).run((Object[]) weibo);
		assertTrue(Screens.waitFor(box::isChecked, 10000));
		assertEquals("weibo_" + weibo[0], name.getText().toString());
		assertTrue(Backend.user("me").contains("\"user_weibo_id\":\"" + weibo[0] + "\""));

		// A second user binding the same Weibo is refused; their box stays unticked and no
		// user_weibo_id is stored for them.
		OldHomeTest.signIn("you");
		new WeiboBindAction(screen, name, other).run((Object[]) weibo);
		assertTrue(Screens.waitFor(() -> "This Weibo account is bound to another user".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(other.isChecked());
		assertFalse(Backend.user("you").contains("user_weibo_id"));
	}

	@Test
	public void aNewTopicIsSharedToTheBoundWeiboOnly() throws Exception {
		OldHomeTest.signIn("me");
		// This post is made before binding, so only the later one may reach Weibo, which is why
		// exactly one status is expected.
		post("not shared");
		String[] weibo = weiboAccount();
		new WeiboBindModel().bindWeibo(weibo[0], weibo[1], weibo[2]);
		String text = "A walk along the old city wall at dusk, with the lanterns just coming on";
		post(text);
		assertTrue(Screens.waitFor(() -> Backend.weiboStatuses().size() == 1, 15000));
		JsonObject st = JsonParser.parseString(Backend.weiboStatuses().get(0)).getAsJsonObject();
		// The text is 72 characters long, so it is cut to its first 64, ending in "just c", then
		// followed by "... - ", the topic link and " (via Branelia)".
		assertTrue(st.get("text").getAsString(), st.get("text").getAsString().matches(Pattern.quote(text.substring(0, 64)
				+ "... - http://service.example/topic/") + "\\w+" + Pattern.quote(" (via Branelia)")));
		assertEquals("http://branelia.qiniudn.com/" + TBTopicAddActivity.image, st.get("original_pic").getAsString());
		assertTrue(Backend.file(TBTopicAddActivity.image) != null);
		// The coordinates come from the device position set in post, and JSON prints 116.40 as
		// 116.4.
		assertEquals("[39.91,116.4]", st.getAsJsonObject("geo").get("coordinates").toString());
		assertEquals(weibo[0], st.getAsJsonObject("user").get("idstr").getAsString());
		assertTrue(Screens.waitFor(() -> "Shared to Weibo".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/** Publishes a picture with the text from the add-topic screen, at Beijing, in the news category. */
	void post(String text) throws Exception {
		// Resets the static location on TBEvenCateActivity and sets the device position, then
		// waits for the address label to start with the Beijing city name.
		TBEvenCateActivity.mLocation = null;
		AppStart.device(39.91, 116.40);
		TBTopicAddActivity.interActivity(screen, OldHomeTest.picture().getPath(), "");
		TBTopicAddActivity add = (TBTopicAddActivity) Screens.open(Screens.nextIntent());
		TextView address = add.findViewById(R.id.bo_address);
		assertTrue(Screens.waitFor(() -> address.getText().toString().startsWith("北京市"), 10000));
		((EditText) add.findViewById(R.id.bo_text)).setText(text);
		add.findViewById(R.id.bo_news).performClick();
		add.findViewById(R.id.topic_add_btn).performClick();
		// Publishing finishes the add screen and starts the category home screen.
		assertTrue(Screens.waitFor(add::isFinishing, 15000));
		assertEquals(TBEvenCateActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
	}

	@Test
	public void weiboLibReachesWeiboAndAnswersOnTheMainThread() throws Exception {
		String[] weibo = weiboAccount();
		WeiboLib lib = WeiboLib.defaultWeibo();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("access_token", weibo[1]);
		// Each call also asserts, through result, that the callback ran on the main thread.
		assertEquals("weibo_" + weibo[0], answer(cb -> lib.get("/2/users/show.json", params, cb)).get("screen_name").getAsString());

		params.put("status", "hello weibo");
		assertEquals("hello weibo", answer(cb -> lib.post("/2/statuses/update.json", params, cb)).get("text").getAsString());

		File pic = OldHomeTest.picture();
		Hashtable<String, String> files = new Hashtable<String, String>();
		files.put("pic", pic.getPath());
		JsonObject st = answer(cb -> lib.post("/2/statuses/upload.json", params, files, cb));
		// The upload's original_pic minus the images host is the Backend's file key, and the
		// stored bytes must equal the picture's bytes.
		String key = st.get("original_pic").getAsString().replace("http://images.example/", "");
		assertArrayEquals(Files.readAllBytes(pic.toPath()), Backend.file(key));
		// Two statuses in total: the text update and the picture upload.
		assertEquals(2, Backend.weiboStatuses().size());

		// A token the Backend does not know makes the post fail with a 401 message.
		params.put("access_token", "2.00wrong");
		assertEquals("weibo response status code = 401", failure(cb -> lib.post("/2/statuses/update.json", params, cb)));
	}

	@Test
	public void aCodeGivesOneToken() throws Exception {
		// The code is exchanged once for a token, and reusing the same code fails with status 400.
		Matcher m = Pattern.compile("code=(\\w+)").matcher(new LoginByWeiboModel().getOauth());
		assertTrue(m.find());
		WeiboLib lib = WeiboLib.defaultWeibo();
		assertTrue(answer(cb -> lib.fetchAccessToken(m.group(1), "key", "secret", TBHttpUrl.WEIBO_REDIRECT_URI, cb)).has("access_token"));
		assertEquals("weibo response status code = 400",
				failure(cb -> lib.fetchAccessToken(m.group(1), "key", "secret", TBHttpUrl.WEIBO_REDIRECT_URI, cb)));
	}

	/**
	 * Lets a lambda start a WeiboLib request with the given callback and throw checked exceptions.
	 */
	interface Call {
		void with(WeiboLib.WeiboCallback cb) throws Exception;
	}

	/** The callback's result: the JSON answer or the failure's message, failing when it comes off the main thread. */
	static Object result(Call call) throws Exception {
		// Holder written by the callback and polled by the wait below; it stays null until the
		// callback runs.
		Object[] got = new Object[1];
		call.with(new WeiboLib.WeiboCallback() {
			public void onSuccess(JsonObject o) {
				// A callback that runs off the main thread stores a marker string instead of the
				// result, which none of the assertions expect.
				got[0] = Looper.myLooper() == Looper.getMainLooper() ? o : "off the main thread";
			}

			public void onFailure(Exception e) {
				got[0] = Looper.myLooper() == Looper.getMainLooper() ? e.getMessage() : "off the main thread";
			}
		});
		assertTrue(Screens.waitFor(() -> got[0] != null, 10000));
		return got[0];
	}

	/**
	 * Fails the test, using the received value as the message, unless the callback delivered a
	 * JSON object.
	 */
	static JsonObject answer(Call call) throws Exception {
		Object o = result(call);
		assertTrue(String.valueOf(o), o instanceof JsonObject);
		return (JsonObject) o;
	}

	/**
	 * Fails the test unless the callback delivered a String, which is the failure's message.
	 */
	static String failure(Call call) throws Exception {
		Object o = result(call);
		assertTrue(String.valueOf(o), o instanceof String);
		return (String) o;
	}

	/** A Weibo user's id, token and expiry as Weibo's sign-in gives them: the authorize page's code, swapped for a token. */
	static String[] weiboAccount() throws Exception {
		// The page from getOauth carries code=...; its first match is exchanged for a token.
		String page = new LoginByWeiboModel().getOauth();
		Matcher m = Pattern.compile("code=(\\w+)").matcher(page);
		assertTrue(page, m.find());
		JsonObject t = answer(cb -> WeiboLib.defaultWeibo().fetchAccessToken(m.group(1), "YOUR_WEIBO_CLIENT_ID", "secret",
				TBHttpUrl.WEIBO_REDIRECT_URI, cb));
		// The returned array holds uid, access_token and expires_in in that order, which is the
		// order the actions' run arguments use.
		return new String[] { t.get("uid").getAsString(), t.get("access_token").getAsString(), t.get("expires_in").getAsString() };
	}
}
