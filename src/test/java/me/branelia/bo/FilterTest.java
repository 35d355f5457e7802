/*
 * Writes a 12×8 PNG with varied colours, opens the filter screen on it, and picks list entries.
 * Each pick must replace the shown bitmap with that filter's output, and the black-and-white entry
 * must give gray pixels. OK must write the shown pixels back to the same file and start the next
 * screen with the path and banner extras. Entry 0 brings back the untouched original bitmap.
 */
package me.branelia.bo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cn.jingling.lib.filters.FilterFactory;
import me.branelia.R;
import me.branelia.Screens;
import me.branelia.TBRunner;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.bo.activity.TBFilterImageActivity;
import me.branelia.util.HorizontalListView;

/** The filter screen: a filter per label, applied to the loaded picture; OK writes it and goes on to TBBoActivity. */
@RunWith(TBRunner.class)
public class FilterTest {
	/** The shown name of each filter after the original, and the filter it stands for. */
	private static final Object[][] FILTERS = { { R.string.filter_fugu, "clfugu" }, { R.string.filter_lomo, "cllomoscenery" },
			{ R.string.filter_meibai, "cmeibai" }, { R.string.filter_muse, "clvivid" }, { R.string.filter_weimei, "clweimei" },
			{ R.string.filter_qingxin, "cqingxin" }, { R.string.filter_qiuse, "cqiuse" }, { R.string.filter_shenmi, "cllomo" },
			{ R.string.filter_tianmi, "justsmooth" }, { R.string.filter_heibai, "hei_bai" } };
	private File picture;
	private Activity screen;
	private HorizontalListView list;
	/**
	 * The bitmap shown right after opening. choose() waits for a different instance, and entry 0
	 * must give this very instance back.
	 */
	private Bitmap original;

	@Before
	public void setUp() throws Exception {
		Screens.fresh();
		Context app = RuntimeEnvironment.getApplication();
		Bitmap b = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 96; i++)
			b.setPixel(i % 12, i / 12, 0xff000000 | (i * 97 % 256) << 16 | (i * 53 % 256) << 8 | i * 31 % 256);
		picture = new File(app.getFilesDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		screen = Screens.open(new Intent(app, TBFilterImageActivity.class).putExtra("fileUrl", picture.getPath())
				.putExtra("banner", "tea"));
		list = screen.findViewById(R.id.bo_filter_list);
		original = shown();
	}

	@Test
	public void chosenFilterIsShownAndOkWritesItThenOpensThePostScreen() {
		assertEquals(12, original.getWidth());
		assertEquals(8, original.getHeight());
		// Eleven entries: the original at position 0 and the ten in FILTERS.
		assertEquals(11, list.getChildCount());
		// Position 10 is the last FILTERS entry, the black-and-white one.
		choose(10);
		Bitmap gray = shown();
		for (int x = 0; x < 12; x++) {
			int c = gray.getPixel(x, 3);
			// Gray means the red, green and blue bytes are equal, checked across row 3.
			assertTrue(Integer.toHexString(c), (c >> 16 & 0xff) == (c & 0xff) && (c >> 8 & 0xff) == (c & 0xff));
		}
		screen.findViewById(R.id.bo_filter_ok).performClick();
		// OK overwrites the picked file. PNG is lossless, so decoding it must give the filtered
		// pixels exactly.
		assertArrayEquals(pixels(gray), pixels(BitmapFactory.decodeFile(picture.getPath())));
		Intent next = Screens.nextIntent();
		assertEquals(TBBoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(picture.getPath(), next.getStringExtra("fileUrl"));
		assertEquals("tea", next.getStringExtra("banner"));
	}

	@Test
	public void eachLabelAppliesItsOwnFilter() {
		Context app = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= FILTERS.length; i++) {
			// Entry i shows the name in FILTERS[i-1], one behind because the original takes
			// position 0.
			assertEquals(screen.getString((Integer) FILTERS[i - 1][0]), ((TextView) list.getChildAt(i).findViewById(R.id.filter_text)).getText().toString());
			choose(i);
			String label = (String) FILTERS[i - 1][1];
			// The expected result applies the same filter to a mutable copy, so the original is
			// left as it was for later entries.
			Bitmap expected = FilterFactory.createOneKeyFilter(app, label).apply(app, original.copy(Bitmap.Config.ARGB_8888, true));
			assertArrayEquals(label, pixels(expected), pixels(shown()));
		}
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Position 0 must restore the same original instance, not a copy.
		assertSame(original, shown());
		screen.findViewById(R.id.bo_filter_ok).performClick();
		assertArrayEquals(pixels(original), pixels(BitmapFactory.decodeFile(picture.getPath())));
	}

	private void choose(int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		// Polls until the shown bitmap is no longer the original or the limit passes. The
		// assertion fails if it never changes.
		assertTrue(Screens.waitFor(() -> shown() != original, 10000));
		assertNotSame(original, shown());
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.bo_fiflter_image)).getDrawable()).getBitmap();
	}

	private static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		// With the stride equal to the width, the pixels come back row by row as ARGB ints, so two
		// arrays compare pixel by pixel.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}
}
