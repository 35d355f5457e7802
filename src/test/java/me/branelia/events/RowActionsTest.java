/*
 * Tests the actions on a feed row: push, and the "more" menu's share, delete, report and message.
 * It builds on FeedTest's feed, adapter and row helpers and on Screens' post and signIn. push does
 * not poll a view: it waits on the app's shared thread pool until the request has been answered.
 * Row 0 is the newest topic.
 */
package me.branelia.events;

import static me.branelia.events.FeedTest.adapter;
import static me.branelia.events.FeedTest.feed;
import static me.branelia.events.FeedTest.row;
import static me.branelia.Screens.post;
import static me.branelia.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import me.branelia.AppStart;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBEvenListAdapter;
import me.branelia.util.TBPushSoundPool;

@RunWith(TBRunner.class)
public class RowActionsTest {
	@Before
	public void setUp() {
		Screens.fresh();
		AppStart.device(39.91, 116.40);
	}

	@Test
	public void pushCountsOnceAndSoundsOnlyWhenAllowed() throws Exception {
		signIn("bob");
		post("quiet one", "北京");
		post("loud one", "北京");
		signIn("alice");
		Activity a = feed().get();
		// Reaches the private SoundPool of TBPushSoundPool and clears earlier playbacks, so the
		// playback counts below start at zero.
		ShadowSoundPool sound = shadowOf((SoundPool) field(TBPushSoundPool.class, "mPool").get(TBPushSoundPool.getInstance()));
		sound.clearPlayed();

		push(a, 0);
		View row = row(a, 0);
		// A first push sets the count to 1 and swaps in the pressed icon. It also shows the toast
		// and plays the push sound once.
		assertEquals("1", ((TextView) row.findViewById(R.id.even_tui_count)).getText().toString());
		assertEquals(R.drawable.btn_put_press,
				shadowOf(((ImageView) row.findViewById(R.id.even_tui_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(a.getString(R.string.tui), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sound.getResourcePlaybacks(R.raw.push).size());
		push(a, 0); // the server answers 321
		assertEquals("1", ((TextView) row(a, 0).findViewById(R.id.even_tui_count)).getText().toString());
		// The refused second push leaves both the shown count and the item's pushed_by value at 1.
		assertEquals(1, adapter(a).getItem(0).getPushed_by());

		// commit writes the preference synchronously, so push_voice is already off when the next
		// tap reads it.
		a.getSharedPreferences("user_info.xml", Context.MODE_PRIVATE).edit().putBoolean("push_voice", false).commit();
		push(a, 1);
		assertEquals("1", ((TextView) row(a, 1).findViewById(R.id.even_tui_count)).getText().toString());
		// The count is still the single playback from the first push, so no sound played this
		// time.
		assertEquals(1, sound.getResourcePlaybacks(R.raw.push).size());
	}

	@Test
	public void ownTopicSharesAndDeletes() throws Exception {
		signIn("alice");
		post("old one", "北京");
		String id = post("my walk", "北京");
		Activity a = feed().get();
		TBEvenListAdapter ad = adapter(a);

		Dialog more = more(a, 0);
		more.findViewById(R.id.more_share).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		String items = Arrays.toString(shadowOf(share).getItems());
		// The share items hold the text with its suffix, the topic link ending in the id, and the
		// image path.
		assertTrue(items, items.contains("my walk" + a.getString(R.string.topic_branelia)));
		assertTrue(items, items.contains(TBHttpUrl.TOPICURL + id));
		assertTrue(items, items.contains("tuimi/mask_big_01.jpg"));

		// The second row's menu button is taken before the delete, because the list shrinks once
		// the delete is answered.
		View otherMore = row(a, 1).findViewById(R.id.even_more_layout);
		more(a, 0).findViewById(R.id.delete_btn).performClick();
		otherMore.performClick(); // another own row's menu, opened before the delete is answered
		assertTrue(Screens.waitFor(() -> ad.getCount() == 1, 30000));
		assertEquals("old one", ad.getItem(0).getText());
		assertEquals(a.getString(R.string.topic_delete_success), ShadowToast.getTextOfLatestToast());
		// The server must no longer know the topic: fetching it fails with TBException code 3001.
		try {
			TBHttpClient.getBeta("get", String.format(TBHttpUrl.TOPIC_INFO, id));
			throw new AssertionError("the topic is still on the server");
		} catch (TBException e) {
			assertEquals(3001, e.getCode());
		}
	}

	@Test
	public void othersTopicIsReportedAndItsAuthorMessaged() throws Exception {
		UserInfo bob = signIn("bob");
		String id = post("bob's walk", "北京");
		UserInfo alice = signIn("alice");
		Activity a = feed().get();

		Dialog more = more(a, 0);
		// Another user's topic offers no delete button.
		assertEquals(null, more.findViewById(R.id.delete_btn));
		more.findViewById(R.id.more_report).performClick();
		assertTrue(Screens.waitFor(() -> a.getString(R.string.topic_report_success).equals(ShadowToast.getTextOfLatestToast()), 30000));
		// The backend records one report naming the topic id and the reporter's id.
		assertEquals(Arrays.asList("topic " + id + " by " + alice.get_id()), Backend.reports());

		FeedTest.assertOpens(TBPersonActivity.class, () -> more(a, 0).findViewById(R.id.more_msg).performClick());
		// TBPersonActivity keeps the recipient in the static mToUser, which must be the topic's
		// author.
		assertEquals(bob.get_id(), ((UserInfo) field(TBPersonActivity.class, "mToUser").get(null)).get_id());
	}

	/** Taps the row's push button and waits until the request has been answered. */
	private static void push(Activity a, int item) {
		ThreadPoolExecutor ex = (ThreadPoolExecutor) TBApplicationContext.EXECUTOR;
		// The completed-task count is read before the tap. The wait ends once it has grown and no
		// task is still running.
		long done = ex.getCompletedTaskCount();
		row(a, item).findViewById(R.id.even_tui_layout).performClick();
		assertTrue(Screens.waitFor(() -> ex.getCompletedTaskCount() > done && ex.getActiveCount() == 0, 30000));
		FeedTest.layout();
	}

	/** Taps the row's "more" button; gives the dialog it shows. */
	private static Dialog more(Activity a, int item) {
		row(a, item).findViewById(R.id.even_more_layout).performClick();
		// Assumes that the latest dialog is the one this tap opened, and checks that it is
		// showing.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
