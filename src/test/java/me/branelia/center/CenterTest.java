/*
 * Tests the signed-in user's center, another user's center and the big-image screen against the
 * backend. Data is built by signing in as several accounts and posting, following and pushing
 * through the app's own models and HTTP client. as() then switches back to the user under test.
 * Screens are reached as in the app: from the feed to my center, from the fans list to another
 * center. Each started intent is built into an activity by hand. Checks read Screens.describe's
 * bracketed texts, drawable resource ids, toasts and the backend's JSON for an account.
 */
package me.branelia.center;

import static org.junit.Assert.assertArrayEquals;
import static me.branelia.Screens.as;
import static me.branelia.Screens.post;
import static me.branelia.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import me.branelia.AppStart;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.center.activity.TBCenterMeActivity;
import me.branelia.center.activity.TBCenterOtherActivity;
import me.branelia.center.activity.TBImageActivity;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.center.model.FollowModel;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.setting.activity.TBSettingActivity;
import me.branelia.setting.model.UpdateModel;

/** My center, following and fans, the background, another user's center and the big image. */
@RunWith(TBRunner.class)
public class CenterTest {
	@Before
	public void setUp() {
		Screens.fresh();
		AppStart.device(39.91, 116.40);
	}

	@Test
	public void myCenterShowsCardListsWallRefreshAndSettings() throws Exception {
		UserInfo bob = signIn("bob");
		// post returns an id, which fills the TUI URL below.
		String bobTopic = post("bob sun", "北京");
		signIn("amy");
		post("amy rain", "北京");
		// Signed in as amy, so amy follows bob, which gives "Following 1" on her card.
		new FollowModel().follow(bob.get_id());
		// A post to the TUI URL of bob's topic makes it amy's one pushed topic, shown on the card
		// and in the push tab.
		TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI, bobTopic));
		Activity me = openMyCenter();
		assertTrue(shows(me, "[Posts 1]") && shows(me, "[amy rain]"));
		String card = Screens.describe(me);
		// describe puts each shown text in brackets. The posts tab must list amy's own topic and
		// none of bob's.
		assertTrue(card, card.contains("[amy]") && card.contains("[Pushed 1]") && card.contains("[Following 1]")
				&& card.contains("[Fans 0]") && card.contains("[amy rain]") && !card.contains("bob sun"));
		click(in(me, "amy rain", R.id.even_avatar));
		// Tapping her own avatar in her own topic starts her own center again.
		assertEquals(TBCenterMeActivity.class.getName(), started().getComponent().getClassName());
		click(me, R.id.center_tui);
		assertTrue(shows(me, "[bob sun]"));
		click(me, R.id.center_wall);
		// The wall shows the followed user's topic in place of amy's own.
		assertTrue(shows(me, "[bob sun]"));
		assertFalse(Screens.describe(me).contains("amy rain"));
		click(me, R.id.center_bo);
		post("amy snow", "北京");
		// A topic posted after the list has loaded shows only after a pull to refresh, which also
		// raises the post count to 2.
		pull(me.findViewById(R.id.center_list));
		assertTrue(shows(me, "[amy snow]") && shows(me, "[Posts 2]"));
		// Refreshing replaces the list rather than appending to it, so the older topic is listed
		// once.
		assertEquals(1, count(Screens.describe(me), "amy rain"));
		click(me, R.id.center_setting);
		assertEquals(TBSettingActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void publishedListPagesUntilItsLastPage() throws Exception {
		signIn("amy");
		// 21 posts, one more than the first page of 20.
		for (int i = 0; i < 21; i++)
			post("p" + i + "p", "北京");
		Activity me = openMyCenter();
		assertTrue(Screens.waitFor(() -> topics(me) == 20, 10000));
		// The footer, found by its ready hint text, loads the next page when clicked.
		View footer = text(me.findViewById(R.id.center_list), me.getString(R.string.tblistview_footer_hint_normal));
		click(footer);
		assertTrue(Screens.waitFor(() -> topics(me) == 21, 10000));
		click(footer);
		// A click past the last page must add nothing; the one-second wait gives any load time to
		// arrive.
		Screens.waitFor(() -> false, 1000);
		assertEquals(21, topics(me));
	}

	@Test
	public void followingAndFansRowsFollowUnfollowAndAgreeWithTheirCenter() throws Exception {
		UserInfo amy = signIn("amy");
		signIn("bob");
		new FollowModel().follow(amy.get_id());
		as(amy);
		ActivityController<TBCenterMeActivity> center = myCenter();
		Activity me = center.get();
		tab(me, R.id.center_follow);
		// amy follows nobody, so her following list has no row.
		assertNull(row(me));
		tab(me, R.id.center_fans);
		assertTrue(Screens.waitFor(() -> row(me) != null, 10000));
		assertEquals("bob", ((TextView) row(me).findViewById(R.id.item_title)).getText().toString());
		// The gray button images mark the follow state: no_attened before amy follows bob back,
		// attened after.
		assertEquals(R.drawable.btn_no_attened_gray, button(me));
		click(row(me).findViewById(R.id.item_button));
		assertTrue(Screens.waitFor(() -> button(me) == R.drawable.btn_attened_gray, 10000));
		assertEquals("Now following bob", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server("amy").getInt("followed"));

		tab(me, R.id.center_follow);
		assertTrue(Screens.waitFor(() -> row(me) != null, 10000));
		assertEquals(R.drawable.btn_attened_gray, button(me));
		click(row(me).findViewById(R.id.item_button));
		// Unfollowing asks first, with a message naming the user.
		confirm("Unfollow bob");
		assertTrue(Screens.waitFor(() -> button(me) == R.drawable.btn_no_attened_gray, 10000));
		assertEquals(0, server("amy").getInt("followed"));
		click(row(me).findViewById(R.id.item_avatar));
		// The row's avatar opens bob's center, which must show the follow image again after the
		// unfollow.
		Activity bob = next(TBCenterOtherActivity.class);
		View follow = bob.findViewById(R.id.center_follow_btn);
		assertEquals(R.drawable.attend_btn, image(follow));
		click(follow);
		assertTrue(Screens.waitFor(() -> image(follow) == R.drawable.attend_no_btn, 10000));
		// Following bob from his center, then stopping and restarting my center, must reload the
		// shown tab so its row reads as followed again.
		center.pause().stop().restart().start().resume();
		// 0 keeps the tab that is already shown.
		tab(me, 0);
		assertTrue(Screens.waitFor(() -> button(me) == R.drawable.btn_attened_gray, 10000));
	}

	@Test
	public void fansPageThatFailsLeavesLoadMoreReady() throws Exception {
		UserInfo amy = signIn("amy");
		for (int i = 0; i < 21; i++) {
			signIn("f" + i);
			// Each new account follows amy, which gives 21 fans, one more than a page, so the fans
			// list has a footer.
			new FollowModel().follow(amy.get_id());
		}
		as(amy);
		Activity me = openMyCenter();
		tab(me, R.id.center_fans);
		ListView list = (ListView) me.findViewById(R.id.center_user_list);
		// The footer is taken from the adapter's last position.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		String ready = me.getString(R.string.tblistview_footer_hint_normal);
		// The test expects the next page request to fail after Backend.reset.
		Backend.reset();
		click(text(footer, ready));
		// While the page is loading, the footer no longer shows the ready text.
		assertNull(text(footer, ready));
		// After the failure the ready text returns, so the next page can be asked for again.
		assertTrue(Screens.waitFor(() -> text(footer, ready) != null, 10000));
	}

	@Test
	public void backgroundIsUploadedAndShownOnTheNextOpen() throws Exception {
		signIn("amy");
		Activity me = openMyCenter();
		click(me, R.id.center_card_bg);
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File img = new File(me.getCacheDir(), "bg.png");
		try (FileOutputStream out = new FileOutputStream(img)) {
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		// Waits until the account's stored data names a background image.
		assertTrue(Screens.waitFor(() -> Backend.user("amy").contains("background_image"), 15000));
		String bg = server("amy").getJSONObject("others").getString("background_image");
		assertTrue(bg, bg.startsWith(TBHttpUrl.QINIU_URL));
		// The part after the storage URL is the key under which the backend must hold exactly the
		// picked file's bytes.
		assertArrayEquals(Files.readAllBytes(img.toPath()), Backend.file(bg.substring(TBHttpUrl.QINIU_URL.length())));
		me.finish();
		Activity again = openMyCenter();
		ImageView card = (ImageView) again.findViewById(R.id.center_card_bg);
		// A center opened afterwards loads the stored background into the card.
		assertTrue(Screens.waitFor(() -> card.getDrawable() != null, 10000));
	}

	@Test
	public void otherCenterShowsTabsFollowsUnfollowsAndOpensTheChat() throws Exception {
		UserInfo amy = signIn("amy");
		String amyTopic = post("amy rain", "北京");
		signIn("bob");
		post("bob sun", "北京");
		// bob pushes amy's topic, so it shows in his push tab.
		TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI, amyTopic));
		// bob follows amy, which puts him in her fans list, the way openBob reaches him.
		new FollowModel().follow(amy.get_id());
		as(amy);
		Activity bob = openBob();
		assertTrue(shows(bob, "[bob sun]"));
		assertTrue(Screens.describe(bob).contains("[bob]") && !Screens.describe(bob).contains("amy rain"));
		click(bob, R.id.center_tui);
		assertTrue(shows(bob, "[amy rain]"));
		View follow = bob.findViewById(R.id.center_follow_btn);
		assertEquals(R.drawable.attend_btn, image(follow));
		click(follow);
		assertTrue(Screens.waitFor(() -> image(follow) == R.drawable.attend_no_btn, 10000));
		assertEquals(1, server("amy").getInt("followed"));
		click(follow);
		confirm("Unfollow bob");
		assertTrue(Screens.waitFor(() -> image(follow) == R.drawable.attend_btn, 10000));
		assertEquals(0, server("amy").getInt("followed"));
		click(bob, R.id.center_avatar);
		// With no avatar set, tapping it only shows a toast and starts no screen.
		assertEquals(bob.getString(R.string.avatar_large), ShadowToast.getTextOfLatestToast());
		assertNull(Screens.nextIntent());
		click(bob, R.id.center_msg);
		// The message button opens the person screen.
		assertEquals(TBPersonActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
	}

	@Test
	public void followAfterComingBackFromAnotherCenterFollowsTheShownUser() throws Exception {
		signIn("carl");
		String carlTopic = post("carl rain", "北京");
		UserInfo amy = signIn("amy");
		signIn("bob");
		TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI, carlTopic));
		new FollowModel().follow(amy.get_id());
		as(amy);
		ActivityController<TBCenterOtherActivity> bob = bobsCenter();
		click(bob.get(), R.id.center_tui);
		assertTrue(shows(bob.get(), "[carl rain]"));
		click(in(bob.get(), "carl rain", R.id.even_avatar));
		// carl's center is opened over bob's and closed. When bob's center comes back, its follow
		// button must act on bob, not on carl.
		bob.pause().stop();
		next(TBCenterOtherActivity.class).finish();
		bob.restart().start().resume();
		View follow = bob.get().findViewById(R.id.center_follow_btn);
		click(follow);
		assertTrue(Screens.waitFor(() -> image(follow) == R.drawable.attend_no_btn, 10000));
		assertEquals("Now following bob", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server("bob").getInt("followed_by"));
		// Only bob's follower count rises; carl's stays at 0.
		assertEquals(0, server("carl").getInt("followed_by"));
	}

	@Test
	public void otherCenterComesBackAfterTheProcessWasEnded() throws Exception {
		UserInfo amy = signIn("amy");
		signIn("bob");
		post("bob sun", "北京");
		new FollowModel().follow(amy.get_id());
		as(amy);
		// Screens.restored brings the center back as after the process ended; it must still show
		// bob's topic and name.
		Activity bob = Screens.restored(openBob());
		assertTrue(shows(bob, "[bob sun]"));
		assertTrue(Screens.describe(bob).contains("[bob]"));
	}

	@Test
	public void bigImageOfAvatarAndTopicPictureShowsDownloadsAndClosesOnTap() throws Exception {
		UserInfo amy = signIn("amy");
		signIn("bob");
		post("bob sun", "北京");
		new FollowModel().follow(amy.get_id());
		UserInfo._avatar = TBHttpUrl.QINIU_URL + "tuimi/mask2";
		// bob is still signed in, so this gives him an avatar from storage, and tapping it opens
		// the big image.
		new UpdateModel().updateAvatar();
		as(amy);
		Activity bob = openBob();
		click(bob, R.id.center_avatar);
		Activity big = next(TBImageActivity.class);
		ImageView image = (ImageView) big.findViewById(R.id.large_image);
		assertTrue(Screens.waitFor(() -> image.getDrawable() != null, 10000));
		click(big, R.id.download);
		// The saved message formatted with an empty path. The toast after a download is this
		// prefix followed by the saved file's path.
		String saved = big.getString(R.string.tbfilefetcher_saved, "");
		assertTrue(Screens.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved), 10000));
		assertTrue(new File(ShadowToast.getTextOfLatestToast().substring(saved.length())).length() > 0);
		// Tapping the big image closes its screen.
		click(image);
		assertTrue(big.isFinishing());
		assertTrue(shows(bob, "[bob sun]"));
		click(in(bob, "bob sun", R.id.even_image));
		// The list image opens the topic screen, whose image in turn opens the big image.
		click(next(TBTopicActivity.class), R.id.even_image);
		ImageView picture = (ImageView) next(TBImageActivity.class).findViewById(R.id.large_image);
		assertTrue(Screens.waitFor(() -> picture.getDrawable() != null, 10000));
	}

	// ---- the app's way in and the views

	static ActivityController<TBCenterMeActivity> myCenter() {
		Activity feed = Robolectric.buildActivity(TBEvenNewActivity.class).setup().get();
		// Drains the feed's startup intents, so the next one comes from the center button.
		while (Screens.nextIntent() != null)
			;
		click(feed, R.id.even_iv_center);
		return Robolectric.buildActivity(TBCenterMeActivity.class, Screens.nextIntent()).setup();
	}

	static Activity openMyCenter() {
		return myCenter().get();
	}

	static Activity openBob() {
		return bobsCenter().get();
	}

	/** Bob, a fan of the signed-in user, opened from the fans list. */
	static ActivityController<TBCenterOtherActivity> bobsCenter() {
		Activity me = openMyCenter();
		tab(me, R.id.center_fans);
		// The fans list must have a first row before its avatar can be clicked.
		assertTrue(Screens.waitFor(() -> row(me) != null, 10000));
		click(row(me).findViewById(R.id.item_avatar));
		Intent next = started();
		assertEquals(TBCenterOtherActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(TBCenterOtherActivity.class, next).setup();
	}

	static Intent started() {
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda, which cannot assign a local
		// variable.
		assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null, 10000));
		return next[0];
	}

	static Activity next(Class<?> screen) {
		Intent next = started();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Screens.open(next);
	}

	static boolean shows(Activity a, String text) {
		return Screens.waitFor(() -> Screens.describe(a).contains(text), 10000);
	}

	static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	static void click(View v) {
		v.performClick();
		// A wait whose condition already holds, with a zero limit. It only lets waitFor do
		// whatever it does while polling before the caller checks.
		Screens.waitFor(() -> true, 0);
	}

	static void confirm(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Drags the list down from its top, as a finger pulling to refresh. */
	static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// Down at y=100, a move to y=600, then up: a 500-pixel downward drag on the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** Shows a following/fans tab (0: the one shown) and waits until its first page is in. */
	static void tab(Activity a, int id) {
		if (id != 0)
			click(a, id);
		View load = a.findViewById(R.id.load_layout);
		// A tab counts as loaded once the loading view is gone.
		assertTrue(Screens.waitFor(() -> load.getVisibility() == View.GONE, 10000));
	}

	/** The image of the first row's follow button, 0 without rows. */
	static int button(Activity a) {
		// Asks for the row twice: once to test for null and once to read its button.
		return row(a) == null ? 0 : image(row(a).findViewById(R.id.item_button));
	}

	/** The first row of the following/fans list, or null. */
	static View row(Activity a) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.center_user_list);
		// Children with no item_button are skipped, so only user rows count.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.item_button) != null)
				return list.getChildAt(i);
		return null;
	}

	/** The view with the id in the row that shows the text. */
	static View in(Activity a, String text, int id) {
		View v = text(a.getWindow().getDecorView(), text);
		// Climbs parents from the matched text until one contains a view with the id, taken as
		// that text's row.
		while (v.findViewById(id) == null)
			v = (View) v.getParent();
		return v.findViewById(id);
	}

	static View text(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.getParent() instanceof View ? (View) v.getParent() : v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = text(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static int topics(Activity a) {
		// Counts the "[p<digits>p]" texts that the paging test posts.
		return count(Screens.describe(a), "\\[p\\d+p\\]");
	}

	static int count(String s, String regex) {
		int n = 0;
		for (Matcher m = Pattern.compile(regex).matcher(s); m.find();)
			n++;
		return n;
	}

	static JSONObject server(String account) {
		try {
			return new JSONObject(Backend.user(account));
		} catch (org.json.JSONException e) {
			// Wrapped unchecked so callers need not declare JSONException.
			throw new IllegalStateException(e);
		}
	}
}
