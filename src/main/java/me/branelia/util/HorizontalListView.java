/*
 * onMeasure and onLayout both call fillChildren, which rebuilds the item views only after the
 * adapter reports a change. onLayout then places the items left to right, shifted by mOffset.
 * Dragging goes through the GestureDetector, which moves mOffset within 0..mMaxOffset and requests
 * a new layout. Every adapter item gets a child view at once; the only reuse is the old view at
 * the same position.
 */
package me.branelia.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Horizontal list: the adapter's items side by side, scrolled by dragging; a tap on an item calls
 * the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Starts true so the first measure builds the children even before any adapter event.
	 */
	private boolean mDataChanged = true;
	/**
	 * mOffset is the scroll distance in pixels from the start. mMaxOffset is the farthest the row
	 * can scroll and is set in onLayout.
	 */
	private int mOffset, mMaxOffset;
	private final GestureDetector mGesture;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true makes dispatchTouchEvent claim the down event, so this view keeps
				// receiving the rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is positive when the finger moves left, so the offset grows and the items
				// move left.
				scrollToOffset(mOffset + (int) dx);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// The child index serves as the adapter position, which holds because
					// fillChildren adds one child per item, in order.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		// The old views are dropped so the new adapter never receives them as convertView, and
		// scrolling returns to the start.
		removeAllViewsInLayout();
		mOffset = 0;
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the item at position starts at the left edge. */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount())
			scrollToOffset(getChildAt(position).getLeft() + mOffset);
	}

	private void scrollToOffset(int offset) {
		mOffset = Math.max(0, Math.min(offset, mMaxOffset));
		requestLayout();
	}

	/** Rebinds the item views after a data change, reusing the old ones as convertView. */
	private void fillChildren() {
		if (!mDataChanged)
			return;
		mDataChanged = false;
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++)
			old[i] = getChildAt(i);
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Old views are handed back by position. When there are more items than before, the
			// extra items get a null convertView.
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null)
				lp = generateDefaultLayoutParams();
			addViewInLayout(child, -1, lp, true);
		}
	}

	private void measureChild(View child, int heightMeasureSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// The width is unspecified, so each item takes its natural or fixed width. The height is
		// limited by the parent's spec minus vertical padding.
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
				getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		fillChildren();
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), heightMeasureSpec);
			height = Math.max(height, getChildAt(i).getMeasuredHeight());
		}
		height += getPaddingTop() + getPaddingBottom();
		// An exact height is used as given. Otherwise the height is the tallest child plus
		// padding, bounded by the spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
						: resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fillChildren();
		int total = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.isLayoutRequested())
				measureChild(child, MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST));
			total += child.getMeasuredWidth();
		}
		// For example, items totalling 900 px with no padding in a 600 px wide view can scroll by
		// 300. Content narrower than the view cannot scroll at all.
		mMaxOffset = Math.max(0, total - (right - left));
		// Clamping here keeps the row from staying scrolled past its end after the data or the
		// view size shrinks.
		mOffset = Math.min(mOffset, mMaxOffset);
		int x = getPaddingLeft() - mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children see the event first, and the detector always sees it as well. The event counts
		// as handled if either one took it.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
