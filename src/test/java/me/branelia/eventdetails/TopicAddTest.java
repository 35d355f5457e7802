/*
 * Drives the topic composer screen: a picture is picked from the home screen or passed in
 * directly, then text, place, category and a hold-to-record sound are added, the topic is
 * submitted, and the test checks it on the near tab and in the backend store. setUp resets shared
 * screens and static fields of TBEvenCateActivity, removes any recording left on disk and signs
 * in, so each test starts with no known location and no sound. Screens.nextIntent hands over the
 * intents the app started, in the order it started them, and Screens.open builds the screen for
 * one of them. touch feeds raw down and up events to the record button.
 */
package me.branelia.eventdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import me.branelia.R;
import me.branelia.AppStart;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.core.model.TopicInfo;
import me.branelia.eventdetails.activity.TBAudioUtil;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.events.OldHomeTest;
import me.branelia.events.activity.TBEvenCateActivity;

@RunWith(TBRunner.class)
public class TopicAddTest {
	/**
	 * Picture file from OldHomeTest.picture, used as the picked image in every test.
	 */
	File jpg;

	@Before
	public void setUp() throws Exception {
		Screens.fresh();
		// Static fields outlive a single test, so the location is cleared here; no position is
		// known until AppStart.device sets one, and the third test depends on that.
		TBEvenCateActivity.mLocation = null;
		TBEvenCateActivity.type = 1;
		// The recorder writes to this one static path, so a recording left by an earlier test is
		// removed first.
		new File(TBAudioUtil.FILE).delete();
		jpg = OldHomeTest.picture();
		OldHomeTest.signIn("me");
	}

