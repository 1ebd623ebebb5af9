/*
 * Fills the view's full bounds with an oval in the current theme's dot color, so a square view
 * shows a circle, and the color is read on every draw.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class Dot extends View {
    private Paint paint;

    public Dot(Context context) {
        super(context);
        commonInit();
    }

    public Dot(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public Dot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public Dot(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        // Created once and antialiased for smooth edges.
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();

        paint.setColor(theme.color.gartavexDotColor);
        paint.setStyle(Paint.Style.FILL);
        // The oval spans the whole view and ignores padding.
        canvas.drawOval(0, 0, getWidth(), getHeight(), paint);
    }
}
