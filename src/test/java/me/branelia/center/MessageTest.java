/*
 * Robolectric tests that drive the message center, its push, reply and system lists, and the
 * one-to-one chat screen against the in-process test backend. Each test seeds data through the
 * app's own models and HTTP client as one user, switches to another with as() or signIn(), then
 * builds or opens activities and polls their views with Screens.waitFor until the T deadline.
 * Activities started by a tap are not run directly: opened() takes them from the Screens intent
 * queue and opens them. shows(), row(), find() and list() locate text and rows, and messages()
 * reads the chat's message rows from its adapter.
 */
package me.branelia.center;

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
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import cn.jpush.android.api.JPushInterface;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.center.activity.TBMsgActivity;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.center.activity.TBSysListActivity;
import me.branelia.center.model.PersonModel;
import me.branelia.center.model.PushMsgListModel;
import me.branelia.center.model.ReplyMsgListModel;
import me.branelia.center.model.SendMsgModel;
import me.branelia.center.model.SysMsgListModel;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.PersonMessageInfo;
import me.branelia.core.model.PersonMessageLogInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.eventdetails.model.CommentListModel;
import me.branelia.eventdetails.model.TopicReplyModel;
import me.branelia.eventdetails.model.TuiToBraneLiaModel;
import me.branelia.events.activity.TBEvenNewActivity;

/** Message center, push/reply/system lists and the private chat; amy writes to bob. */
@RunWith(TBRunner.class)
public class MessageTest {
	/**
	 * Deadline passed to Screens.waitFor by shows() and most checks; elsewhere waitFor with a
	 * condition that is never true serves as a plain pause of the given length.
	 */
	private static final long T = 15000;
	private UserInfo bob, amy;
	private String topic;

	@Before
	public void setUp() throws Exception {
		// The order matters: bob signs in before posting, so the topic belongs to bob, and amy
		// signs in last, so every test starts acting as amy until it calls as(bob).
		Screens.fresh();
		bob = signIn("bob");
		topic = post("Tea by the lake", "北京");
		amy = signIn("amy");
	}

