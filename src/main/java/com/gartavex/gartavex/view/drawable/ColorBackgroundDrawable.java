/*
 * Reads the color from the current theme on every draw, so a theme switch shows on the next redraw
 * without rebuilding the drawable. The no-argument constructor uses index 0.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.gartavex.gartavex.themes.ThemeStore;

/**
 * Fills its bounds with a theme color selected by index.
 */

public class ColorBackgroundDrawable extends Drawable {
    private Paint paint = new Paint();
    private int index;

    public ColorBackgroundDrawable(int index) {
        this.index = index;
    }

    public ColorBackgroundDrawable() {
        this.index = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        int color = ThemeStore.shared.getCurrentTheme().getColorByID(index);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // For a plain Drawable, getDirtyBounds returns the same rectangle as getBounds.
        canvas.drawRect(getDirtyBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // A 1×1 intrinsic size gives no natural size of its own; the drawable is stretched to
        // whatever bounds it is given.
        return 1;
    }

    @Override
    public int getIntrinsicHeight() {
        return 1;
    }
}
