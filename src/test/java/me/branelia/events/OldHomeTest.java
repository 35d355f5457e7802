/*
 * Tests the event home screen (TBEvenCateActivity) under Robolectric: its city, nearby and
 * nationwide tabs, its topic rows, and the second profile screen of registration. Each test seeds
 * topics by signing in an author and calling TopicAddModel with the add-topic screen's static
 * fields filled in. It then logs the viewer back in and opens the home through interActivity.
 * Assertions read the rendered view tree through texts and row, and they poll with Screens.waitFor
 * because loads finish off the test thread.
 */
package me.branelia.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import me.branelia.R;
import me.branelia.AppStart;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.action.TBActionManager;
import me.branelia.center.activity.TBCenterMeActivity;
import me.branelia.center.activity.TBCenterOtherActivity;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.BannerInfo;
import me.branelia.core.model.GeocoderSearchResponse;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.eventdetails.model.TopicAddModel;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.main.register.activity.TBRegisterDownActivity;
import me.branelia.main.register.model.RegisterModel;
import me.branelia.util.TBFileNameUtil;
import me.branelia.util.TBSoundPlayer;

@RunWith(TBRunner.class)
public class OldHomeTest {
	/**
	 * Category ids that post hands over as a topic's category. The category popup filters the
	 * lists by them.
	 */
	static final String NEWS = "5200b84e34b3d0203e994577", LIFE = "5200b86834b3d0203e994579";

	@Before
	public void setUp() {
		// These fields are static, so a location or tab left by an earlier test in the same JVM
		// would otherwise carry over into the next one.
		Screens.fresh();
		TBEvenCateActivity.mLocation = null;
		TBEvenCateActivity.type = 1;
		// Every test starts with the device at 39.91, 116.40. The city tab expects this position
		// to resolve to 北京.
		AppStart.device(39.91, 116.40);
	}

