/*
 * Drives a signed-in user's settings screens under Robolectric and asserts both what the screen
 * shows (toasts, checkboxes, finishing screens) and what the Backend and the local SQLite store
 * hold afterwards. Each test begins with Screens.fresh() and reaches its screen through center(),
 * which registers, logs in and opens my center. Started screens are followed with next(), which
 * waits for the next started intent and checks its target, and then Screens.open. The helpers
 * text, fillPas and fillBind type into fields and press the submit button. server reads one value
 * from the Backend's JSON copy of the user by a dotted path.
 */
package me.branelia.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import cn.jpush.android.api.JPushInterface;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.activity.TBCenterMeActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.main.login.activity.TBLaunchActivity;
import me.branelia.main.login.activity.TBLoginActivity;
import me.branelia.main.login.activity.TBMainActivity;
import me.branelia.main.login.model.LoginModel;
import me.branelia.main.register.activity.TBSetUserActivity;
import me.branelia.main.register.model.RegisterModel;
import me.branelia.setting.activity.TBAboutBraneliaActivity;
import me.branelia.setting.activity.TBBindAccountActivity;
import me.branelia.setting.activity.TBPersonActivity;
import me.branelia.setting.activity.TBPushManagerActivity;
import me.branelia.setting.activity.TBSettingActivity;
import me.branelia.setting.activity.TBUpdatePasActivity;
import me.branelia.setting.model.UpdateModel;

/** Settings, logout, password, push options, bound account and profile editing of a signed-in user. */
@RunWith(TBRunner.class)
public class SettingsTest {
	@Before
	public void setUp() {
		Screens.fresh();
	}

	/**
	 * Walks the settings screen through four actions: the update check, clearing the image cache,
	 * opening the profile screen and opening the about screen.
	 */
	@Test
	public void settingsScreenChecksUpdateClearsCacheOpensProfileAndAbout() throws Exception {
		// Publishes version 2 to the Backend before the settings screen opens; the test then
		// expects the update label to change to its update prompt.
		Backend.publishVersion(2, "2.0");
		Activity center = center("me");
		// Writes one byte into the disk file that the image cache uses for this URL, so clearing
		// the cache has a real file to delete.
		File cached = TBApplicationContext.getInstance().getFileFether().getImageCache().getDiskFile("http://images.example/x");
		Files.write(cached.toPath(), new byte[] { 1 });
		center.findViewById(R.id.center_setting).performClick();
		Activity set = Screens.open(next(TBSettingActivity.class));
		TextView update = set.findViewById(R.id.set_update_text);
		assertTrue(Screens.waitFor(() -> "点击更新新版本".equals(update.getText().toString()), 10000));

		set.findViewById(R.id.set_clear_cache_layout).performClick();
		// Confirms the clear-cache dialog through its positive button; the success toast and the
		// deleted file are checked afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> set.getString(R.string.set_clear_cache_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(cached.exists());

		set.findViewById(R.id.set_person_layout).performClick();
		Activity profile = Screens.open(next(TBSetUserActivity.class));
		// Pressing back on the profile screen only finishes it, and no further screen may be
		// started.
		profile.findViewById(R.id.back).performClick();
		assertTrue(profile.isFinishing());
		assertNull(Screens.nextIntent());

		set.findViewById(R.id.set_about_layout).performClick();
		Activity about = Screens.open(next(TBAboutBraneliaActivity.class));
		assertEquals(set.getString(R.string.about_branelia), ((TextView) about.findViewById(R.id.title)).getText().toString());
		// The about screen's WebView must have loaded TBHttpUrl.ABOUTTUIBO, read through the
		// shadow's last loaded URL.
		assertEquals(TBHttpUrl.ABOUTTUIBO, shadowOf((WebView) about.findViewById(R.id.protocal_web)).getLastLoadedUrl());
	}

