/*
 * Checks the main feed: city filtering, paging through the footer, pull to refresh, the empty
 * state, header buttons, the unread badge and the update dialog. feed starts from
 * TBLaunchActivity, idles the main looper until it forwards to the feed, then builds the feed and
 * waits until its loading layout is hidden. loadMore and pull work the TBListView the way a user
 * would, by a footer tap and a synthesized drag; they find the hint text views by their strings
 * and return once the hint goes back to normal. row maps an adapter index to the child view on
 * screen, allowing for the two header rows and the scroll position.
 */
package me.branelia.events;

import static me.branelia.Screens.post;
import static me.branelia.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import me.branelia.AppStart;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.center.activity.TBCenterMeActivity;
import me.branelia.center.activity.TBMsgActivity;
import me.branelia.center.model.SysMsgListModel;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.events.activity.TBBannerActivity;
import me.branelia.events.activity.TBEvenListAdapter;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.main.login.activity.TBLaunchActivity;
import me.branelia.waterfall.TBListView;

@RunWith(TBRunner.class)
public class FeedTest {
	@Before
	public void setUp() {
		Screens.fresh();
		// All tests share one device position unless a test sets another.
		AppStart.device(39.91, 116.40);
	}

	@Test
	public void feedListsTheCitysTopicsPagesAndRefreshes() throws Exception {
		signIn("bob");
		post("Shanghai walk", "上海");
		// Twenty-one topics in 北京 plus one in 上海; only topic 20 carries a tag.
		for (int i = 1; i <= 21; i++)
			post("topic " + i + (i == 20 ? " #tea#" : ""), "北京");
		signIn("alice");
		TBEvenNewActivity a = feed().get();
		TBEvenListAdapter ad = adapter(a);
		// The first page holds 20 topics plus a tag banner at index 2, 21 items in all; loading
		// more adds topic 1, making 22.
		assertEquals(21, ad.getCount());
		assertEquals("topic 21", ad.getItem(0).getText());
		assertTrue(ad.getItem(2).isBanner());
		assertEquals("tea", ad.getItem(2).getTag());
		View row = row(a, 0);
		assertEquals("topic 21", ((TextView) row.findViewById(R.id.even_text)).getText().toString());
		assertEquals("0", ((TextView) row.findViewById(R.id.even_tui_count)).getText().toString());
		ImageView image = (ImageView) row.findViewById(R.id.even_image);
		// The row image loads asynchronously and ends up as a BitmapDrawable.
		assertTrue(Screens.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 30000));

		loadMore(a);
		assertEquals(22, ad.getCount());
		assertEquals("topic 1", ad.getItem(21).getText());
		loadMore(a); // the last page came with an empty cursor: nothing more is fetched
		assertEquals(22, ad.getCount());
		// The topic posted in 上海 never appears in this city's feed.
		for (int i = 0; i < ad.getCount(); i++)
			assertFalse("Shanghai walk".equals(ad.getItem(i).getText()));

