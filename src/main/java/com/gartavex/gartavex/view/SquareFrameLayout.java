/*
 * Frame layout that measures itself as a square. When neither axis has a size, it measures
 * normally and then squares itself to the larger result. Otherwise it forces an exact square whose
 * side is the smaller size given, or the nonzero size when the other is zero.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context) {
		super(context);
	}


	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;
		int measureSpec;
		int size;
		
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		
		if ((width == 0) && (height == 0)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
			setMeasuredDimension(size, size);
		} else {
			if ((width == 0) || (height == 0)) {
				// Example: a width of 1080 and a height of 0 give an exact 1080x1080 spec, so the
				// children are measured within that square.
				size = Math.max(width, height);
			} else {
				size = Math.min(width, height);
			}
			
			measureSpec  = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			super.onMeasure(measureSpec, measureSpec);
		}
	}
	
}
