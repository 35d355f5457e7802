/*
 * Checks the topic detail screen: the head row's text, tag link, place and counts, comment paging,
 * replacement by a new intent, recreation from saved state, push, delete, and the report, message
 * and share actions. Most tests post through Screens.post as one user and sign in as another
 * before opening, so the viewer is not the author unless the test says so. openFromFeed opens the
 * feed, finds the row by its text, taps it and builds the topic screen from the intent that
 * follows, then waits for the first load to end. at, comments and loadMore read the screen's list
 * by the positions documented on at, and more opens the head row's action dialog.
 */
package me.branelia.eventdetails;

import static me.branelia.Screens.post;
import static me.branelia.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import me.branelia.AppStart;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.center.activity.TBImageActivity;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.action.TBCommentListAction;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.eventdetails.activity.TBTopicReplyAdapter;
import me.branelia.eventdetails.model.TopicDeleteModel;
import me.branelia.eventdetails.model.TopicReplyModel;
import me.branelia.events.activity.TBBannerActivity;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.util.TBPushSoundPool;
import me.branelia.waterfall.TBListView;
import me.util.view.CircleImage;

/** The topic screen as a signed-in user reaches it from the feed; the topic's author is another user. */
@RunWith(TBRunner.class)
public class TopicTest {
	/**
	 * Upper bound in milliseconds for every wait on backend work in these tests.
	 */
	static final int WAIT = 30000;

	@Before
	public void setUp() {
		Screens.fresh();
		// Every test runs with the same device position, set before any post or screen.
		AppStart.device(39.91, 116.40);
	}

	@Test
	public void viewShowsTopicPlaceCountsAndCommentsPageByPage() throws Exception {
		signIn("bob");
		// "Quiet" gets no comments, which the last check of this test relies on.
		post("Quiet", "北京");
		String id = post("Hello #tea# world", "北京");
		// 21 comments are one more than the 20 the first page shows, so one load-more adds exactly
		// one and a second adds none.
		for (int i = 0; i < 21; i++)
			new TopicReplyModel().sendMeg(id, "c" + i, null, null, null, null);
		signIn("amy");
		TBTopicActivity a = openFromFeed("Hello #tea# world", null).get();
		View head = at(a, 2);
		TextView text = (TextView) head.findViewById(R.id.even_text);
		assertEquals("Hello #tea# world", text.getText().toString());
		// Only the #tea# tag becomes a clickable span in the topic text.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class).length);
		assertEquals("Main Street", text(head, R.id.even_address));
		assertEquals(R.drawable.icon_same_city, icon(head, R.id.even_address_icon));
		assertEquals("0", text(head, R.id.even_tui_count));
		assertEquals("21", text(head, R.id.even_reply_count));
		assertEquals(20, comments(a).getCount());
		// Comments come newest first: c20 sits at position 4, and the "no reply" row at 3 is
		// hidden while there are comments.
		assertEquals("bob：c20", text(at(a, 4), R.id.topic_reply_name));
		assertTrue(at(a, 4).findViewById(R.id.topic_reply_avatar) instanceof CircleImage);
		assertEquals(View.GONE, at(a, 3).findViewById(R.id.topic_text).getVisibility());

		// Loading more appends c0 at position 4 + 20 = 24; a second load-more, after a plain
		// two-second wait, leaves the count at 21.
		loadMore(a);
		assertTrue(Screens.waitFor(() -> comments(a).getCount() == 21, WAIT));
		assertEquals("bob：c0", text(at(a, 24), R.id.topic_reply_name));
		loadMore(a);
		Screens.waitFor(() -> false, 2000);
		assertEquals(21, comments(a).getCount());

		// the next topic opened starts from its own first page, whatever page the last one reached
		TBTopicActivity b = openFromFeed("Quiet", null).get();
		// "Quiet" has no comments, so its "no reply" row shows and the reply adapter is empty.
		assertEquals(View.VISIBLE, at(b, 3).findViewById(R.id.topic_text).getVisibility());
		assertEquals(0, comments(b).getCount());
	}

