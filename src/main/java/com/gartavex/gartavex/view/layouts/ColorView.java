/*
 * Fills its padded area with one solid colour. That colour is the one set with setColor, or, when
 * none is set, the colour the current ThemeStore theme gives for colorID, looked up again on every
 * draw so a theme change shows at the next redraw. Subclasses reuse paint, colorID and
 * overrideColor and change only measuring or shape.
 */
package com.gartavex.gartavex.view.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.ThemeStore;

public class ColorView extends View {
    protected Paint paint;
    protected int colorID;
    /**
     * Zero means no override, so setColor(0) falls back to the theme colour and a zero colour
     * value cannot be forced.
     */
    protected int overrideColor = 0;

    public ColorView(final Context context) {
        super(context);
        // The paint is created once per view and reconfigured in each onDraw.
        paint = new Paint();
        loadAttributes(context, null);
    }

    public ColorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        loadAttributes(context, attrs);
    }

    public ColorView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        loadAttributes(context, attrs);
    }

    public ColorView(
            final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        paint = new Paint();
        loadAttributes(context, attrs);
    }

    private void loadAttributes(final Context context, final AttributeSet attrs) {
        // Without attributes the theme colour id is 0.
        colorID = 0;
        if (attrs != null) {

            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ColorView);
            colorID = ta.getInt(0, 0);
            ta.recycle();
        }
    }

    public void setColorTheme(int themeID) {
        this.colorID = themeID;
        // Clearing the override lets the new theme id take effect.
        this.overrideColor = 0;
        invalidate();
    }

    public void setColor(int colorValue) {
        this.overrideColor = colorValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int width = getWidth();
        int height = getHeight();

        int color = (this.overrideColor == 0) ?
            ThemeStore.shared.getCurrentTheme().getColorByID(colorID) : overrideColor;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(
                paddingLeft, paddingTop, width - paddingRight, height - paddingBottom, paint);
    }
}