	@Test
	public void centerShowsConversationsAndCountersAndClearsTheFeedBadge() throws Exception {
		// Gives bob exactly one push, one reply and one chat message from amy, so each counter
		// below reads "1".
		amyPushesRepliesAndWrites();
		as(bob);
		ActivityController<TBEvenNewActivity> feed = Robolectric.buildActivity(TBEvenNewActivity.class).setup();
		View badge = feed.get().findViewById(R.id.even_msg_count);
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE, T));
		feed.get().findViewById(R.id.even_iv_msg).performClick();
		// The feed is paused while the center is open and resumed after it finishes; the badge is
		// expected to be GONE only after that resume.
		feed.pause();
		TBMsgActivity center = opened(TBMsgActivity.class);
		shows(center, "[amy] [Hi bob] [Just now]");
		assertEquals("1", text(center, R.id.msg_push_count));
		assertEquals("1", text(center, R.id.msg_reply_count));
		assertEquals("1", text(center, R.id.msg_sys_count));
		ImageView avatar = (ImageView) row(list(center), "amy").findViewById(R.id.item_avatar);
		assertTrue(Screens.waitFor(() -> avatar.getDrawable() != null, T));

		center.findViewById(R.id.msg_push).performClick();
		shows(center, "Pushed your topic");
		center.findViewById(R.id.msg_reply).performClick();
		shows(center, "Replied to your topic");
		center.findViewById(R.id.msg_sys).performClick();
		shows(opened(TBSysListActivity.class), "Welcome");
		center.finish();
		feed.resume();
		assertTrue(Screens.waitFor(() -> badge.getVisibility() == View.GONE, T));
		// After the center and all three lists were visited, bob's record on the backend must hold
		// zero for all four unread counters.
		assertTrue(Backend.user("bob").contains("\"person\":0,\"system\":0,\"reply_by\":0,\"pushed_by\":0"));
	}

	@Test
	public void centerPagesConversationsAndShowsDotsAboveNine() throws Exception {
		// 21 users each start a conversation with bob, and the first 10 of them also push bob's
		// topic, so the push count is 10 and the reply count 0.
		for (int i = 0; i < 21; i++) {
			signIn("u" + i);
			new SendMsgModel().sendMeg(bob.get_id(), "note " + i, null, null, null);
			if (i < 10)
				TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI, topic));
		}
		as(bob);
		TBMsgActivity center = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		// The first page holds 20 conversations; the extra 3 adapter rows are not conversations,
		// so 23 rows means a full page.
		assertTrue(Screens.waitFor(() -> list(center).getAdapter().getCount() == 20 + 3, T));
		// A count above nine is shown as "..", not as the number.
		assertEquals("..", text(center, R.id.msg_push_count));
		// With no replies the counter is hidden, not shown as "0".
		assertEquals(View.GONE, center.findViewById(R.id.msg_reply_count).getVisibility());
		loadMore(list(center));
		assertTrue(Screens.waitFor(() -> list(center).getAdapter().getCount() == 21 + 3, T));
		// With 24 rows, the oldest conversation, note 0, sits at position 22, just before the last
		// row that loadMore() uses as the footer.
		assertEquals("note 0", ((PersonMessageInfo) list(center).getItemAtPosition(22)).getMessage());
		loadMore(list(center));
		// The third page has nothing left, so after a pause for any late response the count must
		// still be 24.
		Screens.waitFor(() -> false, 1000);
		assertEquals(21 + 3, list(center).getAdapter().getCount());
	}

	@Test
	public void conversationPageThatFailsLeavesLoadMoreReady() throws Exception {
		for (int i = 0; i < 21; i++) {
			signIn("u" + i);
			new SendMsgModel().sendMeg(bob.get_id(), "note " + i, null, null, null);
		}
		as(bob);
		TBMsgActivity center = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> list(center).getAdapter().getCount() == 20 + 3, T));
		// Clearing the backend makes the next page request fail.
		Backend.reset();
		loadMore(list(center));
		// The footer view is fetched once and checked twice, which relies on the adapter handing
		// back the same footer instance.
		View footer = list(center).getAdapter().getView(list(center).getCount() - 1, null, list(center));
		// Right after the tap the footer no longer reads "Load more"; once the failed request ends
		// it must read so again, or paging would be stuck.
		assertNull(find(footer, "Load more"));
		assertTrue(Screens.waitFor(() -> find(footer, "Load more") != null, T));
	}

	@Test
	public void pushAndReplyListsMarkWhatIsNewAndOpenTheTopic() throws Exception {
		amyPushesRepliesAndWrites();
		as(bob);
		TBMsgActivity center = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		center.findViewById(R.id.msg_push).performClick();
		shows(center, "[amy] [Pushed your topic: Tea by the lake]");
		// msg_mark flags an entry bob has not seen before.
		assertEquals(View.VISIBLE, row(list(center), "amy").findViewById(R.id.msg_mark).getVisibility());
		center.findViewById(R.id.msg_reply).performClick();
		shows(center, "[amy] [Replied to your topic: Tea by the lake]");
		View reply = row(list(center), "amy");
		assertEquals(View.VISIBLE, reply.findViewById(R.id.msg_mark).getVisibility());
		list(center).performItemClick(reply, list(center).getPositionForView(reply), 0);
		shows(opened(TBTopicActivity.class), "Tea by the lake");

		// A new push from carl after bob has already opened the push list once.
		signIn("carl");
		TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI, topic));
		as(bob);
		TBMsgActivity again = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		again.findViewById(R.id.msg_push).performClick();
		shows(again, "[carl]");
		shows(again, "[amy]");
		assertEquals(View.VISIBLE, row(list(again), "carl").findViewById(R.id.msg_mark).getVisibility());
		// amy's push was seen in the first visit, so only carl's entry keeps the mark.
		assertEquals(View.GONE, row(list(again), "amy").findViewById(R.id.msg_mark).getVisibility());
	}

	@Test
	public void systemMessagesLinkToTopicAndPublishAndDeleteAll() throws Exception {
		String kite = post("Amy's kite", "北京");
		// Sends bob a request from amy to push her own topic, which appears as a system message.
		new TuiToBraneLiaModel().sendTuiToBranelia(kite, bob.get_id());
		as(bob);
		TBMsgActivity center = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		center.findViewById(R.id.msg_sys).performClick();
		TBSysListActivity sys = opened(TBSysListActivity.class);
		// The link text "View" follows the title directly in the described text, with no space
		// between them.
		shows(sys, "[amy asks you to push Amy's kiteView]");
		shows(sys, "[Welcome to Branelia! Publish your first topic.]");
		tapLink(find(sys.getWindow().getDecorView(), "amy asks"), "View");
		shows(opened(TBTopicActivity.class), "Amy's kite");
		tapLink(find(sys.getWindow().getDecorView(), "Welcome"), "Publish");
		// Publish only starts TBBoActivity; the test checks the queued intent without opening it.
		assertEquals(TBBoActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());

		sys.findViewById(R.id.sys_msg_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete all system messages?", shadowText(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After deleting all, only the 3 rows that are not messages stay in the adapter.
		assertTrue(Screens.waitFor(() -> list(sys).getAdapter().getCount() == 3, T));
		TBSysListActivity reopened = Robolectric.buildActivity(TBSysListActivity.class).setup().get();
		// A fresh screen, after a pause, still shows only those 3 rows, so the deletion reached
		// the backend.
		Screens.waitFor(() -> false, 1500);
		assertEquals(3, list(reopened).getAdapter().getCount());
	}

	@Test
	public void chatFromARowShowsHistoryAndSendsTextTheOtherUserSees() throws Exception {
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
		as(bob);
		TBPersonActivity chat = chatFromCenter("amy");
		shows(chat, "[Hi bob]");
		((EditText) chat.findViewById(R.id.person_et_text)).setText("Hello amy\n\n");
		chat.findViewById(R.id.person_send_button).performClick();
		// The sent text is appended locally at once, after the message already shown, before the
		// backend confirms it.
		assertEquals("Hello amy", messages(chat).get(1).getMessage());
		assertEquals("", ((EditText) chat.findViewById(R.id.person_et_text)).getText().toString());
		// The send counts as one unread message for amy on the backend.
		assertTrue(Screens.waitFor(() -> Backend.user("amy").contains("\"person\":1"), T));

		as(amy);
		TBPersonActivity other = chatFromCenter("bob");
		shows(other, "[Hi bob] [Hello amy]");
	}

	@Test
	public void firstChatFromATopicOpensSendsAndIsDeletedAfterConfirm() throws Exception {
		// As amy: a comment on bob's topic; bob then answers it with amy as the reply target,
		// which puts bob in amy's reply list.
		new TopicReplyModel().sendMeg(topic, "Lovely", null, null, null, null);
		as(bob);
		new TopicReplyModel().sendMeg(topic, "Thanks", null, null, amy.get_id(), "amy");
		as(amy);
		TBMsgActivity center = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		center.findViewById(R.id.msg_reply).performClick();
		shows(center, "[bob] [Replied on a topic: Tea by the lake]");
		View reply = row(list(center), "bob");
		list(center).performItemClick(reply, list(center).getPositionForView(reply), 0);
		TBTopicActivity topicScreen = opened(TBTopicActivity.class);
		shows(topicScreen, "Tea by the lake");
		topicScreen.findViewById(R.id.even_more_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.more_msg).performClick();
		TBPersonActivity chat = opened(TBPersonActivity.class);
		// mMsgId is static and filled asynchronously when the chat opens; there is no history yet,
		// so the list starts empty.
		assertTrue(Screens.waitFor(() -> TBPersonActivity.mMsgId != null, T));
		assertEquals(0, messages(chat).size());
		((EditText) chat.findViewById(R.id.person_et_text)).setText("Nice tea");
		chat.findViewById(R.id.person_send_button).performClick();
		assertTrue(Screens.waitFor(() -> Backend.user("bob").contains("\"person\":1"), T));

		chat.findViewById(R.id.person_msg_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the confirm dialog keeps the one sent message.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.waitFor(() -> false, 500);
		assertEquals(1, messages(chat).size());
		chat.findViewById(R.id.person_msg_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> messages(chat).isEmpty(), T));
		TBMsgActivity after = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		// After deleting, amy's center shows the system count and no longer lists "Nice tea".
		assertTrue(Screens.waitFor(() -> "1".equals(text(after, R.id.msg_sys_count)), T));
		assertFalse(Screens.describe(after).contains("Nice tea"));
		as(bob);
		// Deleting affects only amy's side; bob still sees the message.
		shows(Robolectric.buildActivity(TBMsgActivity.class).setup().get(), "[amy] [Nice tea]");
	}

	@Test
	public void voiceOfTwoSecondsIsUploadedSentAndPlayed() throws Exception {
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
		as(bob);
		TBPersonActivity chat = chatFromCenter("amy");
		shows(chat, "[Hi bob]");
		// Switches the input from text to the hold-to-record button.
		chat.findViewById(R.id.person_send_type).performClick();
		View hold = chat.findViewById(R.id.person_recoder_btn);
		assertEquals(View.VISIBLE, hold.getVisibility());
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		// Pressing and releasing at once is too short, so a toast appears and nothing is added.
		touch(hold, MotionEvent.ACTION_UP, 0);
		assertEquals("Recording too short", ShadowToast.getTextOfLatestToast());
		assertEquals(1, messages(chat).size());

		touch(hold, MotionEvent.ACTION_DOWN, 0);
		// Holding for 2100 ms passes the two-second minimum.
		Screens.waitFor(() -> false, 2100);
		touch(hold, MotionEvent.ACTION_UP, 0);
		PersonMessageLogInfo mine = messages(chat).get(1);
		// The label is the whole seconds followed by a double quote; a duration of 2.1 gives 2".
		String label = (int) Double.parseDouble(mine.getSound_duration()) + "\"";
		assertTrue(Double.parseDouble(mine.getSound_duration()) >= 2);
		// The test writes known bytes into the recording's local path so that the upload, which
		// starts after release, sends content it can compare.
		byte[] amr = "#!AMR\n voice".getBytes(StandardCharsets.ISO_8859_1);
		File recorded = new File(mine.getSound());
		Files.write(recorded.toPath(), amr);
		try {
			assertTrue(Screens.waitFor(() -> Backend.user("amy").contains("\"person\":1"), T));
		} finally {
			// The recording file is deleted even when the wait fails.
			recorded.delete();
		}

		as(amy);
		TBPersonActivity other = chatFromCenter("bob");
		shows(other, "[" + label + "]");
		PersonMessageLogInfo voice = messages(other).get(1);
		assertEquals(new String(amr, StandardCharsets.ISO_8859_1), new String(
				Backend.file(voice.getSound().replaceFirst("^http://[^/]+/", "")), StandardCharsets.ISO_8859_1));
		// Registering a 2000 ms duration for that source lets the shadow player prepare and start
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getSound()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each player created, so the test can check that exactly one was started.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		find(other.getWindow().getDecorView(), label).performClick();
		assertTrue(Screens.waitFor(() -> players.size() == 1
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED, T));
		assertEquals(DataSource.toDataSource(voice.getSound()), players.get(0).getDataSource());
	}

	@Test
	public void secondClipWhileTheFirstIsUploadingIsRefusedAndTheFirstIsSent() throws Exception {
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
		as(bob);
		TBPersonActivity chat = shows(chatFromCenter("amy"), "[Hi bob]");
		chat.findViewById(R.id.person_send_type).performClick();
		View hold = chat.findViewById(R.id.person_recoder_btn);
		List<File> clips = new ArrayList<File>();
		try {
			for (int i = 1; i <= 2; i++) {
				touch(hold, MotionEvent.ACTION_DOWN, 0);
				// Thread.sleep, not waitFor, holds the button, so the first upload is still
				// running when the second clip is released.
				Thread.sleep(2100);
				touch(hold, MotionEvent.ACTION_UP, 0);
				clips.add(new File(messages(chat).get(i).getSound()));
				// Each clip's path is filled right after its release; clip i is stored at index
				// i-1 of clips.
				Files.write(clips.get(i - 1).toPath(), ("#!AMR\n clip " + i).getBytes(StandardCharsets.ISO_8859_1));
			}
			// The second release is refused with this toast while the first is uploading.
			assertEquals("Uploading…", ShadowToast.getTextOfLatestToast());
			assertTrue(Screens.waitFor(() -> Backend.user("amy").contains("\"person\":1"), T));
		} finally {
			for (File f : clips)
				f.delete();
		}
		as(amy);
		TBPersonActivity other = shows(chatFromCenter("bob"), "[2\"]");
		Screens.waitFor(() -> false, 1000);
		// Only the first clip reaches amy: her chat has the text and one voice message, and that
		// voice holds clip 1's bytes.
		assertEquals(2, messages(other).size());
		assertEquals("#!AMR\n clip 1", new String(Backend.file(messages(other).get(1).getSound()
				.replaceFirst("^http://[^/]+/", "")), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void cancelledRecordingStopsAndSendsNothing() throws Exception {
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
		as(bob);
		TBPersonActivity chat = shows(chatFromCenter("amy"), "[Hi bob]");
		chat.findViewById(R.id.person_send_type).performClick();
		TextView hold = chat.findViewById(R.id.person_recoder_btn);
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		Screens.waitFor(() -> false, 2100);
		touch(hold, MotionEvent.ACTION_CANCEL, 0);
		// Cancelling restores the button's normal label.
		assertEquals(chat.getString(R.string.topic_sound_up), hold.getText().toString());
		Screens.waitFor(() -> false, 1500);
		assertEquals(1, messages(chat).size());
		// Nothing reached the backend: amy has no unread message.
		assertTrue(Backend.user("amy").contains("\"person\":0"));
	}

	@Test
	public void messageThatCannotBeSentIsReported() throws Exception {
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
		as(bob);
		TBPersonActivity chat = shows(chatFromCenter("amy"), "[Hi bob]");
		// No active network makes the send fail with a toast.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		((EditText) chat.findViewById(R.id.person_et_text)).setText("Hello amy");
		chat.findViewById(R.id.person_send_button).performClick();
		assertTrue(Screens.waitFor(() -> "No network connection".equals(ShadowToast.getTextOfLatestToast()), T));
	}

	@Test
	public void chatComesBackAfterTheProcessWasEndedAndWritesToTheSameUser() throws Exception {
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
		as(bob);
		// Screens.restored rebuilds the chat as after the process was ended; the restored screen
		// must still know amy as the recipient.
		TBPersonActivity chat = shows(Screens.restored(shows(chatFromCenter("amy"), "[Hi bob]")), "[Hi bob]");
		((EditText) chat.findViewById(R.id.person_et_text)).setText("Back again");
		chat.findViewById(R.id.person_send_button).performClick();
		assertTrue(Screens.waitFor(() -> Backend.user("amy").contains("\"person\":1"), T));
	}

	@Test
	public void pushWhileChatIsOpenAppendsTheNewMessagesOnce() throws Exception {
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
		as(bob);
		TBPersonActivity chat = chatFromCenter("amy");
		shows(chat, "[Hi bob]");
		((EditText) chat.findViewById(R.id.person_et_text)).setText("Hello amy");
		chat.findViewById(R.id.person_send_button).performClick();
		assertTrue(Screens.waitFor(() -> Backend.user("amy").contains("\"person\":1"), T));
		as(amy);
		new SendMsgModel().sendMeg(bob.get_id(), "How are you", null, null, null);
		new SendMsgModel().sendMeg(bob.get_id(), "See you", null, null, null);
		as(bob);
		// The same push broadcast arrives twice; each one makes the open chat fetch new messages,
		// and the second must add nothing.
		for (int i = 0; i < 2; i++) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
					.putExtra(JPushInterface.EXTRA_MESSAGE, "amy: new message"));
			shows(chat, "[Hi bob] [Hello amy] [How are you] [See you] [Voice]");
			Screens.waitFor(() -> false, 1000);
		}
		// 4 message rows: the two from amy, bob's reply and the two new ones counted once.
		assertEquals(4, messages(chat).size());
	}

	@Test
	public void pullLoadsOlderMessagesUntilTheFirst() throws Exception {
		for (int i = 1; i <= 25; i++)
			new SendMsgModel().sendMeg(bob.get_id(), "m" + i, null, null, null);
		as(bob);
		TBPersonActivity chat = chatFromCenter("amy");
		// The chat loads the newest 20 of 25, so the first shown is m6.
		assertTrue(Screens.waitFor(() -> messages(chat).size() == 20, T));
		assertEquals("m6", messages(chat).get(0).getMessage());
		for (int pull = 0; pull < 2; pull++) {
			ListView list = list(chat);
			// The list must be at its top for the pull to count, hence the selection and short
			// pause.
			list.setSelection(0);
			Screens.waitFor(() -> false, 300);
			touch(list, MotionEvent.ACTION_DOWN, 0);
			// A drag down to 600 pixels below the touch point triggers the load of older messages.
			touch(list, MotionEvent.ACTION_MOVE, 200);
			touch(list, MotionEvent.ACTION_MOVE, 600);
			touch(list, MotionEvent.ACTION_UP, 600);
			// The first pull adds m1 to m5; the second finds nothing older and must keep 25 rows.
			assertTrue(Screens.waitFor(() -> messages(chat).size() == 25, T));
			Screens.waitFor(() -> false, 1000);
		}
		assertEquals("m1", messages(chat).get(0).getMessage());
		assertEquals("m25", messages(chat).get(24).getMessage());
		assertEquals(25, messages(chat).size());
	}

	@Test
	public void listsFromTheServerSurviveSerialization() throws Exception {
		amyPushesRepliesAndWrites();
		as(bob);
		// Each list the server returns is written with Java serialization and read back.
		for (Serializable list : new Serializable[] { new PushMsgListModel().getPushMsgListInfo(),
				new ReplyMsgListModel().getReplyMsgListInfo(), new SysMsgListModel().getSysMsgListInfo(),
				new PersonModel().getPsersonInfo(amy.get_id()), new CommentListModel().getCommentOneInfo(topic) }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(list);
			Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			// Comparing the JSON of both objects checks every field value survived the round trip.
			assertEquals(new Gson().toJson(list), new Gson().toJson(copy));
		}
	}

	// ---- helpers

	private void amyPushesRepliesAndWrites() throws Exception {
		// Runs as whoever is signed in, amy after setUp: sets her avatar, pushes bob's topic,
		// comments on it and writes to bob.
		UserInfo._avatar = "http://cdn.service.example/tuimi/mask/amy.jpg";
		new me.branelia.setting.model.UpdateModel().updateAvatar();
		TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI, topic));
		new TopicReplyModel().sendMeg(topic, "Lovely", null, null, null, null);
		new SendMsgModel().sendMeg(bob.get_id(), "Hi bob", null, null, null);
	}

	/** The user's message center, and from its row of the other user the chat. */
	private static TBPersonActivity chatFromCenter(String other) {
		TBMsgActivity center = Robolectric.buildActivity(TBMsgActivity.class).setup().get();
		// Waits for the row first, since row() only searches rows already laid out and throws
		// otherwise.
		shows(center, "[" + other + "]");
		View row = row(list(center), other);
		list(center).performItemClick(row, list(center).getPositionForView(row), 0);
		return opened(TBPersonActivity.class);
	}

	private static <A extends Activity> A opened(Class<A> c) {
		// Takes queued intents in order, discarding non-matching ones, until one starts class c;
		// it throws if none does.
		for (Intent i; (i = Screens.nextIntent()) != null;)
			if (i.getComponent().getClassName().equals(c.getName()))
				return c.cast(Screens.open(i));
		throw new AssertionError("not started: " + c.getName());
	}

	private static <A extends Activity> A shows(A a, String s) {
		// Polls the screen description for s until T and fails with the whole description; returns
		// the activity so calls can be chained.
		if (!Screens.waitFor(() -> Screens.describe(a).contains(s), T))
			throw new AssertionError("no " + s + " in " + Screens.describe(a));
		return a;
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// A hidden view yields null, so assertEquals("1", ...) also fails when the counter is not
		// visible.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	private static String shadowText(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d).getMessage().toString();
	}

	private static ListView list(Activity a) {
		// Screens with no msg_list fall back to the list id.
		View v = a.findViewById(R.id.msg_list);
		return (ListView) (v != null ? v : a.findViewById(R.id.list));
	}

	private static List<PersonMessageLogInfo> messages(Activity chat) {
		List<PersonMessageLogInfo> l = new ArrayList<PersonMessageLogInfo>();
		ListView list = list(chat);
		// Keeps only rows holding PersonMessageLogInfo, skipping rows of other types.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof PersonMessageLogInfo)
				l.add((PersonMessageLogInfo) list.getAdapter().getItem(i));
		return l;
	}

	/** The shown row of the list that holds the text. */
	private static View row(ListView list, String s) {
		// Searches only children currently laid out, so rows scrolled out of view are not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), s) != null)
				return list.getChildAt(i);
		throw new AssertionError("no row " + s);
	}

	private static TextView find(View v, String s) {
		// Matches by prefix, depth-first in child order, returning the first hit.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(s))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), s);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Taps the link whose text is the given one, as LinkMovementMethod would. */
	private static void tapLink(TextView t, String link) {
		Spanned text = (Spanned) t.getText();
		// The span whose covered text equals link exactly gets onClick called directly.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link)) {
				span.onClick(t);
				return;
			}
		throw new AssertionError("no link " + link + " in " + text);
	}

	/** Taps the list's "Load more" row. */
	private static void loadMore(ListView list) {
		// The last adapter position is taken as the footer; clicking the parent of its "Load more"
		// text triggers the load.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		((View) find(footer, "Load more").getParent()).performClick();
	}

	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// The event sits at x 10, and y is 10 plus the offset, so moves with growing y drag
		// downward.
		MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10 + y, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled once dispatched.
		e.recycle();
	}
}
