/*
 * Opens the image whose path arrives in the "fileUrl" extra and lets the user preview filters on
 * it from a horizontal list. Picking a row either restores the decoded original or runs the named
 * filter on a fresh copy in the background. mBitmap keeps the original, mPreparedBitmap keeps the
 * latest filtered copy, and isBitmapChange records whether a filter is showing. On confirm, a
 * filtered image is written back over the same path as PNG. The path and the "banner" extra are
 * then passed on to TBBoActivity.
 */
package me.branelia.bo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.jingling.lib.filters.FilterFactory;
import cn.jingling.lib.filters.OneKeyFilter;

import java.io.File;
import java.io.FileOutputStream;

import me.branelia.R;
import me.branelia.util.HorizontalListView;
import me.branelia.waterfall.ScaleImageView;

public class TBFilterImageActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView mBack;
	private ScaleImageView mImage;
	/**
	 * mBitmap is assigned only in onCreate, so every filter starts from the original rather than
	 * stacking; mPreparedBitmap is the copy handed to the last filter and is what gets saved.
	 */
	private Bitmap mBitmap, mPreparedBitmap;
	private HorizontalListView mFilterList;
	private TBFilterImageAdapter mAdapter;
	private ImageView mFilterOk;
	private String banner;
	private String fileUrl;
	private boolean isBitmapChange;

	/**
	 * Indexed by list position, so the order must match the adapter's rows; entry 0 never reaches
	 * a filter because position 0 is handled separately.
	 */
	private String[] FILTER_LABELS = { "yuantu", "clfugu",
			"cllomoscenery", "cmeibai", "clvivid", "clweimei",
			"cqingxin", "cqiuse", "cllomo", "justsmooth", "hei_bai" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bo_filter_image);
		Intent intent = getIntent();
		fileUrl = intent.getStringExtra("fileUrl");
		banner = intent.getStringExtra("banner");
		mBack = (ImageView)findViewById(R.id.back);
		mFilterOk = (ImageView) findViewById(R.id.bo_filter_ok);
		mImage = (ScaleImageView) findViewById(R.id.bo_fiflter_image);
		// BitmapFactory.decodeFile returns null when the path cannot be decoded.
		mBitmap = BitmapFactory.decodeFile(fileUrl);
		mImage.setImageBitmap(mBitmap);
		mFilterList = (HorizontalListView) findViewById(R.id.bo_filter_list);
		mAdapter = new TBFilterImageAdapter(this);
		mFilterList.setAdapter(mAdapter);
		mFilterList.setOnItemClickListener(this);
		mBack.setOnClickListener(this);
		mFilterOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bo_filter_ok:
			// Only a chosen filter rewrites the file; after picking position 0 the file on disk
			// stays as it was.
			if (isBitmapChange) {
				try {
					FileOutputStream fos = new FileOutputStream(new File(
							fileUrl));
					// PNG ignores the quality argument, and the original path is overwritten in
					// PNG format whatever its extension.
					mPreparedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The same path is forwarded, so the next screen reads the file just saved.
			Intent intent = new Intent(this, TBBoActivity.class);
			intent.putExtra("fileUrl", fileUrl);
			intent.putExtra("banner", banner);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 shows the unfiltered original
		if (position == 0) {
			isBitmapChange = false;
			mImage.setImageBitmap(mBitmap);
		} else {
			isBitmapChange = true;
			// For example, position 3 looks up "cmeibai".
			applyBeautifyFilter(FILTER_LABELS[position]);
		}
	}

	private void applyBeautifyFilter(final String filterName) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				// Shows the original while the filter runs, so a previous result is not left on
				// screen.
				mImage.setImageBitmap(mBitmap);
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				// A mutable copy is filtered so mBitmap stays intact for position 0 and for later
				// filters.
				mPreparedBitmap = mBitmap.copy(mBitmap.getConfig(), true);
				OneKeyFilter mFilter = FilterFactory.createOneKeyFilter(
						getApplicationContext(), filterName);
				return mFilter.apply(getApplicationContext(), mPreparedBitmap);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Displays mPreparedBitmap, the copy that was handed to the filter.
				mImage.setImageBitmap(mPreparedBitmap);
			}
		}.execute();
	}
}
