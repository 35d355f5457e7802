package me.branelia.weiboapi;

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

@RunWith(TBRunner.class)
public class WeiboTest {
	Activity screen;

	@Before
	public void setUp() {
		Screens.fresh();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void weiboLoginSignsInItsUserMadeOnFirstUseAndOpensTheHome() throws Exception {
		String[] weibo = weiboAccount();
		new WeiboLoginAction(screen).run((Object[]) weibo);
		Intent[] next = new Intent[1];
		assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null, 10000));
		assertEquals(TBEvenCateActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("weibo_" + weibo[0], UserInfo.user_nickname);
		String id = UserInfo.user__id;
		Screens.open(next[0]);
		assertEquals(id, TBSqlite.getInstance().getUser().get_id());
		assertEquals(UserInfo.user_session_id, TBSqlite.getInstance().getUser().getSession_id());

		new WeiboLoginAction(screen).run((Object[]) weibo);
		assertTrue(Screens.waitFor(() -> Screens.nextIntent() != null, 10000));
		assertEquals(id, UserInfo.user__id);
	}

	@Test
	public void weiboLoginWithAnotherUsersTokenIsRefused() throws Exception {
		String[] weibo = weiboAccount(), other = weiboAccount();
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
	public void weiboLibReachesWeiboAndAnswersOnTheMainThread() throws Exception {
		String[] weibo = weiboAccount();
		WeiboLib lib = WeiboLib.defaultWeibo();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("access_token", weibo[1]);
		assertEquals("weibo_" + weibo[0], answer(cb -> lib.get("/2/users/show.json", params, cb)).get("screen_name").getAsString());

		params.put("status", "hello weibo");
		assertEquals("hello weibo", answer(cb -> lib.post("/2/statuses/update.json", params, cb)).get("text").getAsString());

		File pic = OldHomeTest.picture();
		Hashtable<String, String> files = new Hashtable<String, String>();
		files.put("pic", pic.getPath());
		JsonObject st = answer(cb -> lib.post("/2/statuses/upload.json", params, files, cb));
		String key = st.get("original_pic").getAsString().replace("http://images.example/", "");
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(pic.toPath()), Backend.file(key)));
		assertEquals(3, Backend.weiboStatuses().size());

		params.put("access_token", "2.00wrong");
		assertEquals("weibo response status code = 401", failure(cb -> lib.post("/2/statuses/update.json", params, cb)));
	}

	@Test
	public void aCodeGivesOneToken() throws Exception {
		Matcher m = Pattern.compile("code=(\\w+)").matcher(new LoginByWeiboModel().getOauth());
		assertTrue(m.find());
		WeiboLib lib = WeiboLib.defaultWeibo();
		assertTrue(answer(cb -> lib.fetchAccessToken(m.group(1), "key", "secret", TBHttpUrl.WEIBO_REDIRECT_URI, cb)).has("access_token"));
		assertEquals("weibo response status code = 400",
				failure(cb -> lib.fetchAccessToken(m.group(1), "key", "secret", TBHttpUrl.WEIBO_REDIRECT_URI, cb)));
	}

	interface Call {
		void with(WeiboLib.WeiboCallback cb) throws Exception;
	}

	/** The callback's result: the JSON answer or the failure's message, failing when it comes off the main thread. */
	static Object result(Call call) throws Exception {
		Object[] got = new Object[1];
		call.with(new WeiboLib.WeiboCallback() {
			public void onSuccess(JsonObject o) {
				got[0] = Looper.myLooper() == Looper.getMainLooper() ? o : "off the main thread";
			}

			public void onFailure(Exception e) {
				got[0] = Looper.myLooper() == Looper.getMainLooper() ? e.getMessage() : "off the main thread";
			}
		});
		assertTrue(Screens.waitFor(() -> got[0] != null, 10000));
		return got[0];
	}

	static JsonObject answer(Call call) throws Exception {
		Object o = result(call);
		assertTrue(String.valueOf(o), o instanceof JsonObject);
		return (JsonObject) o;
	}

	static String failure(Call call) throws Exception {
		Object o = result(call);
		assertTrue(String.valueOf(o), o instanceof String);
		return (String) o;
	}

	/** A Weibo user's id, token and expiry as Weibo's sign-in gives them: the authorize page's code, swapped for a token. */
	static String[] weiboAccount() throws Exception {
		String page = new LoginByWeiboModel().getOauth();
		Matcher m = Pattern.compile("code=(\\w+)").matcher(page);
		assertTrue(page, m.find());
		JsonObject t = answer(cb -> WeiboLib.defaultWeibo().fetchAccessToken(m.group(1), "YOUR_WEIBO_CLIENT_ID", "secret",
				TBHttpUrl.WEIBO_REDIRECT_URI, cb));
		return new String[] { t.get("uid").getAsString(), t.get("access_token").getAsString(), t.get("expires_in").getAsString() };
	}
}
