/*
 * Tests the account screens: the logged-out start screen, login, register with its field checks
 * and protocol page, profile setup, session expiry, and refresh of a stored user. Accounts are
 * created directly through RegisterModel or through the register screen. Results are read from the
 * backend's user record, the stored login in TBSqlite, preferences and toasts. open waits for the
 * next started screen, checks its class and launches it, which chains the flows.
 */
package me.branelia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import cn.jpush.android.api.JPushInterface;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.activity.TBSysListActivity;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.main.login.action.ActionKey;
import me.branelia.main.login.action.TBUserAction;
import me.branelia.main.login.activity.TBLaunchActivity;
import me.branelia.main.login.activity.TBLoginActivity;
import me.branelia.main.login.activity.TBMainActivity;
import me.branelia.main.register.activity.TBProtocalActivity;
import me.branelia.main.register.activity.TBRegisterActivity;
import me.branelia.main.register.activity.TBSetUserActivity;
import me.branelia.main.register.model.RegisterModel;
import me.branelia.setting.activity.TBSettingActivity;
import me.branelia.util.TBMD5;

/** Logged-out screen, login, register, protocol page, profile setup, session expiry, user refresh. */
@RunWith(TBRunner.class)
public class AccountTest {
	@Before
	public void setUp() {
		Screens.fresh();
	}

