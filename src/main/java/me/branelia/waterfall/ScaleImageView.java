/*
 * Sizes an image view from its width so the height keeps the picture's proportions, which lets a
 * list reserve the right height before the picture loads.
 */
package me.branelia.waterfall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width at the ratio given by setImageWidth/setImageHeight
 * (or, until these are set, by the drawable), before and after the bitmap arrives.
 */
public class ScaleImageView extends ImageView {
	/**
	 * Zero means unset; the drawable's size is then used.
	 */
	private int mImageWidth, mImageHeight;

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageWidth(int w) {
		mImageWidth = w;
		requestLayout();
	}

	public void setImageHeight(int h) {
		mImageHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = mImageWidth, h = mImageHeight;
		Drawable d = getDrawable();
		if ((w <= 0 || h <= 0) && d != null) {
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();
		}
		// No known ratio, or a parent that fixes the height, leaves measuring to ImageView.
		if (w <= 0 || h <= 0 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? w
				: MeasureSpec.getSize(widthMeasureSpec);
		// For example, width 300 for a 600x400 picture gives 300*400/600 = 200; the long math
		// keeps large sizes from overflowing.
		setMeasuredDimension(width, (int) ((long) width * h / w));
	}
}
