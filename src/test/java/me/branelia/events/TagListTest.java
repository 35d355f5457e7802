/*
 * Tests TBBannerActivity, the list of topics for one hashtag. It opens the list from a feed banner
 * row and from a tag link. It covers the join button, paging without repeats, refresh, the empty
 * picture, and recreation without the statics that interActivity sets. open waits until the
 * loading overlay is gone, so each test reads a loaded adapter.
 */
package me.branelia.events;

import static me.branelia.events.FeedTest.adapter;
import static me.branelia.events.FeedTest.feed;
import static me.branelia.Screens.post;
import static me.branelia.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import me.branelia.AppStart;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.core.model.TopicInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.events.activity.TBBannerActivity;
import me.branelia.events.activity.TBEvenListAdapter;
import me.branelia.waterfall.TBListView;

@RunWith(TBRunner.class)
public class TagListTest {
	@Before
	public void setUp() {
		Screens.fresh();
		AppStart.device(39.91, 116.40);
	}

	@Test
	public void bannerRowOpensTheTagsTopicsAndJoiningPostsToIt() throws Exception {
		signIn("bob");
		post("#tea# one", "北京");
		post("plain", "北京");
		post("#tea# two", "北京");
		signIn("alice");
		TBListView feedList = (TBListView) feed().get().findViewById(R.id.even_list);
		// Drains the intents started while the feed loaded, so the next nextIntent returns the
		// banner's intent.
		while (Screens.nextIntent() != null)
			;
		feedList.performItemClick(null, 4, 0);
		ActivityController<TBBannerActivity> c = open(Screens.nextIntent());
		TBBannerActivity a = c.get();
		TBEvenListAdapter ad = adapter(a);
		assertEquals("tea", ((TextView) a.findViewById(R.id.center_title)).getText().toString());
		// Only the two tagged topics are listed, newest first.
		assertEquals(2, ad.getCount());
		assertEquals("#tea# two", ad.getItem(0).getText());
		assertEquals("#tea# one", ad.getItem(1).getText());
		FeedTest.assertOpens(TBTopicActivity.class, () -> ((TBListView) a.findViewById(R.id.even_list)).performItemClick(null, 2, 0));

		// Join opens the compose screen with "#tea#" already typed.
		a.findViewById(R.id.banner_join).performClick();
		Intent next = Screens.nextIntent();
		assertEquals(TBBoActivity.class.getName(), next.getComponent().getClassName());
		Activity bo = Screens.open(next);
		EditText text = (EditText) bo.findViewById(R.id.bo_text);
		assertEquals("#tea#", text.getText().toString());
		text.setText("#tea# my cup");
		bo.findViewById(R.id.send).performClick();
		assertTrue(Screens.waitFor(bo::isFinishing, 30000));
		// Pausing and resuming the tag screen reloads it, so the new topic appears on top and the
		// count becomes 3.
		c.pause().resume();
		assertEquals(3, ad.getCount());
		assertEquals("#tea# my cup", ad.getItem(0).getText());
	}

	@Test
	public void tagListPagesWithoutRepeatingAndRefreshes() throws Exception {
		signIn("bob");
		// a tag link asks for its tag lowercased: topics with capitals in the tag are listed too
		for (int i = 1; i <= 21; i++)
			post("#Tea# " + i, "北京");
		post("no tag", "北京");
		signIn("alice");
		TBBannerActivity a = open(tag("tea")).get();
		TBEvenListAdapter ad = adapter(a);
		// The first page holds 20 of the 21 tagged topics. "no tag" is left out.
		assertEquals(20, ad.getCount());
		FeedTest.loadMore(a);
		assertEquals(21, ad.getCount());
		// The 21st item is the oldest, "#Tea# 1". A second load-more adds nothing, so no topic
		// repeats.
		assertEquals("#Tea# 1", ad.getItem(20).getText());
		FeedTest.loadMore(a);
		assertEquals(21, ad.getCount());

		// This topic is posted in 上海, so the tag list is not limited to the device's city. A
		// refresh goes back to a single page of 20 with this topic first.
		post("#tea# 22", "上海");
		FeedTest.pull(a);
		assertEquals(20, ad.getCount());
		assertEquals("#tea# 22", ad.getItem(0).getText());
	}

	@Test
	public void tagWithoutTopicsShowsItsEmptyPicture() throws Exception {
		signIn("alice");
		post("#tea# one", "北京");
		TBBannerActivity a = open(tag("coffee")).get();
		assertEquals(0, adapter(a).getCount());
		// The tag has no topics, so the adapter stays empty and the empty picture shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.banner_image).getVisibility());
	}

	@Test
	public void recreatedInANewProcessItCloses() throws Exception {
		signIn("alice");
		ActivityController<TBBannerActivity> c = open(tag("tea"));
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		// a new process has none of the statics that interActivity left
		Field banner = TBBannerActivity.class.getDeclaredField("mBanner");
		banner.setAccessible(true);
		// Clearing the static mBanner leaves the class as a new process would find it. Restoring
		// from the saved state must then finish at once.
		banner.set(null, null);
		assertTrue(Robolectric.buildActivity(TBBannerActivity.class, c.getIntent()).create(saved).get().isFinishing());
	}

	/** The intent TBBannerActivity.interActivity starts for a tag, as a link in a topic does. */
	private static Intent tag(String tag) {
		// Only the tag is set on the TopicInfo. The intent that interActivity starts is captured
		// and returned unopened.
		TopicInfo t = new TopicInfo();
		t.setTag(tag);
		TBBannerActivity.interActivity(Robolectric.buildActivity(Activity.class).setup().get(), t);
		return Screens.nextIntent();
	}

	private static ActivityController<TBBannerActivity> open(Intent intent) {
		assertEquals(TBBannerActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<TBBannerActivity> c = Robolectric.buildActivity(TBBannerActivity.class, intent).setup();
		// Up to 60 s is allowed for the first page to load.
		assertTrue(Screens.waitFor(() -> c.get().findViewById(R.id.load_layout).getVisibility() == View.GONE, 60000));
		return c;
	}
}
