/*
 * A RadioButton that sends its touch events through a GestureDetector, so a double tap can be
 * handed to an OnDoubleClickListener. All three constructors call init, which builds the detector
 * around a DoubleTapListener. onTouchEvent returns true when the detector consumes an event and
 * otherwise falls back to RadioButton's own touch handling.
 */
package me.branelia.center.action;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

public class TBRadioButton extends RadioButton {
	private GestureDetector mGestureDetector;
	private OnDoubleClickListener mOnDoubleClickListener;

	public TBRadioButton(Context context) {
		super(context);
		init();
	}

	public TBRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TBRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		initDoubleTap();
	}

	public void setOnDoubleClickListener(OnDoubleClickListener listener) {
		mOnDoubleClickListener = listener;
	}

	/**
	 * The listener field is read at tap time, so setOnDoubleClickListener works whether it is
	 * called before or after the detector is built.
	 */
	public void initDoubleTap() {
		mGestureDetector = new GestureDetector(getContext(),
				new DoubleTapListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// With no listener set, SimpleOnGestureListener's default result of false
						// is returned.
						return mOnDoubleClickListener != null ? mOnDoubleClickListener
								.onDoubleTap(TBRadioButton.this, e)
								: (super.onDoubleTap(e));
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, and when it returns true the event is not passed to
		// RadioButton.onTouchEvent.
		return mGestureDetector != null
				&& mGestureDetector.onTouchEvent(event) ? true : (super
					.onTouchEvent(event));
	}

	/**
	 * The returned value becomes the detector's onDoubleTap result, so it decides whether that
	 * event counts as handled.
	 */
	public static interface OnDoubleClickListener {
		boolean onDoubleTap(View v, MotionEvent e);
	}
}