	@Test
	public void loggedOutStartLeadsToLoginAndRegister() {
		Robolectric.buildActivity(TBLaunchActivity.class).setup();
		// There is no stored login. Idling the main looper 3 s lets the launch screen's delayed
		// work run, after which it must start TBMainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity main = open(TBMainActivity.class);
		main.findViewById(R.id.main_login_btn).performClick();
		assertEquals(TBLoginActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
		main.findViewById(R.id.main_register_btn).performClick();
		assertEquals(TBRegisterActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
	}

	@Test
	public void loginStoresUserAndOpensFeed() throws Exception {
		String id = new RegisterModel().registerUser("alice", "secret").get_id();
		Activity login = loginScreen();
		type(login, R.id.login_account_name, "alice");
		type(login, R.id.login_pas, "secret");
		login.findViewById(R.id.login_btn).performClick();
		open(TBEvenNewActivity.class);
		assertEquals(id, TBSqlite.getInstance().getUser().get_id());
		// After login the JPush alias is the user id, and the push_praise preference is on.
		assertEquals(id, JPushInterface.getAlias(login));
		assertTrue(login.getSharedPreferences("user_info.xml", 0).getBoolean("push_praise", false));
		// The plain password must not appear among the stored preferences.
		assertFalse(login.getSharedPreferences("user_info.xml", 0).getAll().containsValue("secret"));
		// The backend keeps the MD5 of the upper-cased account, a '|' and the password. For this
		// account and password that is md5("ALICE|secret").
		assertTrue(Backend.user("alice").contains("\"password\":\"" + TBMD5.md5("ALICE|secret") + "\""));
	}

	@Test
	public void loginRejectsEmptyFieldsAndWrongPassword() throws Exception {
		new RegisterModel().registerUser("alice", "secret");
		Activity login = loginScreen();
		// The checks run in order: an empty account shows login_ts_account, and an empty password
		// shows login_ts_ps. Both are local toasts shown without waiting.
		type(login, R.id.login_account_name, "");
		type(login, R.id.login_pas, "secret");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.login_ts_account), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_account_name, "alice");
		type(login, R.id.login_pas, "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.login_ts_ps), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_pas, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		// A wrong password gets the server's toast. No screen is started and no login is stored.
		assertTrue(Screens.waitFor(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(Screens.nextIntent());
		assertNull(TBSqlite.getInstance().getUser());
	}

	@Test
	public void registerStoresUserAndOpensProfileSetup() {
		Activity reg = registerScreen();
		fillRegister(reg, "bob", "pw1", "pw1", true);
		Activity set = open(TBSetUserActivity.class);
		assertNotNull(Backend.user("bob"));
		// The new user is stored as logged in, and the setup screen prefills the nickname with the
		// account name.
		assertEquals("bob", TBSqlite.getInstance().getUser().getNickname());
		assertEquals("bob", ((EditText) set.findViewById(R.id.set_nickname)).getText().toString());
	}

	@Test
	public void registerChecksEachFieldAndTakenAccount() throws Exception {
		new RegisterModel().registerUser("bob", "x");
		Activity reg = registerScreen();
		// Each case holds account, password, repeated password, ticked flag ("1" or "0") and the
		// name of the expected toast string. The cases run through the checks from empty account
		// to unticked protocol.
		String[][] cases = { { "", "a", "a", "1", "login_ts_account" }, { "carl", "", "a", "1", "login_ts_ps" },
				{ "carl", "a", "", "1", "register_pas_sign" }, { "carl", "a", "b", "1", "register_pas_error" },
				{ "carl", "a", "a", "0", "register_read_protocol" } };
		for (String[] c : cases) {
			fillRegister(reg, c[0], c[1], c[2], c[3].equals("1"));
			// The expected message is looked up by resource name, so each case names its string.
			int res = reg.getResources().getIdentifier(c[4], "string", reg.getPackageName());
			assertEquals(reg.getString(res), ShadowToast.getTextOfLatestToast());
		}
		// A taken account is refused by the server, no screen opens, and none of the rejected
		// cases created an account.
		fillRegister(reg, "bob", "a", "a", true);
		assertTrue(Screens.waitFor(() -> "This account is already registered".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(Screens.nextIntent());
		assertNull(Backend.user("carl"));
	}

	@Test
	public void protocolLinkOpensTheAgreementPage() throws Exception {
		registerScreen().findViewById(R.id.register_protocol).performClick();
		Activity page = open(TBProtocalActivity.class);
		assertEquals(page.getString(R.string.protocal), ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals(TBHttpUrl.PROTOCOL, shadowOf((WebView) page.findViewById(R.id.protocal_web)).getLastLoadedUrl());
		HttpURLConnection c = (HttpURLConnection) new URL(TBHttpUrl.PROTOCOL).openConnection();
		// The agreement URL must answer HTTP 200, not just be loaded into the WebView.
		assertEquals(200, c.getResponseCode());
	}
	@Test
	public void profileSetupUploadsPickedAvatarThenOpensFeed() throws Exception {
		fillRegister(registerScreen(), "dora", "pw", "pw", true);
		Activity set = open(TBSetUserActivity.class);
		set.findViewById(R.id.set_person_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image_photo).performClick();
		Intent pick = Screens.nextIntent();
		File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		// Writes a black 200x200 PNG into the cache folder as the picked picture.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", img);
		shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		ImageView avatar = (ImageView) set.findViewById(R.id.set_avatar);
		Drawable before = avatar.getDrawable();
		// The avatar view's drawable changes once the picked picture has been loaded into it.
		assertTrue(Screens.waitFor(() -> avatar.getDrawable() != before, 15000));
		type(set, R.id.set_nickname, "Dora");
		set.findViewById(R.id.set_ok).performClick();
		open(TBEvenNewActivity.class);
		String user = Backend.user("dora");
		assertTrue(user, user.contains("\"nickname\":\"Dora\""));
		// Extracts the stored file key from the avatar URL, so the test can check the uploaded
		// file and the stored login's URL.
		String key = user.replaceAll(".*\"large_avatar\":\"http://avatars.example/([^\"]+)\".*", "$1");
		assertNotNull(user, Backend.file(key));
		UserInfo stored = TBSqlite.getInstance().getUser();
		assertEquals("Dora", stored.getNickname());
		assertEquals("http://avatars.example/" + key, stored.getOthers().getLarge_avatar());
	}

	@Test
	public void profileFromSettingsSendsOnlyTheNicknameAndCloses() throws Exception {
		// The registered user is stored as logged in, so the settings screen's person entry opens
		// the setup screen.
		TBSqlite.getInstance().insert(new RegisterModel().registerUser("erin", "pw"));
		Robolectric.buildActivity(TBSettingActivity.class).setup().get().findViewById(R.id.set_person_layout).performClick();
		Activity set = open(TBSetUserActivity.class);
		type(set, R.id.set_nickname, "Erin");
		set.findViewById(R.id.set_ok).performClick();
		assertTrue(Screens.waitFor(set::isFinishing, 10000));
		assertTrue(Backend.user("erin").contains("\"nickname\":\"Erin\""));
		// Only the nickname is sent from this screen, so the text "imageView" must not reach the
		// server record.
		assertFalse(Backend.user("erin").contains("imageView"));
		assertEquals("Erin", TBSqlite.getInstance().getUser().getNickname());
	}

	@Test
	public void expiredSessionLogsOutToMainScreen() throws Exception {
		TBSqlite.getInstance().insert(new RegisterModel().registerUser("finn", "pw"));
		// The alias is set first so the test can see that logout clears it.
		JPushInterface.setAliasAndTags(RuntimeEnvironment.getApplication(), TBSqlite.getInstance().getUserId(), null);
		boolean[] ran = new boolean[1];
		// The probe action lets the test check that, after logout, running a registered action no
		// longer reaches it.
		TBActionManager.getInstance().add("probe", new TBAction(null) {
			public void run(Object... obj) {
				ran[0] = true;
			}
		});
		// Backend.reset drops the server's accounts. The stored session then fails on the next
		// request, as an expired one would.
		Backend.reset();
		Activity list = Robolectric.buildActivity(TBSysListActivity.class).setup().get();
		open(TBMainActivity.class);
		assertTrue(list.isFinishing());
		assertNull(TBSqlite.getInstance().getUser());
		assertNull(JPushInterface.getAlias(RuntimeEnvironment.getApplication()));
		TBActionManager.getInstance().run("probe");
		assertFalse(ran[0]);
	}

	@Test
	public void refreshOfStoredUserOpensFeedOrLogsOut() throws Exception {
		UserInfo u = new RegisterModel().registerUser("gina", "pw");
		// The stored nickname "old" differs from the server's "gina", so a refresh must overwrite
		// it with the server copy.
		u.setNickname("old");
		TBSqlite.getInstance().insert(u);
		refresh();
		open(TBEvenNewActivity.class);
		assertEquals("gina", stored("nickname"));
		assertEquals("gina", TBSqlite.getInstance().getUser().getNickname());

		// After the reset the same refresh logs out, opens the main screen and finishes the host.
		Backend.reset();
		Activity host = refresh();
		open(TBMainActivity.class);
		assertNull(TBSqlite.getInstance().getUser());
		assertTrue(host.isFinishing());
	}

	private static Activity refresh() {
		// TBUserAction is bound to a throwaway host activity, registered under LOGINUSER and run
		// at once.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TBActionManager.getInstance().add(ActionKey.LOGINUSER, new TBUserAction(host));
		TBActionManager.getInstance().run(ActionKey.LOGINUSER);
		return host;
	}

	/** A column of the stored login row in Branelia.db. */
	private static String stored(String column) {
		// Reads the column directly from the tbuser row with islogin=1, bypassing getUser. It
		// returns null when no row matches, and try-with-resources closes the cursor.
		try (Cursor c = TBSqlite.getInstance().getReadableDatabase().query("tbuser", new String[] { column }, "islogin=1", null, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static Activity loginScreen() {
		TBMainActivity main = Robolectric.buildActivity(TBMainActivity.class).setup().get();
		main.findViewById(R.id.main_login_btn).performClick();
		return Screens.open(Screens.nextIntent());
	}

	private static Activity registerScreen() {
		TBMainActivity main = Robolectric.buildActivity(TBMainActivity.class).setup().get();
		main.findViewById(R.id.main_register_btn).performClick();
		return Screens.open(Screens.nextIntent());
	}

	private static void fillRegister(Activity reg, String account, String pw, String pw2, boolean tick) {
		type(reg, R.id.register_account_name, account);
		type(reg, R.id.register_pas, pw);
		type(reg, R.id.register_pas_two, pw2);
		((CheckBox) reg.findViewById(R.id.register_checkbox)).setChecked(tick);
		reg.findViewById(R.id.register_down).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for the app to start the next screen, checks that it is the expected one and opens it. */
	private static Activity open(Class<? extends Activity> expected) {
		Intent[] next = new Intent[1];
		// Fails with "no screen started" if nothing is started within 15 s, and checks the class
		// before launching the screen.
		assertTrue("no screen started", Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null, 15000));
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Screens.open(next[0]);
	}
}
