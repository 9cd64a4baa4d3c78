/*
 * Wraps ViewPager's touch handling with a lock flag. While it is set, the pager neither intercepts
 * nor consumes touches, so its children get every gesture.
 */
package com.quarirex.selfie.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be locked, as while an image is edited. It also swallows the
 * IllegalArgumentException that ViewPager throws for pointer indexes a zooming child consumed.
 */
public class HackyViewPager extends ViewPager {

	private boolean mIsLocked = false;

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mIsLocked) {
			// Returning false leaves the whole gesture to the child, such as an image being zoomed
			// or edited.
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// The failed event is treated as not intercepted, so the child keeps it.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When locked, the touch is reported as unhandled instead of reaching ViewPager's paging.
		return !mIsLocked && super.onTouchEvent(ev);
	}

	public void setLocked(boolean isLocked) {
		mIsLocked = isLocked;
	}

	public boolean isLocked() {
		return mIsLocked;
	}
}
