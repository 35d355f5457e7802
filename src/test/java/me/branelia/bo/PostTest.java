/*
 * Drives the post screen against the backend. setUp registers a user, loads the feed and drains
 * its intents. Each test opens the post screen from the feed's button and sends text with a preset
 * background, a picked photo or a forced failure. Results are read back in several ways: from the
 * feed's or tag screen's first topic after pause and resume, from the static mTopic field, from
 * toasts and dialogs, or from the bytes the backend stored. tearDown clears both static mTopic
 * fields so one test's post cannot show up in another's assertNull.
 */
package me.branelia.bo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import me.branelia.AppStart;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBBannerActivity;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.main.register.model.RegisterModel;

/** Posting from TBBoActivity: a preset background or a gallery photo. */
@RunWith(TBRunner.class)
public class PostTest {
	private ActivityController<TBEvenNewActivity> feed;

	@Before
	public void setUp() throws Exception {
		Screens.fresh();
		// Sets a device location; the preset test later waits for an address text on the post
		// screen.
		AppStart.device(39.91, 116.40);
		TBSqlite.getInstance().insert(new RegisterModel().registerUser("amy", "123456"));
		feed = Robolectric.buildActivity(TBEvenNewActivity.class).setup();
		// The feed must finish its first load, with its loading view gone, before tests click its
		// buttons.
		assertTrue(Screens.waitFor(() -> feed.get().findViewById(R.id.load_layout).getVisibility() == View.GONE, 15000));
		// Drains the intents started during setup, so nextIntent() in a test returns the one that
		// test caused.
		while (Screens.nextIntent() != null)
			;
	}

	@After
	public void tearDown() {
		// Static fields outlive the activities, so they are reset after each test.
		TBEvenNewActivity.mTopic = null;
		TBBannerActivity.mTopic = null;
	}

