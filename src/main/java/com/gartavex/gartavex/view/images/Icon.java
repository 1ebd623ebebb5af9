/*
 * Draws a themed vector icon from a resource id and colors it with a value looked up in the
 * current theme on each draw. The drawable is built from the drawableID attribute at construction
 * or through setDrawableID. setDrawableID also requests a new layout because the intrinsic size
 * may change. onMeasure sizes the view from the drawable's intrinsic size within the parent's
 * limits. onDraw places the icon centered at natural size or scaled through RectangleMath,
 * depending on scaleType.
 */
package com.gartavex.gartavex.view.images;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.RectangleMath;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class Icon extends View {

    /**
     * Null when drawableID is 0; measuring then uses 10 x 10 and drawing does nothing.
     */
    private ThemeVectorDrawable drawable;

    private int drawableID;
    /**
     * Passed to the theme's getColorByID at draw time rather than used as a color directly.
     */
    private int themeColor;
    /**
     * 0 centers the icon at intrinsic size, 1 uses scaleToFill, and any other value uses
     * scaleToFit.
     */
    private int scaleType;

    private Paint paint;
    /**
     * Reused by each onDraw call, so they hold no state between frames.
     */
    private RectF bounds = new RectF();
    private RectF draw = new RectF();

    public Icon(Context context) {
        super(context);
        internalInit(context, null);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit(context, attrs);
    }

    public Icon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalInit(context, attrs);
    }

    public Icon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit(context, attrs);
    }

    private void internalInit(Context context, AttributeSet attrs) {

        if (attrs != null){
            TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.Icon);

            drawableID = attributes.getResourceId(R.styleable.Icon_drawableID,0);
            themeColor = attributes.getColor(R.styleable.Icon_iconColor,Theme.THEME_COLOR_PRIMARY);
            scaleType = attributes.getInt(R.styleable.Icon_scaleType,0);

            attributes.recycle();
        }

        if (drawableID != 0){
            drawable = ThemeVectorDrawable.create(getResources(),drawableID);
        }

        paint = new Paint();
    }

    public int getDrawableID() {
        return drawableID;
    }

    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;

        if (drawableID != 0){
            drawable = ThemeVectorDrawable.create(getResources(),drawableID);
        } else {
            drawable = null;
        }

        // requestLayout is needed because onMeasure depends on the new drawable's intrinsic size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Start with the maximum size as the existing space
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        /**
         * We need these values to be inserted at the end
         */
        int computedWidth;
        int computedHeight;

        int drawWidth;
        int drawHeight;

        // Without a drawable the preferred size is 10 x 10 px.
        if (drawable == null) {
            drawWidth = 10;
            drawHeight = 10;
        } else {
            drawWidth = drawable.getIntrinsicWidth();
            drawHeight = drawable.getIntrinsicHeight();
        }

        // AT_MOST caps the intrinsic size, e.g. a 24 px icon measures 24 under a 48 px limit and
        // 16 under a 16 px limit; UNSPECIFIED takes the intrinsic size and EXACTLY takes the given
        // size.
        if (widthMode == MeasureSpec.AT_MOST) {
            computedWidth = Math.min(maxWidth, drawWidth);
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            computedWidth = drawWidth;
        } else {
            computedWidth = maxWidth;
        }

        if (heightMode == MeasureSpec.AT_MOST) {
            computedHeight = Math.min(maxHeight, drawHeight);
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            computedHeight = drawHeight;
        } else {
            computedHeight = maxHeight;
        }

        setMeasuredDimension(computedWidth, computedHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (drawable == null) {
            return;
        }

        int vW = getWidth();                  // this view width
        int vH = getHeight();                 // this view height

        int dW = drawable.getIntrinsicWidth();  // drawable intrinsic width
        int dH = drawable.getIntrinsicHeight(); // drawable intrinsic height

        int left;                               // computed layout left
        int top;                                // computed layout top
        int width;                              // computed layout width
        int height;                             // computed layout height

        // Centered at natural size: a 24 px icon in a 48 px view starts at 12, and in a 16 px view
        // the offset is -4, so the icon extends past both edges evenly.
        if (scaleType == 0) {
            left = (vW - dW) / 2;
            top = (vH - dH) / 2;
            width = dW;
            height = dH;
        } else {

            // Other modes let RectangleMath place the icon within the whole view box, writing the
            // result into draw.
            bounds.set(0, 0, vW, vH);

            if (scaleType == 1) {
                RectangleMath.scaleToFill(bounds, dW, dH, draw);
            } else {
                RectangleMath.scaleToFit(bounds, dW, dH, draw);
            }

            left = (int) draw.left;
            top = (int) draw.top;
            width = (int) draw.width();
            height = (int) draw.height();
        }

        // The color is resolved on each draw, so a theme change shows at the next invalidate.
        Theme t = ThemeStore.shared.getCurrentTheme();
        int c = t.getColorByID(themeColor);
        drawable.setIconColor(c);
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(canvas);
    }
}
