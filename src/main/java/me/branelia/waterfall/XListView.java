/*
 * A ScrollView that stacks, top to bottom, a pull header, the added header views, two equal-width
 * columns and a pull footer inside one vertical body. Each adapter item is placed in whichever
 * column has the smaller total measured height so far. Every adapter notification clears both
 * columns and rebuilds them. Touch events go first to TBPullViews, along with whether the scroll
 * is at its top or bottom. Its pull callbacks are then passed to the listener.
 */
package me.branelia.waterfall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-column "waterfall" list with pull-to-refresh and load-more: under the header views, each
 * adapter item goes into the column that is shorter at that point.
 */
public class XListView extends ScrollView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TBPullViews mPull;
	private final LinearLayout mHeaders, mLeft, mRight;
	private final List<View> mItems = new ArrayList<View>();
	private ListAdapter mAdapter;
	private IXListViewListener mListener;
	/**
	 * Both change and invalidation rebuild both columns from scratch, so nothing is updated
	 * incrementally.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			layoutItems();
		}

		@Override
		public void onInvalidated() {
			layoutItems();
		}
	};

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The listener is checked for null because setXListViewListener may be called after
		// construction or not at all.
		mPull = new TBPullViews(context, new TBPullViews.Callback() {
			@Override
			public void onPullRefresh() {
				if (mListener != null)
					mListener.onRefresh();
			}

			@Override
			public void onPullLoadMore() {
				if (mListener != null)
					mListener.onLoadMore();
			}
		});
		mHeaders = column(context);
		mLeft = column(context);
		mRight = column(context);
		LinearLayout columns = new LinearLayout(context);
		// Width 0 with weight 1 on each column splits the row evenly between left and right.
		columns.addView(mLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		columns.addView(mRight, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout body = column(context);
		body.addView(mPull.header, matchWidth());
		body.addView(mHeaders, matchWidth());
		body.addView(columns, matchWidth());
		body.addView(mPull.footer, matchWidth());
		addView(body, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private static LinearLayout column(Context context) {
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	private static LinearLayout.LayoutParams matchWidth() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void addHeaderView(View v) {
		mHeaders.addView(v, matchWidth());
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		// Clearing the stored views means views made for the previous adapter are never offered
		// back as convertView to the new one.
		mItems.clear();
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		layoutItems();
	}

	/** Rebinds every item (reusing the view last shown at its position) and refills both columns. */
	private void layoutItems() {
		mLeft.removeAllViews();
		mRight.removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Half the view width. Before the first layout getWidth() is 0, so half the display width
		// is used instead: a 1080px display gives 540 per column.
		int width = (getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels) / 2;
		int left = 0, right = 0;
		for (int i = 0; i < count; i++) {
			// Ties go to the left column. For item heights 300, 200 and 250: item 0 goes left (0
			// <= 0, left = 300), item 1 goes right (right = 200), item 2 goes right (300 > 200,
			// right = 450).
			LinearLayout col = left <= right ? mLeft : mRight;
			// The view last shown at position i is passed as convertView. It was already detached
			// by removeAllViews above, so it can be added to either column again.
			View v = mAdapter.getView(i, i < mItems.size() ? mItems.get(i) : null, col);
			// The view is measured at exactly the column width with unbounded height, so its
			// height is known before it is added. That height decides where the next item goes.
			v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (col == mLeft)
				left += v.getMeasuredHeight();
			else
				right += v.getMeasuredHeight();
			if (i < mItems.size())
				mItems.set(i, v);
			else
				mItems.add(v);
			col.addView(v, matchWidth());
		}
		// When the adapter shrinks, stored views past the new count are dropped so they are not
		// reused later.
		while (mItems.size() > count)
			mItems.remove(mItems.size() - 1);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPull.setRefreshEnable(enable);
	}

	public void setPullLoadEnable(boolean enable) {
		mPull.setLoadEnable(enable);
	}

	public void stopRefresh() {
		mPull.stopRefresh();
	}

	public void stopLoadMore() {
		mPull.stopLoadMore();
	}

	/** Scrolls back to the top, where the header views are. */
	public void scrollAndShowHeader() {
		scrollTo(0, 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// canScrollVertically(-1) is false at the top and canScrollVertically(1) is false at the
		// bottom. The pull views see every event before the ScrollView scrolls.
		mPull.onTouch(ev, !canScrollVertically(-1), !canScrollVertically(1));
		return super.dispatchTouchEvent(ev);
	}
}
