/*
 * Rounded background for a search field, drawn differently when enabled and disabled.
 * onStateChange tracks whether state_enabled is present and reports true only when that changes.
 * draw rebuilds the rounded path from the current bounds and the current theme, fills it, then
 * strokes the same path as a ring. Enabled uses backgroundSecondary with primaryRingColor;
 * disabled uses background with disabledPrimary.
 */
package com.gartavex.gartavex.view.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class SearchBackgroundDrawable extends Drawable {
    private Paint paint;
    private float density;

    public SearchBackgroundDrawable() {
        // Without an explicit density, the system display density is used.
        this(Resources.getSystem().getDisplayMetrics().density);
    }

    public SearchBackgroundDrawable(float density) {
        this.density = density;
        paint = new Paint();
    }

    private static boolean contains(int[] stateSet, int state) {
        for (int s : stateSet) if (s == state) return true;
        return false;
    }

    /**
     * Starts false, so the disabled colors are drawn until a state set containing state_enabled
     * arrives.
     */
    private boolean isEnabled;

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean isenabled = contains(stateSet, android.R.attr.state_enabled);
        // Returning true only on a real change means the caller repaints only when the look
        // actually differs.
        if (isenabled != isEnabled) {
            isEnabled = isenabled;
            return true;
        }
        return false;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        canvas.drawColor(Color.TRANSPARENT);
        int ringColor;
        int color;
        if (isEnabled) {
            ringColor = theme.color.primaryRingColor;
            color = theme.color.backgroundSecondary;
        } else {
            ringColor = theme.color.disabledPrimary;
            color = theme.color.background;
        }
        Path path = new Path();
        Rect bounds = getBounds();
        // The path is inset by half the stroke width so the one-density ring stays inside the
        // bounds; at density 3, a 1.5 px inset keeps the 3 px stroke within the edge.
        float radius = 8f * density;
        float halfwidth = density / 2;
        path.addRoundRect(
                bounds.left + halfwidth, bounds.top + halfwidth, bounds.right - halfwidth, bounds.bottom - halfwidth,
                radius, radius, Path.Direction.CW);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        canvas.drawPath(path, paint);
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
        // A 1×1 intrinsic size means the drawable is stretched to the field's bounds.
        return 1;
    }

    @Override
    public int getIntrinsicHeight() {
        return 1;
    }
}
