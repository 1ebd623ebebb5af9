/*
 * Draws a flat bar that fills from the left edge in the current theme's success color over its
 * secondary background color, in proportion to progress divided by total. setMax and setProgress
 * only store their value and request a redraw, so they may be called in any order, and onDraw
 * reads the theme again on every pass.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class HorizontalProgress extends View {
    private int total;
    private int progress;
    private Paint paint;

    public HorizontalProgress(Context context) {
        super(context);
        internalInit();
    }

    public HorizontalProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public HorizontalProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public HorizontalProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    private void internalInit() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setMax(int max) {
        total = max;
        invalidate();
    }

    public void setProgress(int p) {
        progress = p;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme scheme = ThemeStore.shared.getCurrentTheme();
        int cl = scheme.color.success;

        canvas.drawColor(scheme.color.backgroundSecondary);
        int w = getWidth();
        float p;
        // With no maximum set, the bar draws half full rather than dividing by zero.
        if (total == 0) {
            p = 0.5f;
        } else {
            // The ratio is clamped to 0..1, so progress 150 of 100 fills the whole width and a
            // negative value draws nothing; a 300-pixel width with progress 25 of 100 gives a
            // 75-pixel bar.
            p = ((float)progress) / (total);
            if (p < 0) {
                p = 0;
            }
            if (p > 1) {
                p = 1;
            }
        }

        paint.setColor(cl);
        canvas.drawRect(0, 0, (int)(w * p ), getHeight(), paint);
    }
}
