/*
 * Swipe-to-refresh container that stops intercepting a gesture once the finger has moved more than
 * one pixel sideways from where it went down. This lets horizontal drags reach the child views.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeToRefresh extends SwipeRefreshLayout {
	private int mTouchSlop = 1;
	private float mPrevX;


	public SwipeToRefresh(Context context) {
		super(context);
	}


	public SwipeToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPrevX = MotionEvent.obtain(event).getX();
				break;
			case MotionEvent.ACTION_MOVE:
				final float eventX = event.getX();
				float xDiff = Math.abs(eventX - mPrevX);

				// Only horizontal travel is tested. While it stays within one pixel, the base
				// class decides whether to start a refresh.
				if (xDiff > mTouchSlop) {
					return false;
				}
		}

		return super.onInterceptTouchEvent(event);
	}
}