	@Test
	public void presetBackgroundPostFromTheFeedTopsTheFeed() {
		TBBoActivity bo = openBo();
		String[] masks = bo.getResources().getStringArray(R.array.bo_image_array);
		// A fresh post screen starts with one of the preset backgrounds from the resource array.
		assertTrue(bo.mImageUrl, Arrays.asList(masks).contains(bo.mImageUrl));
		TextView address = bo.findViewById(R.id.bo_address);
		assertTrue(Screens.waitFor(() -> "北京市东城区东长安街".equals(address.getText().toString()), 10000));

		bo.findViewById(R.id.bo_bg_btn).performClick();
		View pages = bo.findViewById(R.id.bo_bg_layout);
		assertEquals(View.VISIBLE, pages.getVisibility());
		Screens.waitFor(() -> pages.getWidth() > 0, 2000);
		// A left swipe moves the background pager to its second page. The indicator shows this by
		// making the second sign the gray one and the first transparent.
		swipeLeft(pages);
		assertEquals(R.drawable.sign_gray_oval, shadowOf(bo.findViewById(R.id.bo_page_sign_two).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.sign_trans_oval, shadowOf(bo.findViewById(R.id.bo_page_sign_one).getBackground()).getCreatedFromResId());
		bo.findViewById(R.id.mask_11).performClick();
		// mask_11 is the eleventh preset, which is masks[10] counting from zero.
		assertEquals(masks[10], bo.mImageUrl);
		assertEquals(R.drawable.mask_big_11, shadowOf(((ImageView) bo.findViewById(R.id.bo_image)).getDrawable()).getCreatedFromResId());

		send(bo, "Spring is here");
		assertTrue(Screens.waitFor(bo::isFinishing, 15000));
		// Pausing and resuming lets the feed reload, so the new topic is its first topic item.
		feed.pause().resume();
		TopicInfo top = firstTopic(feed.get());
		assertEquals("Spring is here", top.getText());
		assertEquals(masks[10], top.getImage());
		// A preset background is posted with a width of 640.
		assertEquals(640, top.getImage_width());
		assertEquals("北京市东城区东长安街", top.getPublish_geo_detail().getAddress());
	}

	@Test
	public void joiningATagPrefillsItAndTheTopicTopsTheTagList() {
		TopicInfo banner = new TopicInfo();
		banner.setTag("tea");
		TBBannerActivity.interActivity(feed.get(), banner);
		// Robolectric records started activities without launching them, so the tag screen is
		// built from the recorded intent.
		ActivityController<TBBannerActivity> tags = Robolectric.buildActivity(TBBannerActivity.class, Screens.nextIntent()).setup();
		tags.get().findViewById(R.id.banner_join).performClick();
		TBBoActivity bo = (TBBoActivity) Screens.open(Screens.nextIntent());
		EditText text = bo.findViewById(R.id.bo_text);
		// Joining a tag prefills the text with the tag between # signs.
		assertEquals("#tea#", text.getText().toString());

		send(bo, "#tea# green");
		assertTrue(Screens.waitFor(bo::isFinishing, 15000));
		tags.pause().resume();
		assertEquals("#tea# green", firstTopic(tags.get()).getText());
	}

	@Test
	public void emptyTextSendsNothingAndLeavingAsksFirst() {
		TBBoActivity bo = openBo();
		bo.findViewById(R.id.send).performClick();
		assertEquals(bo.getString(R.string.bo_text_input), ShadowToast.getTextOfLatestToast());
		// The condition never holds, so this only waits out the limit, giving any post that was
		// sent anyway time to set mTopic.
		Screens.waitFor(() -> false, 1000);
		assertNull(TBEvenNewActivity.mTopic);

		bo.findViewById(R.id.back).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bo.getString(R.string.bo_cancel), shadowOf(ask).getMessage().toString());
		// The negative button closes the dialog and keeps the screen open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog stay = ask;
		assertTrue(Screens.waitFor(() -> !stay.isShowing(), 2000));
		assertFalse(bo.isFinishing());
		// The back key asks the same question; the positive button then finishes the screen.
		bo.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(bo::isFinishing, 2000));
	}

	@Test
	public void galleryPhotoIsUploadedAndPostedWithItsSize() throws Exception {
		TBBoActivity bo = openBo();
		File upload = pick(bo, photo(800, 600));
		assertTrue(((ImageView) bo.findViewById(R.id.bo_image)).getDrawable() instanceof BitmapDrawable);
		send(bo, "My photo");
		assertTrue(Screens.waitFor(bo::isFinishing, 15000));
		// The post screen leaves the published topic in this static field.
		TopicInfo t = TBEvenNewActivity.mTopic;
		assertTrue(t.getImage(), t.getImage().startsWith("http://cdn.service.example/"));
		// 27 is the length of the prefix checked just above, so the rest is the key the backend
		// stored the upload under.
		byte[] stored = Backend.file(t.getImage().substring(27));
		// The stored bytes must equal the processed file the screen prepared, not the original
		// photo.
		assertArrayEquals(Files.readAllBytes(upload.toPath()), stored);
		assertEquals(640, t.getImage_width());
		// Scaling 800×600 down to a width of 640 keeps the 4:3 ratio, which gives a height of 480.
		assertEquals(480, t.getImage_height());
		// the photo, scaled down from 800 px, keeps its colour
		int c = BitmapFactory.decodeByteArray(stored, 0, stored.length).getPixel(320, 240);
		// JPEG coding and scaling move colours slightly, so the summed distance of the three
		// channels from 0xcc8844 must stay under 24.
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0xcc) + Math.abs(Color.green(c) - 0x88) + Math.abs(Color.blue(c) - 0x44) < 24);
	}

	@Test
	public void failedUploadShowsItsMessageAndKeepsTheScreen() throws Exception {
		TBBoActivity bo = openBo();
		File upload = pick(bo, photo(300, 300));
		// Deleting the processed file before sending makes the upload fail.
		assertTrue(upload.delete());
		send(bo, "Lost photo");
		assertTrue(Screens.waitFor(() -> bo.getString(R.string.bo_fail).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertFalse(bo.isFinishing());
		// The screen keeps the local file as its image after the failure.
		assertEquals(upload.getPath(), bo.mImageUrl);
		assertNull(TBEvenNewActivity.mTopic);
	}

	@Test
	public void failedPublishClosesTheLoadDialogAndKeepsTheScreen() {
		TBBoActivity bo = openBo();
		UserInfo amy = TBSqlite.getInstance().getUser();
		// The signed-in user gets a session id the backend rejects, so publishing ends with the
		// session-expired message.
		amy.setSession_id("expired");
		Screens.as(amy);
		send(bo, "Too late");
		// Right after send, the latest dialog is the loading dialog, which must close when the
		// request fails.
		Dialog load = ShadowDialog.getLatestDialog();
		assertTrue(load.isShowing());
		assertTrue(Screens.waitFor(() -> !load.isShowing(), 10000));
		assertEquals("Your session has expired, please log in again", ShadowToast.getTextOfLatestToast());
		assertFalse(bo.isFinishing());
	}

	@Test
	public void unreadablePickIsRefused() throws Exception {
		TBBoActivity bo = openBo();
		String mask = bo.mImageUrl;
		File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.jpg");
		bo.findViewById(R.id.bo_photo).performClick();
		Intent request = shadowOf(bo).getNextStartedActivityForResult().intent;
		// A file URI for a file that does not exist leads to the size-error toast.
		shadowOf(bo).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		assertTrue(Screens.waitFor(() -> bo.getString(R.string.image_size_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// A result with no data shows the image-error toast at once, without waiting.
		shadowOf(bo).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertEquals(bo.getString(R.string.image_error), ShadowToast.getTextOfLatestToast());
		// Neither refused pick replaces the preset background.
		assertEquals(mask, bo.mImageUrl);
	}

	private TBBoActivity openBo() {
		feed.get().findViewById(R.id.even_iv_bo).performClick();
		// The feed's post button starts the post screen, which Screens.open builds from that
		// intent.
		return (TBBoActivity) Screens.open(Screens.nextIntent());
	}

	private static void send(TBBoActivity bo, String text) {
		((EditText) bo.findViewById(R.id.bo_text)).setText(text);
		bo.findViewById(R.id.send).performClick();
	}

	/** Picks the photo in the gallery; returns the processed file that the screen will upload. */
	private static File pick(TBBoActivity bo, File photo) {
		bo.findViewById(R.id.bo_photo).performClick();
		Intent request = shadowOf(bo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(bo).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The picked photo is processed into a local file. The wait ends when mImageUrl stops
		// being a preset URL starting with http and holds that file's path.
		assertTrue(Screens.waitFor(() -> !bo.mImageUrl.startsWith("http"), 10000));
		return new File(bo.mImageUrl);
	}

	private static File photo(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// One solid colour, so any pixel of the upload can be checked against it.
		b.eraseColor(0xffcc8844);
		// The width in the name keeps photos of different sizes in separate files.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + w + ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float w = v.getWidth();
		// One pointer moves from 80% to 20% of the width over 150 ms, a leftward drag along y=10.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.2f, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.2f, 10, 0));
	}

	private static TopicInfo firstTopic(Activity screen) {
		ListAdapter ad = ((ListView) screen.findViewById(R.id.even_list)).getAdapter();
		// Skips adapter items that are not TopicInfo and returns the first topic, or null when
		// there is none.
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof TopicInfo)
				return (TopicInfo) ad.getItem(i);
		return null;
	}
}
