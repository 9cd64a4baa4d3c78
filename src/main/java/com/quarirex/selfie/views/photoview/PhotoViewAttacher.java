/*
 * Keeps three matrices: the view's own fitted matrix, captured as a base when zooming starts; a
 * zoom matrix holding the user's scale and pan; and their product, which is set on the view.
 * Pinches and double taps go through zoomBy, drags go through onScroll, and any return to 1x goes
 * through reset, which hands the view back to FIT_CENTER. The X scale read from the zoom matrix
 * decides whether a drag pans the image or is left to a parent pager.
 */
package com.quarirex.selfie.views.photoview;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Zoom for an ImageView: pinch between 1x and 3x, double tap between 1x and 2x, drag to pan
 * while zoomed. At 1x the view keeps its own FIT_CENTER scaling; zooming starts from it.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 3f;

	private final ImageView mImageView;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mZoomMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * A scratch array for getValues, reused so that no array is allocated on each touch.
	 */
	private final float[] mValues = new float[9];
	private boolean mZoomable = true;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > 1) {
					reset();
				} else {
					zoomBy(MID_SCALE, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1) {
					mZoomMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
		// Takes over the view's touch listener; another listener set later on the view replaces
		// this one.
		imageView.setOnTouchListener(this);
	}

	/**
	 * Turning zoom off also returns the image to 1x.
	 */
	public void setZoomable(boolean zoomable) {
		mZoomable = zoomable;
		if (!zoomable) {
			reset();
		}
	}

	float getScale() {
		mZoomMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!mZoomable || mImageView.getDrawable() == null) {
			return false;
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// While zoomed in, a drag pans the image instead of swiping a pager.
		if (v.getParent() != null) {
			// At 1x the parent may intercept again, so swiping between pages still works.
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1);
		}
		// Consuming every event, down included, lets the gesture detectors see the whole gesture
		// up to its last up.
		return true;
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = getScale();
		if (scale == 1) {
			// Captured only at 1x, while the view still shows its FIT_CENTER matrix, so every
			// later zoom step builds on that same base.
			mBaseMatrix.set(mImageView.getImageMatrix());
		}
		// Example: at 2.5x a pinch factor of 1.5 gives 3.75, which is clamped to 3, so the matrix
		// grows by 3 / 2.5 = 1.2 around the focus.
		float newScale = Math.max(1, Math.min(MAX_SCALE, scale * factor));
		if (newScale == 1) {
			reset();
			return;
		}
		// Scaling by the ratio keeps the matrix's total X factor equal to newScale, since it holds
		// only scales and translations from identity.
		mZoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		applyMatrix();
	}

	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mZoomMatrix);
		// MATRIX must be set for the view to use the image matrix instead of fitting the picture
		// itself.
		mImageView.setScaleType(ScaleType.MATRIX);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	private void reset() {
		mZoomMatrix.reset();
		// FIT_CENTER makes the view compute its own matrix again; mBaseMatrix is left as is until
		// the next zoom from 1x captures it anew.
		mImageView.setScaleType(ScaleType.FIT_CENTER);
	}
}