	@Test
	public void cityTabShowsTheLocatedCityWithBannerCategoriesAndRefresh() throws Exception {
		// Another user posts three topics: two in 北京市 and one in 上海市. The viewer then signs in, so
		// the lists are requested as the viewer.
		UserInfo other = signIn("other");
		post(other, "#walk# Beijing life", LIFE, 39.92, 116.41, "北京市", null);
		post(other, "Beijing news", NEWS, 39.95, 116.30, "北京市", null);
		post(other, "Shanghai news", NEWS, 31.23, 121.47, "上海市", null);
		UserInfo me = signIn("me");
		Activity home = home();
		View city = home.findViewById(R.id.even_city_list);
		assertTrue(Screens.waitFor(() -> texts(city).contains("Beijing news"), 15000));
		// The city list holds only topics whose city matches the located one, so the Shanghai
		// topic must be absent.
		assertTrue(texts(city).contains("Beijing life") && !texts(city).contains("Shanghai"));
		// Topics are posted with the full name 北京市, but the title shows the short form 北京.
		assertEquals("北京", title(home));
		View banner = city.findViewById(R.id.even_iv_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner takes its tag from the #walk# hashtag in the life topic's text.
		assertEquals("walk", ((BannerInfo) banner.getTag()).getTag());

		// Tapping the title opens the category popup. Choosing news drops the life topic and
		// appends " - News" to the title.
		home.findViewById(R.id.even_name).performClick();
		popup(home).findViewById(R.id.even_cate_news).performClick();
		assertTrue(Screens.waitFor(() -> !texts(city).contains("Beijing life"), 10000));
		assertEquals("北京 - News", title(home));

		post(other, "More Beijing news", NEWS, 39.90, 116.39, "北京市", null);
		// post leaves the author logged in, so the viewer is logged back in before refreshing.
		// Otherwise the refresh would be requested as the author.
		login(me);
		// A downward pull at the top of the list refreshes it. The news filter stays in place, so
		// the life topic still does not appear.
		pull(city, 1);
		assertTrue(Screens.waitFor(() -> texts(city).contains("More Beijing news"), 10000));
		assertFalse(texts(city).contains("Beijing life"));

		// a fix whose city the location service could not name: the geocoder names it
		Field actions = TBActionManager.class.getDeclaredField("map");
		actions.setAccessible(true);
		((AMapLocationListener) ((Map<?, ?>) actions.get(TBActionManager.getInstance())).get("city_all"))
				.onLocationChanged(cityless(31.23, 121.47));
		// The news filter survives the city change, so the Shanghai news topic appears.
		assertTrue(Screens.waitFor(() -> texts(city).contains("Shanghai news"), 10000));
		assertEquals("上海", title(home));
	}

	@Test
	public void nearTabListsNearestFirstWithDistanceAndLoadsMoreCountryStartsOnLife() throws Exception {
		UserInfo other = signIn("other");
		for (int i = 0; i < 20; i++)
			post(other, "near " + i, LIFE, 39.91 + 0.001 * i, 116.40, "北京市", null);
		post(other, "Shanghai news", NEWS, 31.23, 121.47, "上海市", null);
		signIn("me");
		Activity home = home();
		View near = home.findViewById(R.id.even_near_list), country = home.findViewById(R.id.even_country_list);
		// Waits for the initial city load to finish before switching tabs.
		assertTrue(Screens.waitFor(() -> texts(home.findViewById(R.id.even_city_list)).contains("near 1"), 15000));
		home.findViewById(R.id.even_radio_near).performClick();
		// This is the adapter's live list held in a static field, so the lambda sees rows as they
		// arrive.
		List<TopicInfo> list = TBEvenCateActivity.mNearAllAdapter.getList();
		assertTrue(Screens.waitFor(() -> list.size() == 20, 10000));
		// Rows are ordered nearest first: the topic at the device comes first and the one 0.019°
		// away comes last.
		assertEquals("near 0", list.get(0).getText());
		assertEquals("near 19", list.get(19).getText());
		// The expected labels [1m] and [112m] fit a row at the device and a row about 111 m north.
		assertTrue(texts(near).contains("[1m]") && texts(near).contains("[112m]"));
		assertEquals("Nearby", title(home));

		// An upward drag at the end of the list loads the next page. Here that page holds only the
		// 21st topic, the distant Shanghai one.
		pull(near, -1);
		assertTrue(Screens.waitFor(() -> list.size() == 21, 10000));
		assertEquals("Shanghai news", list.get(20).getText());
		// The pattern accepts 1000 to 1999 km with optional decimals, e.g. "[1067.3km]", which
		// fits the distance between Beijing and Shanghai.
		assertTrue(texts(near).matches("(?s).*\\[1\\d{3}(\\.\\d+)?km\\].*"));

		home.findViewById(R.id.even_radio_country).performClick();
		assertTrue(Screens.waitFor(() -> texts(country).contains("near 19"), 10000));
		// The nationwide tab starts filtered to Life, so the Shanghai news topic is hidden.
		assertEquals("Nationwide - Life", title(home));
		assertFalse(texts(country).contains("Shanghai"));
		country.scrollTo(0, 400);
		assertTrue(country.getScrollY() > 0);
		// A double tap on the already selected tab scrolls its list back to the top.
		doubleTap(home.findViewById(R.id.even_radio_country));
		assertEquals(0, country.getScrollY());

		home.findViewById(R.id.even_name).performClick();
		// Choosing the "all" category clears the filter, and the title loses its category suffix.
		popup(home).findViewById(R.id.even_cate_all).performClick();
		assertTrue(Screens.waitFor(() -> texts(country).contains("Shanghai news"), 10000));
		assertEquals("Nationwide", title(home));
	}

	@Test
	public void rowsOpenTheTopicAndTheAuthorPushAndPlay() throws Exception {
		UserInfo other = signIn("other");
		// Two topics carry sound keys, and the viewer owns a third topic. This lets the test
		// compare own and foreign avatars.
		post(other, "sound A", LIFE, 39.92, 116.41, "北京市", "a.amr");
		post(other, "sound B", LIFE, 39.92, 116.41, "北京市", "b.amr");
		UserInfo me = signIn("me");
		post(me, "mine", LIFE, 39.92, 116.41, "北京市", null);
		login(me);
		// Each clip's URL is registered with a 3000 ms duration and a 500 ms preparation delay.
		// This lets ShadowMediaPlayer prepare the clip.
		for (String key : new String[] { "a.amr", "b.amr" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://cdn.service.example/" + key),
					new ShadowMediaPlayer.MediaInfo(3000, 500));
		Activity home = home();
		View city = home.findViewById(R.id.even_city_list);
		assertTrue(Screens.waitFor(() -> texts(city).contains("mine") && texts(city).contains("sound B"), 15000));

		row(city, "sound A", R.id.even_image).performClick();
		assertEquals(TBTopicActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
		// An own avatar opens TBCenterMeActivity, while another user's avatar opens
		// TBCenterOtherActivity.
		assertEquals(TBCenterMeActivity.class.getName(), opened(row(city, "mine", R.id.even_avatar)));
		assertEquals(TBCenterOtherActivity.class.getName(), opened(row(city, "sound A", R.id.even_avatar)));

		TextView count = (TextView) row(city, "sound A", R.id.even_tui_count);
		// The first push raises the count to 1. The second push is refused with a toast and leaves
		// the count unchanged.
		count.performClick();
		assertTrue(Screens.waitFor(() -> "1".equals(count.getText().toString()), 10000));
		assertEquals("Pushed", ShadowToast.getTextOfLatestToast());
		count.performClick();
		assertTrue(Screens.waitFor(() -> "You already pushed this".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("1", count.getText().toString());

		View playA = row(city, "sound A", R.id.even_iv_recoder), playB = row(city, "sound B", R.id.even_iv_recoder);
		long tap = SystemClock.uptimeMillis();
		playA.performClick();
		assertEquals(tap, SystemClock.uptimeMillis()); // the tap does not wait while the clip loads
		// Idling 500 ms matches the preparation delay registered above, after which playback has
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(((TopicInfo) playA.getTag()).isPlaying() && TBSoundPlayer.mediaPlayer.isPlaying());
		// Starting clip B stops clip A, so only one row plays at a time.
		playB.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(((TopicInfo) playB.getTag()).isPlaying() && TBSoundPlayer.mediaPlayer.isPlaying());
		assertFalse(((TopicInfo) playA.getTag()).isPlaying());
		// Tapping the playing clip again stops both the row flag and the shared player.
		playB.performClick();
		assertFalse(((TopicInfo) playB.getTag()).isPlaying() || TBSoundPlayer.mediaPlayer.isPlaying());
	}

	@Test
	public void secondProfileScreenSavesProfileAndAvatarThenOpensTheHome() throws Exception {
		signIn("me");
		// interActivity is started from a throwaway host. Screens.nextIntent captures the intent
		// it starts, and Screens.open launches that intent.
		TBRegisterDownActivity.interActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Activity down = Screens.open(Screens.nextIntent());
		EditText nick = down.findViewById(R.id.set_nickname);
		// The nickname field is prefilled with the account name. An empty nickname is refused with
		// a toast before anything is sent.
		assertEquals("me", nick.getText().toString());
		nick.setText("");
		down.findViewById(R.id.set_ok).performClick();
		assertEquals("Please enter a nickname", ShadowToast.getTextOfLatestToast());

		// The trailing newlines are dropped on save. The final check expects "Neo" and "hi there"
		// without them.
		nick.setText("Neo\n\n");
		down.findViewById(R.id.set_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sex_man_btn).performClick();
		((EditText) down.findViewById(R.id.set_sign)).setText("hi there\n\n");
		down.findViewById(R.id.set_person_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image_photo).performClick();
		// Returns the picture as the gallery result. The avatar upload starts right away, before
		// set_ok, while the nickname on the server is still "me".
		shadowOf(down).receiveResult(Screens.nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		assertTrue(Screens.waitFor(() -> Backend.user("me").contains("\"large_avatar\":\"http://cdn.service.example/"), 10000));
		// Extracts the stored file key from the large_avatar URL so the test can check that the
		// backend holds the uploaded file.
		String key = Backend.user("me").replaceAll("(?s).*\"large_avatar\":\"http://cdn.service.example/([^\"]*)\".*", "$1");
		assertNotNull(Backend.file(key));
		assertTrue(Backend.user("me").contains("\"nickname\":\"me\""));

		// Saving writes nickname, gender "m" and description, and then opens the home.
		down.findViewById(R.id.set_ok).performClick();
		assertEquals(TBEvenCateActivity.class.getName(), opened(null));
		String me = Backend.user("me");
		assertTrue(me, me.contains("\"nickname\":\"Neo\"") && me.contains("\"gender\":\"m\"")
				&& me.contains("\"user_description\":\"hi there\""));
	}

	/** The class name of the screen that a tap on the view opens. */
	static String opened(View v) {
		// With a null view the tap is skipped, and the method only waits for a screen that is
		// already being started, as after set_ok.
		if (v != null)
			v.performClick();
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda, and the poll stops at the
		// first started intent.
		assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null, 10000));
		return next[0].getComponent().getClassName();
	}

	/** An 800x600 JPEG in the app's image folder, as the gallery would give it. */
	public static File picture() throws Exception {
		File jpg = new File(TBFileNameUtil.getImageDocument(), "pick.jpg");
		// A new TYPE_INT_RGB image is all black. Its size matters only as a realistic photo.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		return jpg;
	}

	public static Activity home() {
		// Starts the home from a throwaway host activity, then launches the captured intent.
		TBEvenCateActivity.interActivity(Robolectric.buildActivity(Activity.class).setup().get());
		return Screens.open(Screens.nextIntent());
	}

	static String title(Activity home) {
		// This same title view also opens the category popup when tapped.
		return ((TextView) home.findViewById(R.id.even_name)).getText().toString();
	}

	/** The category popup that the title opened. */
	static View popup(Activity a) {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		// Takes the most recently added window view. This works only if nothing else is added to
		// the window manager after the popup.
		return views.get(views.size() - 1);
	}

	/** The view with the given id in the list row that shows the topic text. */
	static View row(View v, String text, int id) {
		// Searches depth first and returns the first view whose id matches and whose TopicInfo tag
		// has the given text. It returns null when no such view exists.
		if (v.getId() == id && v.getTag() instanceof TopicInfo && text.equals(((TopicInfo) v.getTag()).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), text, id);
			if (found != null)
				return found;
		}
		return null;
	}

	public static String texts(View v) {
		// Hidden views add nothing, and neither does anything beneath them.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append('[').append(((TextView) v).getText()).append(']');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** A finger drag on the list: down (1) at its top pulls to refresh, up (-1) at its end loads more. */
	static void pull(View list, int direction) {
		long t = SystemClock.uptimeMillis();
		// A refresh (direction 1) starts at y=100 and moves down 50 px per step to 600. A
		// load-more (direction -1) starts at 700 and ends at 200.
		float from = direction > 0 ? 100 : 700;
		// Before the drag, the list is scrolled to the top for a refresh, or as far down as
		// possible for a load-more.
		list.scrollTo(0, direction > 0 ? 0 : Integer.MAX_VALUE);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, from + direction * 50 * i, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, from + direction * 500, 0));
	}

	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Two taps 120 ms apart, each held for 50 ms, make a double tap.
			v.dispatchTouchEvent(MotionEvent.obtain(t + 120 * i, t + 120 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t + 120 * i, t + 120 * i + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		Screens.waitFor(() -> true, 0);
	}

	public static UserInfo signIn(String account) throws Exception {
		// Every test account uses the same password.
		UserInfo u = new RegisterModel().registerUser(account, "123456");
		login(u);
		return u;
	}

	/** The stored login and the old screens' statics, as their sign-in leaves them. */
	public static void login(UserInfo u) {
		// The previous stored login is cleared before this user is inserted, so switching between
		// author and viewer keeps one current user.
		TBSqlite.getInstance().exitLogin();
		TBSqlite.getInstance().insert(u);
		u.initialize();
	}

	/** Posts a topic as the given user through the old add-topic model. */
	public static void post(UserInfo author, String text, String cat, double lat, double lng, String city, String sound)
			throws Exception {
		// The author is logged in first so that the topic is attributed to them.
		login(author);
		TBTopicAddActivity.text = text;
		// The image name is derived from the text's hash, so different texts usually get different
		// names.
		TBTopicAddActivity.image = "img" + text.hashCode();
		TBTopicAddActivity.sound = sound;
		// A duration of "3" is set only when the topic has a sound.
		TBTopicAddActivity.sound_duration = sound == null ? null : "3";
		TBTopicAddActivity.category_id = cat;
		TBTopicAddActivity.imageWidth = TBTopicAddActivity.imageHeight = 640;
		// Builds the geocoder response that addTopic reads for the topic's position and city. Gson
		// accepts the unquoted names and single quotes.
		TBTopicAddActivity.res = new Gson().fromJson("{result:{location:{lat:'" + lat + "',lng:'" + lng
				+ "'},addressComponent:{city:'" + city + "'}}}", GeocoderSearchResponse.class);
		new TopicAddModel().addTopic();
	}

	/** An AMap fix without a city, as its SDK gives when it cannot name the place. */
	public static AMapLocation cityless(double lat, double lng) throws Exception {
		// Built by reflection from a plain platform Location that carries only the coordinates, so
		// the AMap object has no city.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		Constructor<AMapLocation> c = AMapLocation.class.getDeclaredConstructor(Location.class);
		c.setAccessible(true);
		return c.newInstance(fix);
	}
}
