/*
 * Measures a thin horizontal line and leaves drawing to ColorView, which fills the padded area
 * with the theme or override colour. Its natural height is half a dp, at least one pixel, and it
 * takes whatever width the parent offers.
 */
package com.gartavex.gartavex.view.layouts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalHairlineView extends ColorView {
    public HorizontalHairlineView(Context context) {
        super(context);
    }

    public HorizontalHairlineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalHairlineView(
            final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HorizontalHairlineView(
            final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Truncated to whole pixels: density 1.5 gives 0, raised to 1; density 3 gives 1; density
        // 4 gives 2.
        int height = (int) (0.5f * density);
        if (height < 1) {
            height = 1;
        }

        final int width_size = MeasureSpec.getSize(widthMeasureSpec);
        final int height_size = MeasureSpec.getSize(heightMeasureSpec);

        int width = width_size;
        int width_mode = MeasureSpec.getMode(widthMeasureSpec);

        switch (width_mode) {
            case MeasureSpec.EXACTLY:
                break;

            case MeasureSpec.AT_MOST:
                // width already equals width_size, so under AT_MOST the line takes the full
                // offered width.
                width = Math.min(width, width_size);
                break;

            case MeasureSpec.UNSPECIFIED:
                // With no width limit the measured width is Integer.MAX_VALUE.
                width = Integer.MAX_VALUE;
                break;
        }

        int height_mode = MeasureSpec.getMode(heightMeasureSpec);

        int target_height = height;

        switch (height_mode) {
            case MeasureSpec.EXACTLY:
                // An exact height from the parent wins over the hairline height.
                target_height = height_size;
                break;

            case MeasureSpec.AT_MOST:
                target_height = Math.min(height, height_size);
                break;

            // Unlimited height keeps the hairline height.
            case MeasureSpec.UNSPECIFIED:
                break;
        }

        setMeasuredDimension(width, target_height);
    }
}
