/*
 * Stateful tab indicator that draws a filled dot centred in its bounds, with a diameter of one
 * third of the height. setState sets the selected flag from state_selected, and draw picks the
 * primary button's select or normal color from the current theme. Bounds are kept only in this
 * class's own fields; these overrides never update the Drawable's getBounds.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class TabIndicatorDrawable extends Drawable {
    private Paint paint = new Paint();
    private int left, top, right, bottom;
    private int[] stateSet = new int[]{};

    @Override
    public void draw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        ApplicationScheme.ButtonColors colors = theme.color.buttonColors[Theme.BUTTON_PRIMARY];
        canvas.drawColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isSelected ? colors.select : colors.normal);
        // For example, with bounds 0,0,100,48: size is 16, l=(100−16)/2=42 and t=(48−16)/2=16,
        // giving a dot at 42,16 to 58,32.
        int size = (bottom - top) / 3;
        int l = (left + right - size) / 2;
        int t = (top + bottom - size) / 2;
        canvas.drawOval(l, t, l + size, t + size, paint);
    }

    @Override
    public void setBounds(Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Stored for draw; the superclass setBounds is not called.
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    private boolean isSelected = false;

    @Override
    public boolean setState(int[] stateSet) {
        this.stateSet = stateSet;
        // The flag is cleared first so that dropping state_selected deselects the dot.
        isSelected = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_selected) isSelected = true;
        }
        // Returns true on every call, telling the caller a redraw is needed even when the
        // selection did not change.
        return true;
    }

    @Override
    public int[] getState() {
        return stateSet;
    }
}
