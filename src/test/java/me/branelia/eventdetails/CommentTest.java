/*
 * Robolectric tests of comments on the topic screen: replying to the topic or to one comment,
 * deleting one's own comments, reporting others' and opening a commenter's chat. Each test signs
 * users in, posts and comments through the app's models, then opens the topic from the feed with
 * TopicTest.openFromFeed and reads rows by adapter position with at(). Row 2 holds the topic's
 * reply count and comments start at row 4, newest first. Backend records are checked for counters
 * and reports.
 */
package me.branelia.eventdetails;

import static me.branelia.eventdetails.TopicTest.WAIT;
import static me.branelia.eventdetails.TopicTest.at;
import static me.branelia.eventdetails.TopicTest.comments;
import static me.branelia.eventdetails.TopicTest.openFromFeed;
import static me.branelia.Screens.post;
import static me.branelia.Screens.signIn;
import static me.branelia.eventdetails.TopicTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import me.branelia.AppStart;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.eventdetails.model.TopicReplyModel;

/** Comments on the topic screen: replies to the topic or to a comment, deleting, reporting, the commenter's chat. */
@RunWith(TBRunner.class)
public class CommentTest {
	@Before
	public void setUp() {
		Screens.fresh();
		// Places the device at fixed coordinates before any feed is opened.
		AppStart.device(39.91, 116.40);
	}

	@Test
	public void replyToTopicComesFirstAndCountsUpWhileEmptyTextSendsNothing() throws Exception {
		signIn("bob");
		String id = post("Talk here", "北京");
		new TopicReplyModel().sendMeg(id, "first", null, null, null, null);
		signIn("amy");
		TBTopicActivity a = openFromFeed("Talk here", null).get();
		EditText field = (EditText) a.findViewById(R.id.topic_et_text);
		// Sending with an empty field must show no toast, even after a 2000 ms pause.
		a.findViewById(R.id.topic_send_button).performClick();
		Screens.waitFor(() -> false, 2000);
		assertNull(ShadowToast.getTextOfLatestToast());

		// Tapping the reply area on row 2 makes the topic itself the target.
		at(a, 2).findViewById(R.id.even_reply_layout).performClick();
		field.setText("nice");
		a.findViewById(R.id.topic_send_button).performClick();
		assertTrue(Screens.waitFor(() -> comments(a).getCount() == 2, WAIT));
		// The new comment takes row 4, before the older one.
		assertEquals("amy：nice", text(at(a, 4), R.id.topic_reply_name));
		assertEquals("2", text(at(a, 2), R.id.even_reply_count));
		assertEquals("", field.getText().toString());
		// bob, the topic's author, gets one unread reply.
		assertTrue(Backend.user("bob").contains("\"reply_by\":1"));
	}

	@Test
	public void replyToCommentCarriesItsTargetAndPrefix() throws Exception {
		signIn("bob");
		String id = post("Ask me", "北京");
		UserInfo carl = signIn("carl");
		new TopicReplyModel().sendMeg(id, "hi", null, null, null, null);
		signIn("amy");
		TBTopicActivity a = openFromFeed("Ask me", null).get();
		EditText field = (EditText) a.findViewById(R.id.topic_et_text);
		// Replying to carl's comment sets the hint that prefixes the sent text.
		at(a, 4).findViewById(R.id.topic_reply_btn).performClick();
		assertEquals("Reply @carl: ", field.getHint().toString());
		field.setText("sure");
		a.findViewById(R.id.topic_send_button).performClick();
		assertTrue(Screens.waitFor(() -> comments(a).getCount() == 2, WAIT));
		assertEquals("amyReply @carl: sure", text(at(a, 4), R.id.topic_reply_name));
		// The stored comment carries carl as its reply target.
		assertEquals(carl.get_id(), comments(a).getItem(0).getReply_to());
		assertTrue(Backend.user("carl").contains("\"reply_by\":1"));
	}

	@Test
	public void longPressDeletesOwnCommentsOneByOneAndReportsOthers() throws Exception {
		signIn("bob");
		String id = post("Argue", "北京");
		new TopicReplyModel().sendMeg(id, "bob says", null, null, null, null);
		UserInfo amy = signIn("amy");
		new TopicReplyModel().sendMeg(id, "one", null, null, null, null);
		new TopicReplyModel().sendMeg(id, "two", null, null, null, null);
		TBTopicActivity a = openFromFeed("Argue", null).get();
		// Deletes amy's two comments one at a time; each time row 4 holds her newest, and the
		// count on row 2 falls with them.
		for (int left = 2; left > 0; left--) {
			assertEquals("Delete this?", longPress(a, 0));
			yes();
			int n = left;
			assertTrue(Screens.waitFor(() -> comments(a).getCount() == n, WAIT));
			assertEquals(n + "", text(at(a, 2), R.id.even_reply_count));
		}
		assertEquals("bob：bob says", text(at(a, 4), R.id.topic_reply_name));
		String cid = comments(a).getItem(0).get_id();
		// Only bob's comment is left, so the long press offers a report instead of deletion.
		assertEquals("Report this topic?", longPress(a, 0));
		yes();
		assertTrue(Screens.waitFor(() -> "Reported, thank you".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		// The backend records the report as the comment's topic and id plus the reporting user.
		assertEquals(Arrays.asList("comment " + id + "/" + cid + " by " + amy.get_id()), Backend.reports());
	}

	@Test
	public void commentersAvatarOpensChatWithThemButOwnDoesNothing() throws Exception {
		signIn("bob");
		String id = post("Faces", "北京");
		UserInfo carl = signIn("carl");
		new TopicReplyModel().sendMeg(id, "carl here", null, null, null, null);
		signIn("amy");
		new TopicReplyModel().sendMeg(id, "amy here", null, null, null, null);
		TBTopicActivity a = openFromFeed("Faces", null).get();
		// Row 4 is amy's own comment, so tapping her avatar starts nothing; row 5 is carl's and
		// opens a chat with him.
		at(a, 4).findViewById(R.id.topic_reply_avatar).performClick();
		assertNull(Screens.nextIntent());
		at(a, 5).findViewById(R.id.topic_reply_avatar).performClick();
		assertEquals(TBPersonActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
		assertEquals(carl.get_id(), TBPersonActivity.mToUser.get_id());
	}

	/** Long-presses comment i as the list does and returns the question that the dialog asks. */
	private static String longPress(TBTopicActivity a, int i) {
		ListView l = (ListView) a.findViewById(R.id.topic_list);
		// Calls the long-click listener directly with 4 + i as both position and id.
		l.getOnItemLongClickListener().onItemLongClick(l, at(a, 4 + i), 4 + i, 4 + i);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void yes() {
		// Confirms the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