		post("topic 22", "北京");
		// The refresh replaces the list with the first page again: 21 items, with the new topic 22
		// on top.
		pull(a);
		assertEquals(21, ad.getCount());
		assertEquals("topic 22", ad.getItem(0).getText());
	}

	@Test
	public void loadMoreAfterAFailedRefreshStillReplacesTheList() throws Exception {
		signIn("bob");
		for (int i = 1; i <= 3; i++)
			post("topic " + i, "北京");
		UserInfo alice = signIn("alice");
		String session = alice.getSession_id();
		TBEvenNewActivity a = feed().get();
		TBEvenListAdapter ad = adapter(a);
		assertEquals(3, ad.getCount());
		// An expired session makes the pull fail; the session is then restored, and the load-more
		// that follows replaces the list, leaving 3 items with topic 3 first.
		alice.setSession_id("expired");
		Screens.as(alice);
		pull(a);
		alice.setSession_id(session);
		Screens.as(alice);
		loadMore(a);
		assertEquals(3, ad.getCount());
		assertEquals("topic 3", ad.getItem(0).getText());
	}

	@Test
	public void cityWithoutTopicsShowsAnEmptyList() throws Exception {
		// The device is moved elsewhere while both topics are posted in 北京, so the list stays
		// empty and the activity's even_image view shows.
		AppStart.device(31.23, 121.47);
		signIn("bob");
		post("Beijing #tea#", "北京");
		post("Beijing again #tea#", "北京");
		signIn("alice");
		TBEvenNewActivity a = feed().get();
		assertEquals(0, adapter(a).getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.even_image).getVisibility());
	}

	@Test
	public void headerAndRowsOpenTheirScreens() throws Exception {
		signIn("bob");
		for (int i = 1; i <= 6; i++)
			post("topic " + i + (i == 1 ? " #tea#" : ""), "北京");
		signIn("alice");
		TBEvenNewActivity a = feed().get();
		TBListView list = (TBListView) a.findViewById(R.id.even_list);
		// Scrolls away from the top; a tap on even_name brings the list back up.
		list.setSelection(6);
		layout();
		assertTrue(list.getFirstVisiblePosition() > 0);
		a.findViewById(R.id.even_name).performClick();
		layout();
		// out of touch mode the list skips its two header rows: item 0 is on top
		assertTrue(list.getFirstVisiblePosition() <= 2);

		// Each header button and list position must start its screen: list position 2 is adapter
		// item 0, and 4 is the banner at adapter index 2.
		assertOpens(TBCenterMeActivity.class, () -> a.findViewById(R.id.even_iv_center).performClick());
		assertOpens(TBMsgActivity.class, () -> a.findViewById(R.id.even_iv_msg).performClick());
		assertOpens(TBBoActivity.class, () -> a.findViewById(R.id.even_iv_bo).performClick());
		assertOpens(TBTopicActivity.class, () -> list.performItemClick(null, 2, 0));
		assertOpens(TBBannerActivity.class, () -> list.performItemClick(null, 4, 0));
	}

	@Test
	public void badgeShowsUnreadMessagesAndHidesWhenAllAreRead() throws Exception {
		signIn("alice"); // the welcome message is unread
		ActivityController<TBEvenNewActivity> c = feed();
		View badge = c.get().findViewById(R.id.even_msg_count);
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE, 30000));
		// Fetches the system message list, then pauses and resumes the feed; after that the badge
		// must hide.
		new SysMsgListModel().getSysMsgListInfo();
		c.pause().resume();
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.GONE, 30000));
	}

	@Test
	public void updateDialogOnlyForANewerPublishedVersion() throws Exception {
		signIn("alice");
		feed();
		// A plain two-second wait shows no dialog while no newer version is published; after
		// version 2, named "1.1", is published, a second launch shows a dialog with that name in
		// its title.
		Screens.waitFor(() -> false, 2000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Backend.publishVersion(2, "1.1");
		feed();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("1.1"));
	}

	// ---- helpers shared by the events tests

	/** The feed as the start opens it for a stored login, with its first page loaded. */
	static ActivityController<TBEvenNewActivity> feed() {
		Robolectric.buildActivity(TBLaunchActivity.class).setup();
		// Idling the main looper for three seconds lets the launch screen forward to the feed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = Screens.nextIntent();
		assertEquals(TBEvenNewActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<TBEvenNewActivity> c = Robolectric.buildActivity(TBEvenNewActivity.class, next).setup();
		// The hidden loading layout marks the first page as loaded; the wait allows up to 60
		// seconds.
		assertTrue(Screens.waitFor(() -> c.get().findViewById(R.id.load_layout).getVisibility() == View.GONE, 60000));
		return c;
	}

	static TBEvenListAdapter adapter(Activity a) {
		return (TBEvenListAdapter) ((HeaderViewListAdapter) ((TBListView) a.findViewById(R.id.even_list)).getAdapter())
				.getWrappedAdapter();
	}

	/** The shown row of adapter item i (the list has two header rows). */
	static View row(Activity a, int i) {
		layout();
		TBListView list = (TBListView) a.findViewById(R.id.even_list);
		// A ListView's children are only its visible rows, so the child index is i + 2 headers −
		// first visible position; item 0 with nothing scrolled is child 2.
		return list.getChildAt(i + 2 - list.getFirstVisiblePosition());
	}

	static void layout() {
		// Idling the main looper for 100 ms lets queued layout and posted work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Scrolls to the end and taps the footer; returns when the load has finished. */
	static void loadMore(Activity a) {
		TBListView list = (TBListView) a.findViewById(R.id.even_list);
		// Selecting near the end brings the footer on screen before it is searched for.
		list.setSelection(list.getCount() - 2);
		layout();
		// The footer is found by its normal hint text; tapping its parent starts a load, the hint
		// switches to the loading text at once and goes back to normal when the load is done.
		TextView hint = shown(a.getWindow().getDecorView(), a.getString(R.string.tblistview_footer_hint_normal));
		((View) hint.getParent()).performClick();
		assertEquals(a.getString(R.string.tblistview_footer_hint_loading), hint.getText().toString());
		assertTrue(Screens.waitFor(() -> hint.getText().toString().equals(a.getString(R.string.tblistview_footer_hint_normal)), 30000));
	}

	/** Pulls the list down from its first item; returns when the refresh has finished. */
	static void pull(Activity a) {
		TBListView list = (TBListView) a.findViewById(R.id.even_list);
		// Position 2 is the first adapter item; the drag goes from y 100 to 600 in 11 moves of 50
		// px, then releases, and the header hint must show loading and later return to normal.
		list.setSelection(2);
		layout();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 600; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		TextView hint = shown(a.getWindow().getDecorView(), a.getString(R.string.tblistview_header_hint_loading));
		assertTrue(Screens.waitFor(() -> hint.getText().toString().equals(a.getString(R.string.tblistview_header_hint_normal)), 30000));
	}

	/**
	 * Depth-first search for the first TextView whose text matches exactly; returns null when none
	 * does.
	 */
	private static TextView shown(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = shown(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	static void assertOpens(Class<? extends Activity> screen, Runnable click) {
		// Drains pending intents first; when nothing is started, null is compared, so the failure
		// shows the expected screen against null.
		while (Screens.nextIntent() != null)
			;
		click.run();
		Intent next = Screens.nextIntent();
		assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
	}
}