	@Test
	public void settingsPushBoxesStartFromPrefsAndAreSentWhenClosed() throws Exception {
		Activity center = center("me");
		// The settings boxes are read from the user_info.xml preferences, so push_reply is set to
		// false here before the settings screen opens.
		SharedPreferences prefs = center.getSharedPreferences("user_info.xml", 0);
		prefs.edit().putBoolean("push_reply", false).commit();
		center.findViewById(R.id.center_setting).performClick();
		// Built with its own ActivityController instead of Screens.open, so the test can run
		// pause, stop and destroy itself later.
		ActivityController<TBSettingActivity> c = Robolectric.buildActivity(TBSettingActivity.class, next(TBSettingActivity.class)).setup();
		CheckBox push = c.get().findViewById(R.id.set_push_praise_box);
		assertTrue(push.isChecked());
		assertFalse(((CheckBox) c.get().findViewById(R.id.set_reply_box)).isChecked());
		// Clicking the praise box writes push_praise=false to the preferences at once, before the
		// screen is left.
		push.performClick();
		assertFalse(prefs.getBoolean("push_praise", true));
		c.get().findViewById(R.id.back).performClick();
		assertTrue(c.get().isFinishing());
		// Pressing back only finishes the screen; at this point the server still holds true.
		assertEquals("true", server("me", "options.push_for_push"));
		// The server only changes once the screen is destroyed: push_for_push follows the praise
		// box and push_for_reply follows the reply box, and both are now false.
		c.pause().stop().destroy();
		assertTrue(Screens.waitFor(() -> "false".equals(server("me", "options.push_for_push")), 10000));
		assertEquals("false", server("me", "options.push_for_reply"));
	}

