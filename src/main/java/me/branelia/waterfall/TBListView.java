package me.branelia.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import me.branelia.util.TBListViewListener;

/**
 * Single-column list with pull-to-refresh and load-more. It holds two header rows of its own,
 * the pull header and a blank space row, so adapter item n is at list position n + 2.
 */
public class TBListView extends ListView {
	private final TBPullViews mPull;
	private final View mSpace;
	private TBListViewListener mListener;

	public TBListView(Context context) {
		this(context, null);
	}

	public TBListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPull = new TBPullViews(context, new TBPullViews.Callback() {
			@Override
			public void onPullRefresh() {
				if (mListener != null)
					mListener.onTBListRefresh();
			}

			@Override
			public void onPullLoadMore() {
				if (mListener != null)
					mListener.onTBListLoadMore();
			}
		});
		LinearLayout space = new LinearLayout(context);
		mSpace = new View(context);
		mSpace.setVisibility(GONE);
		space.addView(mSpace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (48 * context.getResources().getDisplayMetrics().density)));
		addHeaderView(mPull.header, null, false);
		addHeaderView(space, null, false);
		addFooterView(mPull.footer, null, false);
	}

	/** Shows (VISIBLE) or hides (GONE) the blank row under the pull header. */
	public void setSpaceVisibility(int visibility) {
		mSpace.setVisibility(visibility);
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

	public void setXListViewListener(TBListViewListener listener) {
		mListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mPull.onTouch(ev, getFirstVisiblePosition() == 0, getLastVisiblePosition() == getCount() - 1);
		return super.dispatchTouchEvent(ev);
	}
}
