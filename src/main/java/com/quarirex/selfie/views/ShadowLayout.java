/*
 * Before drawing its children, paints a black rectangle under each visible ImageView's picture,
 * moved down and right. Both the offset and the darkness of the rectangle scale with one depth
 * value. Changing the depth only invalidates the view; the drawing happens in dispatchDraw.
 */
package com.quarirex.selfie.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Draws a drop shadow under the picture of each ImageView child. The animated shadowDepth runs
 * from 0 (no shadow) to 1 (full offset and darkness).
 */
public class ShadowLayout extends FrameLayout {

	/**
	 * This is the offset at depth 1, in dp; it is turned into pixels with the display density at
	 * draw time.
	 */
	private static final float MAX_OFFSET_DP = 12;

	private float mShadowDepth = 0;
	private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public ShadowLayout(Context context) {
		this(context, null);
	}

	public ShadowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mShadowPaint.setColor(Color.BLACK);
	}

	public void setShadowDepth(float depth) {
		// An equal value skips the redraw, so an animator that repeats a value costs nothing.
		if (depth != mShadowDepth) {
			mShadowDepth = depth;
			invalidate();
		}
	}

	/**
	 * Removes the shadow at once, as when the picture leaves the screen.
	 */
	public void clear() {
		setShadowDepth(0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mShadowDepth > 0) {
			// Example: depth 0.5 on a density-2 screen gives 0.5 × 12 × 2 = 12 px of offset and an
			// alpha of 64 out of 255.
			float offset = mShadowDepth * MAX_OFFSET_DP * getResources().getDisplayMetrics().density;
			mShadowPaint.setAlpha((int) (mShadowDepth * 128));

			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof ImageView && child.getVisibility() == VISIBLE) {
					Drawable drawable = ((ImageView) child).getDrawable();
					if (drawable != null) {
						// The picture's bounds within the child, moved like the child is.
						mRect.set(drawable.getBounds());
						((ImageView) child).getImageMatrix().mapRect(mRect);
						// The translation is added by hand because this canvas is not moved by the
						// child's translation; this way the shadow follows a sliding child.
						mRect.offset(child.getLeft() + child.getTranslationX() + offset,
								child.getTop() + child.getTranslationY() + offset);
						canvas.drawRect(mRect, mShadowPaint);
					}
				}
			}
		}
		// Children are drawn after the shadows, so each picture covers its own shadow.
		super.dispatchDraw(canvas);
	}
}