	@Test
	public void logoutClearsTheLoginAndTheNextStartIsLoggedOut() throws Exception {
		Activity center = center("me");
		assertNotNull(JPushInterface.getAlias(center));
		// A one-element array lets the anonymous action set a flag that the test reads afterwards.
		boolean[] ran = new boolean[1];
		// Registers a probe action under the name probe; after logout, running that name must no
		// longer call it.
		TBActionManager.getInstance().add("probe", new TBAction(center) {
			public void run(Object... obj) {
				ran[0] = true;
			}
		});
		center.findViewById(R.id.center_setting).performClick();
		Activity set = Screens.open(next(TBSettingActivity.class));
		set.findViewById(R.id.set_exit_btn).performClick();
		assertEquals(set.getString(R.string.sure_logout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logout must start the main screen and finish both settings and center, and it must clear
		// the stored user and the push alias.
		Screens.open(next(TBMainActivity.class));
		assertTrue(set.isFinishing() && center.isFinishing());
		assertNull(TBSqlite.getInstance().getUser());
		assertNull(JPushInterface.getAlias(set));
		TBActionManager.getInstance().run("probe");
		assertFalse(ran[0]);

		// After about three seconds of main-looper time, a fresh launch must again lead to the
		// main screen, which is the logged-out start.
		Robolectric.buildActivity(TBLaunchActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		next(TBMainActivity.class);
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
		Activity pas = start(center("me"), TBUpdatePasActivity.class);
		fillPas(pas, "123456", "abc", "abc");
		assertTrue(Screens.waitFor(() -> pas.getString(R.string.pas_update_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(pas.isFinishing());
		// Checked against the server: the new password logs in, while the old one throws
		// TBException with code 1002.
		assertNotNull(new LoginModel().getUserInfo("me", "abc"));
		try {
			new LoginModel().getUserInfo("me", "123456");
			fail();
		} catch (TBException e) {
			assertEquals(1002, e.getCode());
		}
	}

	@Test
	public void passwordChecksShowTheirMessageAndChangeNothing() throws Exception {
		Activity pas = start(center("me"), TBUpdatePasActivity.class);
		String before = server("me", "password");
		// Rows hold old, new and repeated password and are paired by index with message[]; for
		// example, the last row repeats abd for abc and expects register_pas_error.
		String[][] input = { { "wrong", "abc", "abc" }, { "123456", "", "" }, { "123456", "abc", "" }, { "123456", "abc", "abd" } };
		int[] message = { R.string.pas_error, R.string.login_ts_ps, R.string.register_pas_sign, R.string.register_pas_error };
		for (int i = 0; i < input.length; i++) {
			fillPas(pas, input[i][0], input[i][1], input[i][2]);
			assertEquals(pas.getString(message[i]), ShadowToast.getTextOfLatestToast());
		}
		// None of the four rejected inputs may close the screen.
		assertFalse(pas.isFinishing());
		try {
			// Also calls the model directly with a wrong old password, which must throw this exact
			// message.
			new UpdateModel().updatePas("wrong", "abc");
			fail();
		} catch (TBException e) {
			assertEquals("The old password is wrong", e.getMsg());
		}
		// The server's password value is unchanged after every rejected attempt.
		assertEquals(before, server("me", "password"));
	}

	@Test
	public void pushOptionsAreSentOnBackAndShownAgain() throws Exception {
		Activity center = center("me");
		Activity push = start(center, TBPushManagerActivity.class);
		CheckBox follow = push.findViewById(R.id.set_follow_box), system = push.findViewById(R.id.set_system_box);
		// Both boxes start checked for a user whose options were never changed.
		assertTrue(follow.isChecked() && system.isChecked());
		follow.performClick();
		system.performClick();
		push.findViewById(R.id.back).performClick();
		assertTrue(push.isFinishing());
		// Waits until the reloaded UserInfo shows follow_for_push as 1 before reading the server.
		assertTrue(Screens.waitFor(() -> UserInfo.user_others.getFollow_for_push() == 1, 10000));
		// The server stores an unchecked box as 1 and a checked one as 0: follow and system were
		// cleared, while push and reply were left ticked.
		assertEquals("1", server("me", "others.follow_for_push"));
		assertEquals("1", server("me", "others.system_for_push"));
		assertEquals("0", server("me", "others.push_for_push"));
		assertEquals("0", server("me", "others.reply_for_push"));

		// Reopening the screen turns the stored 1s and 0s back into box states.
		Activity again = start(center, TBPushManagerActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.set_follow_box)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.set_push_box)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.set_reply_box)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.set_system_box)).isChecked());
		again.findViewById(R.id.set_reply_box).performClick();
		// The system back key sends the options just as the back button did, so the reply value
		// flips to 1.
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertTrue(Screens.waitFor(() -> "1".equals(server("me", "others.reply_for_push")), 10000));
	}

	@Test
	public void bindAccountRefusesATakenOneThenLogsInWithTheBoundOne() throws Exception {
		// Registers taken beforehand so that binding to that account must be refused.
		new RegisterModel().registerUser("taken", "x");
		Activity bind = start(center("me"), TBBindAccountActivity.class);
		// An empty account is rejected with the login_ts_account toast.
		fillBind(bind, "", "pw2");
		assertEquals(bind.getString(R.string.login_ts_account), ShadowToast.getTextOfLatestToast());
		fillBind(bind, "taken", "pw2");
		assertTrue(Screens.waitFor(() -> "This account is already registered".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(bind.isFinishing());
		fillBind(bind, "me2", "pw2");
		assertTrue(Screens.waitFor(() -> bind.getString(R.string.account_bind_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(bind.isFinishing());
		// The bound account logs in as the same user id that is stored locally.
		assertEquals(TBSqlite.getInstance().getUserId(), new LoginModel().getUserInfo("me2", "pw2").get_id());
	}

	@Test
	public void editProfileKeepsNicknameSexSignatureAndAvatarOnServerAndStoredLogin() throws Exception {
		Activity person = start(center("me"), TBPersonActivity.class);
		assertEquals("me", text(person, R.id.set_nickname, null));
		// Picks an avatar through the dialog's photo option, then captures the intent started for
		// a result so it can be answered.
		person.findViewById(R.id.set_person_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image_photo).performClick();
		Intent pick = shadowOf(person).getNextStartedActivityForResult().intent;
		// Writes a real 200x200 PNG, so the screen has a decodable picture.
		File img = new File(person.getCacheDir(), "pick.png");
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(img)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Answers the pick with the PNG's file URI.
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		assertTrue(Screens.waitFor(() -> server("me", "others.large_avatar") != null, 15000));
		String url = server("me", "others.large_avatar");
		// The server's avatar is the large avatar URL with TBHttpUrl.AVATAR_FORMAT appended, and
		// the Backend holds the upload under that URL minus TBHttpUrl.QINIU_URL.
		assertEquals(url + TBHttpUrl.AVATAR_FORMAT, server("me", "avatar"));
		assertNotNull(Backend.file(url.substring(TBHttpUrl.QINIU_URL.length())));

		// An empty nickname is refused with the register_input_name toast.
		text(person, R.id.set_nickname, "");
		person.findViewById(R.id.set_ok).performClick();
		assertEquals(person.getString(R.string.register_input_name), ShadowToast.getTextOfLatestToast());
		text(person, R.id.set_nickname, "Mei");
		// After "hello\n\n" is typed, the signature field shows only hello, so its trailing line
		// breaks are dropped as they are entered.
		assertEquals("hello", text(person, R.id.set_sign, "hello\n\n"));
		person.findViewById(R.id.set_sex).performClick();
		// Choosing woman in the sex dialog is expected to reach the server as gender f.
		ShadowDialog.getLatestDialog().findViewById(R.id.sex_woman_btn).performClick();
		person.findViewById(R.id.set_ok).performClick();
		assertTrue(Screens.waitFor(person::isFinishing, 10000));
		assertEquals("Mei", server("me", "nickname"));
		assertEquals("f", server("me", "others.gender"));
		assertEquals("hello", server("me", "user_description"));
		// The locally stored logged-in row (islogin=1) must also carry the new nickname and both
		// avatar URLs.
		try (Cursor c = TBSqlite.getInstance().getReadableDatabase().rawQuery("select nickname, avatar, large_avatar from tbuser where islogin=1", null)) {
			assertTrue(c.moveToNext());
			assertEquals("Mei", c.getString(0));
			assertEquals(url + TBHttpUrl.AVATAR_FORMAT, c.getString(1));
			assertEquals(url, c.getString(2));
		}
	}

	@Test
	public void avatarPickThatIsNoPictureIsRefused() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from a file that is no picture
		Activity person = start(center("me"), TBPersonActivity.class);
		person.findViewById(R.id.set_person_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image_photo).performClick();
		Intent pick = shadowOf(person).getNextStartedActivityForResult().intent;
		File notes = new File(person.getCacheDir(), "notes.txt");
		Files.write(notes.toPath(), "not a picture".getBytes());
		// Three bad picks in turn: a text file, a file that does not exist, and a result with no
		// data URI; each must toast image_error.
		for (File f : new File[] { notes, new File(person.getCacheDir(), "gone.jpg"), null }) {
			// Resetting the toasts first makes each wait see this pick's toast and not the one
			// left by the previous pick.
			ShadowToast.reset();
			shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(f == null ? null : Uri.fromFile(f)));
			assertTrue(Screens.waitFor(() -> person.getString(R.string.image_error).equals(ShadowToast.getTextOfLatestToast()), 5000));
		}
		// Idles one second so that any late upload could land before the test checks that no large
		// avatar reached the server.
		Screens.waitFor(() -> false, 1000);
		assertNull(server("me", "others.large_avatar"));
	}

	/** Registers ACCOUNT (password 123456), logs in on the login screen and opens my center, which loads the user. */
	private static Activity center(String account) throws Exception {
		new RegisterModel().registerUser(account, "123456");
		TBMainActivity main = Robolectric.buildActivity(TBMainActivity.class).setup().get();
		main.findViewById(R.id.main_login_btn).performClick();
		Activity login = Screens.open(next(TBLoginActivity.class));
		text(login, R.id.login_account_name, account);
		text(login, R.id.login_pas, "123456");
		login.findViewById(R.id.login_btn).performClick();
		// Logging in first starts the event home screen; the center is then opened on its own from
		// the login activity.
		next(TBEvenNewActivity.class);
		TBCenterMeActivity.interActivity(login);
		Activity center = Screens.open(next(TBCenterMeActivity.class));
		assertTrue(Screens.waitFor(() -> UserInfo.user_password != null, 10000));
		return center;
	}

	/** Starts a screen the way its interActivity(Activity) does and opens it. */
	private static Activity start(Activity from, Class<? extends Activity> screen) throws Exception {
		// Calls the static interActivity(Activity) by reflection, so every screen passed in must
		// declare it, or getMethod throws NoSuchMethodException.
		screen.getMethod("interActivity", Activity.class).invoke(null, from);
		return Screens.open(next(screen));
	}

	private static void fillPas(Activity pas, String old, String pw, String pw2) {
		text(pas, R.id.old_pas, old);
		text(pas, R.id.new_pas, pw);
		text(pas, R.id.new_pas_two, pw2);
		pas.findViewById(R.id.down).performClick();
	}

	private static void fillBind(Activity bind, String account, String pw) {
		text(bind, R.id.account, account);
		text(bind, R.id.pas, pw);
		bind.findViewById(R.id.down).performClick();
	}

	/** Types the text into the EditText (null: only reads it); returns what it shows. */
	private static String text(Activity a, int id, String text) {
		EditText e = a.findViewById(id);
		if (text != null) {
			e.setText(text);
		}
		return e.getText().toString();
	}

	/** A value of the user as the server keeps it, by dotted path; null when it has none. */
	private static String server(String account, String path) {
		JsonElement e = JsonParser.parseString(Backend.user(account));
		// Walks one key at a time; for example, others.gender reads gender inside the others
		// object, and once a key is missing the rest of the walk stays null.
		for (String k : path.split("\\.")) {
			e = e == null ? null : e.getAsJsonObject().get(k);
		}
		return e == null ? null : e.getAsString();
	}

	/**
	 * Waits up to 15 seconds for the next started intent, asserts its component is the expected
	 * class and returns it; the array lets the lambda hand the intent out.
	 */
	private static Intent next(Class<?> expected) {
		Intent[] next = new Intent[1];
		assertTrue("no screen started", Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null, 15000));
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}
}
