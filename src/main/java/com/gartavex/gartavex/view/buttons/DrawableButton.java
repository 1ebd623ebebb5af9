/*
 * An icon-only button that skips AbstractButton's clipping, background and border steps. It draws
 * only a vector drawable, tinted from the current theme and centred inside the middle three
 * quarters of the view. The drawable ID comes from the layout attributes or from setDrawableID. An
 * ID of zero means no drawable, and drawContent then draws nothing.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.RectangleMath;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class DrawableButton extends AbstractButton {

    private RectF boundaryRect = new RectF();
    private RectF drawableRect = new RectF();
    private int drawableID;
    private ThemeVectorDrawable drawable;

    public DrawableButton(Context context) {
        super(context);
        loadAttributes(context, null);
    }

    public DrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public DrawableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    public DrawableButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }

    /**
     * Reads the drawable resource at index 1 of the AbstractButton styleable, defaulting to 0. The
     * drawable is created only for a non-zero ID, so otherwise it stays null.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
            drawableID = a.getResourceId(1, 0);
            a.recycle();
        }

        if (drawableID != 0) {
            drawable = ThemeVectorDrawable.create(getResources(), drawableID);
        }
    }

    public int getDrawableID() {
        return drawableID;
    }

    public void setDrawableID(int id) {
        drawableID = id;
        if (drawableID != 0) {
            drawable = ThemeVectorDrawable.create(getResources(), drawableID);
        } else {
            drawable = null;
        }
    }

    @Override
    protected void drawEditModeRepresentation(Canvas canvas) {
        // Strokes a one-dp oval in a fixed colour. The top and left are inset by half the stroke,
        // the right and bottom by a full stroke.
        float inset = density / 2;

        paint.setColor(0xFF333333);
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawOval(inset,inset, getWidth() - density, getHeight() - density, paint);
    }

    /**
     * Takes the select colour from the button colour set at index controlColors, in the theme
     * chosen by themeState. Both fields come from AbstractButton.
     */
    private int iconColor() {
        return ThemeStore.shared.getCurrentTheme(themeState).color.buttonColors[controlColors].select;
    }

    @Override
    protected void setButtonClipping(Canvas canvas) {}

    @Override
    protected void drawBackground(Canvas canvas) {}

    @Override
    protected void drawContent(Canvas canvas) {
        if (drawable != null) {

            int w = getWidth();
            int h = getHeight();

            // The box is recomputed on every draw from the current size. A 100 by 60 view gives a
            // 75 by 45 box at (12, 7), because integer division drops the odd half pixel.
            int boundaryWidth = w * 3 / 4;
            int boundaryHeight = h * 3 / 4;
            int boundaryX = (w - boundaryWidth) / 2;
            int boundaryY = (h - boundaryHeight) / 2;
            boundaryRect.set(boundaryX, boundaryY, boundaryX + boundaryWidth, boundaryY + boundaryHeight);

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            // scaleToFit writes the icon's bounds into drawableRect, computed from the box and the
            // drawable's intrinsic size. The float edges are then truncated to ints for setBounds.
            RectangleMath.scaleToFit(boundaryRect, drawableWidth, drawableHeight, drawableRect);

            drawable.setBounds((int) drawableRect.left, (int) drawableRect.top, (int) drawableRect.right, (int) drawableRect.bottom);
            drawable.setIconColor(iconColor());
            drawable.draw(canvas);
        }
    }

    @Override
    protected void drawBorder(Canvas canvas) {}
}
