/*
 * Draws a pull-down header and a pull-up footer for a list and turns the owner's touch stream into
 * refresh and load-more requests. The header is a row whose height grows with the drag; the
 * footer's pull is only counted and shown through its hint text. A started refresh or load stays
 * busy until the owner calls stopRefresh or stopLoadMore, which reset the row.
 */
package me.branelia.waterfall;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.branelia.R;

/**
 * Pull-to-refresh header and load-more footer shared by TBListView and XListView. The owning list
 * feeds its touch events to onTouch and is called back to refresh or to load more.
 */
class TBPullViews {
	interface Callback {
		void onPullRefresh();

		void onPullLoadMore();
	}

	final LinearLayout header, footer;
	private final LinearLayout mHeaderRow, mFooterRow;
	private final int mHeaderHeight;
	private final Callback mCallback;
	/**
	 * Refresh is on by default; load-more stays off, with the footer row hidden, until
	 * setLoadEnable(true).
	 */
	private boolean mRefreshEnable = true, mLoadEnable, mRefreshing, mLoading;
	private float mLastY;
	/**
	 * Pixels the finger has moved up while the list is at its bottom, in the current gesture.
	 */
	private int mPullUp;

	TBPullViews(Context context, Callback callback) {
		mCallback = callback;
		// 60dp is the drag the header must exceed to refresh and the footer row's fixed height;
		// half of it triggers load-more.
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		footer = new LinearLayout(context);
		mHeaderRow = row(header, 0, R.string.tblistview_header_hint_normal);
		mFooterRow = row(footer, mHeaderHeight, R.string.tblistview_footer_hint_normal);
		mFooterRow.setVisibility(View.GONE);
		mFooterRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	/** A centred row of a small spinner (hidden) and a hint, added to parent at the given height. */
	private static LinearLayout row(LinearLayout parent, int height, int hint) {
		Context c = parent.getContext();
		LinearLayout row = new LinearLayout(c);
		row.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(c, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		row.addView(progress);
		TextView text = new TextView(c);
		text.setPadding(16, 0, 16, 0);
		text.setText(hint);
		row.addView(text);
		parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return row;
	}

	/**
	 * Relies on row() adding the spinner first and the hint second.
	 */
	private static void state(LinearLayout row, boolean busy, int hint) {
		row.getChildAt(0).setVisibility(busy ? View.VISIBLE : View.GONE);
		((TextView) row.getChildAt(1)).setText(hint);
	}

	private int headerHeight() {
		return mHeaderRow.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderRow.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderRow.setLayoutParams(lp);
	}

	void onTouch(MotionEvent ev, boolean atTop, boolean atBottom) {
		// Raw screen Y, so the growing header and the list's scrolling do not shift the reference
		// point.
		float y = ev.getRawY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			mPullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = y - mLastY;
			mLastY = y;
			// Once the header is open it follows moves in both directions, so pushing back up
			// shrinks it.
			if (mRefreshEnable && !mRefreshing && atTop && (dy > 0 || headerHeight() > 0)) {
				// the header follows the finger at a slower pace
				setHeaderHeight(headerHeight() + (int) (dy / 1.8f));
				state(mHeaderRow, false, headerHeight() > mHeaderHeight ? R.string.tblistview_header_hint_ready
						: R.string.tblistview_header_hint_normal);
			} else if (mLoadEnable && !mLoading && atBottom && (dy < 0 || mPullUp > 0)) {
				// dy is negative on an upward move, so a 20px move up adds 20; the count never
				// drops below 0.
				mPullUp = Math.max(0, mPullUp - (int) dy);
				state(mFooterRow, false, mPullUp > mHeaderHeight / 2 ? R.string.tblistview_footer_hint_ready
						: R.string.tblistview_footer_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// While a refresh runs the header stays put; otherwise, at density 2 (threshold
			// 120px), a release above 120px refreshes and anything less snaps shut.
			if (!mRefreshing) {
				if (headerHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			// startLoadMore repeats the enable and busy checks, so an over-pull during a load is
			// ignored.
			if (mPullUp > mHeaderHeight / 2) {
				startLoadMore();
			} else if (!mLoading) {
				state(mFooterRow, false, R.string.tblistview_footer_hint_normal);
			}
			mPullUp = 0;
			break;
		}
	}

	void startRefresh() {
		mRefreshing = true;
		// Holds the header at exactly the threshold height while busy.
		setHeaderHeight(mHeaderHeight);
		state(mHeaderRow, true, R.string.tblistview_header_hint_loading);
		mCallback.onPullRefresh();
	}

	void startLoadMore() {
		// Keeps the footer click and a release from both starting a load.
		if (!mLoadEnable || mLoading)
			return;
		mLoading = true;
		state(mFooterRow, true, R.string.tblistview_footer_hint_loading);
		mCallback.onPullLoadMore();
	}

	void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderHeight(0);
			state(mHeaderRow, false, R.string.tblistview_header_hint_normal);
		}
	}

	void stopLoadMore() {
		mLoading = false;
		state(mFooterRow, false, R.string.tblistview_footer_hint_normal);
	}

	void setRefreshEnable(boolean enable) {
		mRefreshEnable = enable;
		if (!enable && !mRefreshing)
			setHeaderHeight(0);
	}

	void setLoadEnable(boolean enable) {
		mLoadEnable = enable;
		mFooterRow.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable)
			stopLoadMore();
	}
}