	@Test
	public void unknownTopicShowsTheServersMessageAndCloses() throws Exception {
		signIn("amy");
		String id = post("Gone soon", "北京");
		// The topic is deleted after the feed lists it but before the tap, so the screen's load
		// gets the server's error, shows its message and finishes.
		Activity a = openFromFeed("Gone soon", () -> delete(id)).get();
		assertTrue(Screens.waitFor(a::isFinishing, WAIT));
		assertEquals("This topic does not exist or has been deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureAndTagOpenTheirScreensAndAnotherTopicReplacesTheShownOne() throws Exception {
		signIn("bob");
		String id = post("Hello #tea# world", "北京");
		for (int i = 0; i < 3; i++)
			new TopicReplyModel().sendMeg(id, "c" + i, null, null, null, null);
		// The second topic has a picture URL and the city 城市; it is reached through the tag
		// screen, not the feed.
		post("More #tea# here", "城市", "http://images.example/photo.jpg");
		signIn("amy");
		ActivityController<TBTopicActivity> c = openFromFeed("Hello #tea# world", null);
		TBTopicActivity a = c.get();

		at(a, 2).findViewById(R.id.even_image).performClick();
		// Tapping the picture starts the image viewer; only the started intent is checked.
		assertEquals(TBImageActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());

		TextView text = (TextView) at(a, 2).findViewById(R.id.even_text);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		// Clicking the tag span opens the banner screen, titled with the tag without its # marks.
		Activity banner = Screens.open(Screens.nextIntent());
		assertTrue(banner instanceof TBBannerActivity);
		assertEquals("tea", ((TextView) banner.findViewById(R.id.center_title)).getText().toString());
		ListView list = (ListView) banner.findViewById(R.id.even_list);
		int pos = waitForRow(list, "More #tea# here");
		list.performItemClick(null, pos, 0);
		// TBTopicActivity is singleTask: the system hands the intent to the screen that is up
		c.newIntent(Screens.nextIntent());

		// The replacing topic has no comments, so its "no reply" row appears; title, text, reply
		// count and icons all switch to the second topic.
		assertTrue(Screens.waitFor(() -> at(a, 3).findViewById(R.id.topic_text).getVisibility() == View.VISIBLE, WAIT));
		assertEquals(0, comments(a).getCount());
		assertEquals("More #tea# here", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("More #tea# here", text(at(a, 2), R.id.even_text));
		assertEquals("0", text(at(a, 2), R.id.even_reply_count));
		assertEquals(R.drawable.icon_national, icon(at(a, 2), R.id.even_address_icon));
		assertEquals(R.drawable.msk_first_page, icon(at(a, 2), R.id.even_image_mask));
	}

	@Test
	public void screenMadeAgainInANewProcessShowsItsTopic() throws Exception {
		signIn("bob");
		post("Still here", "北京");
		ActivityController<TBTopicActivity> c = openFromFeed("Still here", null);
		Bundle state = new Bundle();
		// State is saved after pause and stop, then sent through a Parcel so the Bundle holds only
		// what survives serialization, as it would when a new process restores it.
		c.pause().stop().saveInstanceState(state);
		Parcel p = Parcel.obtain();
		state.writeToParcel(p, 0);
		p.setDataPosition(0);
		// Clearing the static topic forces the new instance to rebuild from the saved state and
		// intent rather than from what the first instance left behind.
		TBTopicActivity.mTopic = null;
		TBTopicActivity b = Robolectric.buildActivity(TBTopicActivity.class, c.getIntent()).setup(Bundle.CREATOR.createFromParcel(p)).get();
		assertEquals("Still here", ((TextView) b.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void commentListActionPutsTheLoadedCommentsInItsList() throws Exception {
		signIn("bob");
		String id = post("Listed", "北京");
		new TopicReplyModel().sendMeg(id, "c0", null, null, null, null);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TBTopicReplyAdapter list = new TBTopicReplyAdapter(a, new EditText(a));
		// The action is built outside the topic screen with its own list view, reply adapter and
		// layout; run(1) loads page 1 into the adapter.
		TBCommentListAction action = new TBCommentListAction(a, new TBListView(a), list, new RelativeLayout(a), id);
		action.run(1);
		assertTrue(Screens.waitFor(() -> list.getCount() == 1, WAIT));
		// a refresh after that last page shows the comment written since
		new TopicReplyModel().sendMeg(id, "c1", null, null, null, null);
		// Reloading page 1 leaves 2 comments, not 1 + 2 = 3, so the refresh replaces the list,
		// with the newest comment first.
		action.run(1);
		assertTrue(Screens.waitFor(() -> list.getCount() == 2, WAIT));
		assertEquals("c1", list.getItem(0).getComment());
	}

	@Test
	public void pushCountsOnceWithSoundAndToast() throws Exception {
		signIn("bob");
		post("Push me", "北京");
		signIn("amy");
		TBTopicActivity a = openFromFeed("Push me", null).get();
		// A push from the viewer raises the count to 1, switches to the pressed icon, shows a
		// toast and plays the push sound.
		at(a, 2).findViewById(R.id.even_tui_layout).performClick();
		assertTrue(Screens.waitFor(() -> "1".equals(text(at(a, 2), R.id.even_tui_count)), WAIT));
		assertEquals(R.drawable.btn_put_press, icon(at(a, 2), R.id.even_tui_icon));
		assertEquals("Pushed", ShadowToast.getTextOfLatestToast());
		// mPool is private, so reflection reaches the singleton's SoundPool and lets its shadow
		// report which resource was played.
		Field pool = TBPushSoundPool.class.getDeclaredField("mPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(TBPushSoundPool.getInstance())).wasResourcePlayed(R.raw.push));

		ShadowToast.reset();
		// A second push by the same user changes nothing: after two seconds the count is still 1
		// and no toast was shown.
		at(a, 2).findViewById(R.id.even_tui_layout).performClick();
		Screens.waitFor(() -> false, 2000);
		assertEquals("1", text(at(a, 2), R.id.even_tui_count));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void authorDeletesOwnTopicWhichLeavesTheFeed() throws Exception {
		signIn("bob");
		post("Keep me", "北京");
		post("Delete me", "北京");
		// bob is the author here, so the more dialog offers delete.
		TBTopicActivity a = openFromFeed("Delete me", null).get();
		more(a).findViewById(R.id.delete_btn).performClick();
		assertTrue(Screens.waitFor(a::isFinishing, WAIT));
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		ListView feed = (ListView) Robolectric.buildActivity(TBEvenNewActivity.class).setup().get().findViewById(R.id.even_list);
		// A fresh feed must first list "Keep me", so the missing "Delete me" row cannot be put
		// down to an unfinished load.
		waitForRow(feed, "Keep me");
		assertEquals(-1, row(feed, "Delete me"));
	}

	@Test
	public void othersTopicIsReportedMessagedAndShared() throws Exception {
		UserInfo bob = signIn("bob");
		String id = post("Share me", "北京");
		UserInfo amy = signIn("amy");
		TBTopicActivity a = openFromFeed("Share me", null).get();
		more(a).findViewById(R.id.more_report).performClick();
		assertTrue(Screens.waitFor(() -> "Reported, thank you".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		// The backend records a report as a line naming the topic id and the reporter's id.
		assertEquals(Arrays.asList("topic " + id + " by " + amy.get_id()), Backend.reports());

		more(a).findViewById(R.id.more_msg).performClick();
		Intent chat = Screens.nextIntent();
		assertEquals(TBPersonActivity.class.getName(), chat.getComponent().getClassName());
		// The message action opens the person screen with the static mToUser set to the topic's
		// author.
		assertEquals(bob.get_id(), TBPersonActivity.mToUser.get_id());

		more(a).findViewById(R.id.more_share).performClick();
		// Share shows an alert dialog whose items carry the topic text with the app's suffix, the
		// topic link and an image URL.
		String panel = Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertTrue(panel, panel.contains("Share me - shared from Branelia"));
		assertTrue(panel, panel.contains("http://service.example/topic/" + id));
		assertTrue(panel, panel.contains("http://images.example/tuimi/mask_big_01.jpg"));
	}

	// ---- the app's own steps, shared with CommentTest

	static void delete(String id) {
		// Wraps the checked exception so the delete can run as a Runnable inside openFromFeed.
		try {
			new TopicDeleteModel().deleteTopic(id);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the feed, taps the topic's row and opens the topic screen (after beforeTap), until its first load ends. */
	static ActivityController<TBTopicActivity> openFromFeed(String text, Runnable beforeTap) {
		// A new feed screen is built on each call, so the row position comes from freshly loaded
		// data.
		ListView list = (ListView) Robolectric.buildActivity(TBEvenNewActivity.class).setup().get().findViewById(R.id.even_list);
		int pos = waitForRow(list, text);
		if (beforeTap != null)
			beforeTap.run();
		// Drains earlier intents so the next one taken is the one started by the tap.
		while (Screens.nextIntent() != null)
			;
		list.performItemClick(null, pos, 0);
		ActivityController<TBTopicActivity> c = Robolectric.buildActivity(TBTopicActivity.class, Screens.nextIntent()).setup();
		TBTopicActivity a = c.get();
		// The first load has ended once the screen finishes, shows comments, or shows its "no
		// reply" row.
		assertTrue(Screens.waitFor(() -> a.isFinishing() || comments(a).getCount() > 0
				|| at(a, 3).findViewById(R.id.topic_text).getVisibility() == View.VISIBLE, WAIT));
		return c;
	}

	static int waitForRow(ListView list, String text) {
		assertTrue(Screens.waitFor(() -> row(list, text) >= 0, WAIT));
		return row(list, text);
	}

	/**
	 * Scans the adapter by index and skips items that are not a TopicInfo; returns -1 when no text
	 * matches.
	 */
	static int row(ListView list, String text) {
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof TopicInfo && text.equals(((TopicInfo) ad.getItem(i)).getText()))
				return i;
		return -1;
	}

	/** The view at a list position: 2 is the topic, 3 the "no reply" row, 4 + i comment i, then the load-more footer. */
	static View at(TBTopicActivity a, int position) {
		ListView l = (ListView) a.findViewById(R.id.topic_list);
		// Asks the adapter for the view with no view to reuse, so the result reflects the current
		// data rather than a row on screen.
		return l.getAdapter().getView(position, null, l);
	}

	static TBTopicReplyAdapter comments(TBTopicActivity a) {
		// The list wraps the reply adapter in a HeaderViewListAdapter because of its header and
		// footer rows; this unwraps it.
		return (TBTopicReplyAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.topic_list)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * The load-more footer sits right after the last comment, at 4 + count; with 20 comments that
	 * is 24, and its first child is tapped.
	 */
	static void loadMore(TBTopicActivity a) {
		((ViewGroup) at(a, 4 + comments(a).getCount())).getChildAt(0).performClick();
	}

	static Dialog more(TBTopicActivity a) {
		// The head row's more button opens the action dialog, which must be showing.
		at(a, 2).findViewById(R.id.even_more_layout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int icon(View v, int id) {
		// The shadow reports the resource a drawable was created from, so tests can compare it
		// with R.drawable constants.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