	@Test
	public void postWithPictureAndSoundFromTheHomeShowsOnTheNearTab() throws Exception {
		// The device position is set before the home screen opens, so the composer gets a location
		// that reverse-geocodes to the address asserted below.
		AppStart.device(39.91, 116.40);
		Activity home = OldHomeTest.home();
		home.findViewById(R.id.even_iv_bo).performClick();
		// Picks the photo source in the dialog opened by the home screen's post button; the picker
		// intent comes next and is answered with the jpg, which the home screen passes on to the
		// composer.
		ShadowDialog.getLatestDialog().findViewById(R.id.image_photo).performClick();
		Intent pick = Screens.nextIntent();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		TBTopicAddActivity add = (TBTopicAddActivity) Screens.open(Screens.nextIntent());
		add.findViewById(R.id.bo_image).performClick();
		// Tapping the thumbnail opens a large-image screen; the test waits up to 10 seconds for
		// its drawable to be set.
		ImageView big = Screens.open(Screens.nextIntent()).findViewById(R.id.large_image);
		assertTrue(Screens.waitFor(() -> big.getDrawable() != null, 10000));
		TextView address = add.findViewById(R.id.bo_address);
		// The address arrives asynchronously, and the assertion message shows the last text seen
		// if the wait times out.
		assertTrue(address.getText().toString(), Screens.waitFor(() -> "北京市东城区".equals(address.getText().toString()), 10000));
		((EditText) add.findViewById(R.id.bo_text)).setText("first post");
		// "first post" is 10 characters, so the counter reads 10 of 140.
		assertEquals("10/140", ((TextView) add.findViewById(R.id.bo_text_count)).getText().toString());

		View sound = add.findViewById(R.id.bo_sound_btn);
		// Holding the button starts recording; a waitFor whose condition is never true simply lets
		// about 2.3 seconds pass, so this recording is kept, unlike the immediate release in the
		// second test.
		touch(sound, MotionEvent.ACTION_DOWN);
		Screens.waitFor(() -> false, 2300);
		// The recording's content is written before release; the same bytes are compared on the
		// backend at the end.
		Files.write(new File(TBAudioUtil.FILE).toPath(), "#!AMR\nvoice".getBytes());
		touch(sound, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, add.findViewById(R.id.bo_sound_delete_btn).getVisibility());
		// Gives ShadowMediaPlayer a 2000 ms duration for the file, so pressing the button again
		// plays it back, which the selected state shows.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TBAudioUtil.FILE), new ShadowMediaPlayer.MediaInfo(2000, 0));
		touch(sound, MotionEvent.ACTION_DOWN);
		assertTrue(sound.isSelected());
		touch(sound, MotionEvent.ACTION_UP);

		// bo_life picks a category; without one, submit stops with "Please choose a category", as
		// the second test shows.
		add.findViewById(R.id.bo_life).performClick();
		add.findViewById(R.id.topic_add_btn).performClick();
		// A one-element array lets the lambda keep the intent it took, because a captured local
		// must be effectively final.
		Intent[] next = new Intent[1];
		assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null, 15000));
		assertTrue(add.isFinishing());
		Activity back = Screens.open(next[0]);
		// The near list is the static adapter's list in TBEvenCateActivity, and the new topic
		// shows up there asynchronously.
		List<TopicInfo> near = TBEvenCateActivity.mNearAllAdapter.getList();
		assertTrue(Screens.waitFor(() -> near.size() == 1, 10000));
		assertEquals(View.VISIBLE, back.findViewById(R.id.even_near).getVisibility());
		String row = OldHomeTest.texts(back.findViewById(R.id.even_near_list));
		// The shown row carries the text and a 3" label, while the stored sound_duration checked
		// below is "2".
		assertTrue(row, row.contains("[first post]") && row.contains("[3\"]"));
		TopicInfo t = near.get(0);
		assertEquals("2", t.getSound_duration());
		// Uploaded files are looked up in the backend by stripping the CDN prefix from their URL;
		// the sound bytes must match what was written.
		assertEquals("#!AMR\nvoice", new String(Backend.file(t.getSound().replace("http://cdn.service.example/", ""))));
		assertNotNull(Backend.file(t.getImage().replace("http://cdn.service.example/", "")));
	}

	@Test
	public void missingTextPlaceOrCategoryAndRecordingLimits() throws Exception {
		// Opens the composer directly with the picture path and an empty second argument; no
		// location is known yet because setUp cleared it and no device position is set.
		TBTopicAddActivity.interActivity(Robolectric.buildActivity(Activity.class).setup().get(), jpg.getPath(), "");
		TBTopicAddActivity add = (TBTopicAddActivity) Screens.open(Screens.nextIntent());
		View submit = add.findViewById(R.id.topic_add_btn), sound = add.findViewById(R.id.bo_sound_btn);
		View delete = add.findViewById(R.id.bo_sound_delete_btn);
		submit.performClick();
		// Each submit stops at the first missing item, checked in this order: text, then location,
		// then category.
		assertEquals("Please write something", ShadowToast.getTextOfLatestToast());
		EditText field = add.findViewById(R.id.bo_text);
		// Appending "hel\nlo\n\n" leaves "hello", so the field drops line breaks.
		field.getText().append("hel\nlo\n\n");
		assertEquals("hello", field.getText().toString());
		submit.performClick();
		// Without a location the submit only reports that it is waiting; the device position is
		// set right after.
		assertEquals("Getting your location…", ShadowToast.getTextOfLatestToast());
		AppStart.device(39.91, 116.40);

		// A press released at once is refused as too short, and no delete button appears.
		touch(sound, MotionEvent.ACTION_DOWN);
		touch(sound, MotionEvent.ACTION_UP);
		assertEquals("Recording too short", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, delete.getVisibility());
		touch(sound, MotionEvent.ACTION_DOWN);
		// Sending message 91 to the timer handler while the button is held ends in a kept
		// recording whose duration reads "90".
		add.timeHandler.sendEmptyMessage(91);
		Screens.waitFor(() -> true, 0);
		touch(sound, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertEquals("90", TBTopicAddActivity.sound_duration);
		delete.performClick();
		// Delete asks for confirmation; its positive button removes the recording and hides the
		// delete button again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> delete.getVisibility() == View.GONE, 2000));

		// a fix whose city the location service could not name: the geocoder gives the place
		add.onLocationChanged(OldHomeTest.cityless(39.91, 116.40));
		TextView address = add.findViewById(R.id.bo_address);
		assertTrue(Screens.waitFor(() -> address.getText().toString().startsWith("北京市东城区"), 10000));
		submit.performClick();
		assertEquals("Please choose a category", ShadowToast.getTextOfLatestToast());
		// Refused submits publish nothing: the backend user record still reads published 0.
		assertTrue(Backend.user("me").contains("\"published\":0"));

		// Once the news category is chosen, the submit goes through and the composer finishes.
		add.findViewById(R.id.bo_news).performClick();
		submit.performClick();
		assertTrue(Screens.waitFor(() -> add.isFinishing(), 15000));
		Screens.open(Screens.nextIntent());
		List<TopicInfo> near = TBEvenCateActivity.mNearAllAdapter.getList();
		assertTrue(Screens.waitFor(() -> near.size() == 1, 10000));
		// The city comes from the geocoder even though the location update carried none, and there
		// is no sound because the recording was deleted.
		assertEquals("北京市", near.get(0).getCity());
		assertNull(near.get(0).getSound());
	}

	@Test
	public void leavingBeforeAFixStopsTheLocationUpdates() throws Exception {
		// The composer is built through an ActivityController so the test can drive it through
		// pause, stop and destroy.
		TBTopicAddActivity.interActivity(Robolectric.buildActivity(Activity.class).setup().get(), jpg.getPath(), "");
		ActivityController<TBTopicAddActivity> c = Robolectric.buildActivity(TBTopicAddActivity.class, Screens.nextIntent()).setup();
		c.get().findViewById(R.id.back).performClick();
		// Back opens a dialog, and its cancel button leaves the composer before any location
		// arrives.
		ShadowDialog.getLatestDialog().findViewById(R.id.bo_cancel_btn).performClick();
		c.pause().stop().destroy();
		AppStart.device(39.91, 116.40);
		// Only after destroy does the device get a position and the clock advance 10 seconds;
		// mLocation staying null shows the destroyed composer no longer receives updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Screens.waitFor(() -> TBEvenCateActivity.mLocation != null, 3000);
		assertNull(TBEvenCateActivity.mLocation);
	}

	@Test
	public void pickThatIsNoPictureIsRefused() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from a file that is no picture
		File notes = new File(jpg.getParentFile(), "notes.txt");
		Files.write(notes.toPath(), "not a picture".getBytes());
		Activity home = OldHomeTest.home();
		home.findViewById(R.id.even_iv_bo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image_photo).performClick();
		shadowOf(home).receiveResult(Screens.nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		// A picked file that decodes to no bitmap makes the composer finish at once with a toast.
		assertTrue(Screens.open(Screens.nextIntent()).isFinishing());
		assertEquals("Could not read the picture", ShadowToast.getTextOfLatestToast());

		// Second half: the composer is opened with a valid picture, then its picture is replaced
		// through the back dialog with a file that is not a picture.
		TBTopicAddActivity.interActivity(home, jpg.getPath(), "");
		TBTopicAddActivity add = (TBTopicAddActivity) Screens.open(Screens.nextIntent());
		// Reset so that the toast asserted below can only come from this second pick.
		ShadowToast.reset();
		add.findViewById(R.id.back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bo_photo).performClick();
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(notes)));
		assertEquals("Could not read the picture", ShadowToast.getTextOfLatestToast());
		// The refused pick keeps the earlier picture in place.
		assertTrue(((ImageView) add.findViewById(R.id.bo_image)).getDrawable() != null);
	}

	/**
	 * Builds one event at the current uptime at point (5, 5) and dispatches it straight to the
	 * view, so its touch handling sees raw down and up events rather than a click.
	 */
	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}
}
