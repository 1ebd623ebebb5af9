/*
 * Divides the row's width evenly among the children that are not GONE. onMeasure and onLayout both
 * call childWidth with the current visible count, so the measured sizes and the laid-out positions
 * agree. Gone children are neither measured nor given a place.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its visible children out in one row, equal in width with 8 dp between them, each as tall
 * as this view. Used for a row of response buttons.
 */
public class HorizontalButtonViewGroup extends ViewGroup {
    // space between children, in DP
    private static final int SPACING = 8;

    private float density;

    public HorizontalButtonViewGroup(Context context) {
        super(context);
        commonInit();
    }

    public HorizontalButtonViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    private void commonInit() {
        // Pixels per dp, taken as densityDpi over 160; SPACING is multiplied by it and cut to
        // whole pixels.
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    private int visibleCount() {
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) visible++;
        }
        return visible;
    }

    // Width of each child; e.g. 3 children in 1080 px at density 3 get (1080 - 2 * 24) / 3 = 344 px.
    private int childWidth(int width, int count) {
        // With no visible children the division below would divide by zero, so 0 is returned
        // instead.
        if (count == 0) return 0;
        int spacing = (int) (SPACING * density);
        // Leftover pixels from the integer division stay empty at the right. For example, 1000 px
        // at density 2 with 3 children gives (1000 - 32) / 3 = 322, so the row fills 998 px.
        return Math.max(0, (width - spacing * (count - 1)) / count);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = childWidth(width, visibleCount());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Children are forced to exactly the column width and this view's full height,
            // whatever their own layout parameters ask for.
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childWidth = childWidth(r - l, visibleCount());
        int spacing = (int) (SPACING * density);
        // Placement starts at 0 and ignores padding; each following child begins one child width
        // plus one spacing further to the right.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.layout(left, 0, left + childWidth, b - t);
            left += childWidth + spacing;
        }
    }
}
