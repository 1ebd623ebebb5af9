/*
 * Draws a filled oval inside its padding, in the colour ColorView would use: the override colour
 * if non-zero, else the current theme's colour for colorID. Its natural size is an 8 dp square
 * plus padding, which the parent's spec can replace or cap.
 */
package com.gartavex.gartavex.view.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.gartavex.gartavex.themes.ThemeStore;

public class RoundSpotView extends ColorView {
    public RoundSpotView(Context context) {
        super(context);
    }

    public RoundSpotView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundSpotView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundSpotView(
            final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Example: density 2 and 4 px padding on every side give 16 + 8 = 24 pixels in each
        // direction.
        int side = (int) (8f * density);

        int width = side + getPaddingLeft() + getPaddingRight();
        int height = side + getPaddingTop() + getPaddingBottom();

        int width_size = MeasureSpec.getSize(widthMeasureSpec);
        int height_size = MeasureSpec.getSize(heightMeasureSpec);

        int width_mode = MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED keeps the natural size, EXACTLY replaces it and AT_MOST caps it, so an exact
        // size with unequal sides yields an ellipse.
        switch (width_mode) {
            case MeasureSpec.EXACTLY:
                width = width_size;
                break;

            case MeasureSpec.AT_MOST:
                width = Math.min(width, width_size);
                break;
        }

        int height_mode = MeasureSpec.getMode(heightMeasureSpec);
        switch (height_mode) {
            case MeasureSpec.EXACTLY:
                height = height_size;
                break;

            case MeasureSpec.AT_MOST:
                height = Math.min(height, height_size);
                break;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int width = getWidth();
        int height = getHeight();

        // The override is tested first here, with the same outcome as ColorView's test.
        int color = overrideColor != 0 ? overrideColor : ThemeStore.shared.getCurrentTheme().getColorByID(colorID);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // The oval fills the rectangle inside the padding and is a circle only when that rectangle
        // is square.
        canvas.drawOval(paddingLeft, paddingTop, width - paddingRight,
                height - paddingBottom, paint);
    }
}
