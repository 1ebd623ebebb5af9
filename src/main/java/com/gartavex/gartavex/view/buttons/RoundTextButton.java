/*
 * Round button that draws one text string centred inside an oval, shrinking the font until it
 * fits. The text comes from android:text in XML or from setText. loadAttributes also reads weight
 * and colour from the LabelView styleable, computes density and sets the themed typeface.
 * drawContent starts at a text size of half the view width, shrinks it first for width and then
 * for height, and lays the text out with BoringLayout or StaticLayout before centring it. The oval
 * path is rebuilt on each size change and created lazily in setButtonClipping; drawBorder strokes
 * that same oval.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class RoundTextButton extends AbstractButton {
    /*********************************************************
     * Public Interface
     ********************************************************/

    public RoundTextButton(Context context) {
        // Does not run loadAttributes, so text stays null until setText is called and drawContent
        // draws nothing before then.
        super(context);
    }

    public RoundTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public RoundTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    public RoundTextButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }

    /** Returns the current text **/
    public String getText() {
        return text;
    }

    /**
     * Invalidates so the new text shows right away.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * Unlike setText(String) this does not invalidate, so the new text appears at the next redraw.
     */
    public void setText(int resourceID)
    {
        text = this.getContext().getString(resourceID);
    }

    /*********************************************************
     * Notifications from Parent
     ********************************************************/

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Rebuilding here keeps the clip and border oval matched to the new size.
        boundaryPath = getButtonPath();
    }

    /*********************************************************
     * Button Drawing
     ********************************************************/

    @Override
    protected void drawContent(Canvas canvas) {
        // Null or empty text draws nothing.
        if(text == null || text.isEmpty()) return;

        Theme theme = ThemeStore.shared.getCurrentTheme(themeState);

        paint.setColor(onColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Sets the theme's getFontTypeface() result, replacing the weight-specific typeface that
        // refreshPaint set.
        paint.setTypeface(theme.getFontTypeface());

        final float maxDesiredWidthFraction = 0.5f;

        // Text size starts at half the view width, since measured width grows linearly with size.
        // With width 200 the size is 100; if the text then measures 250 px, the new size is
        // 100*100/250 = 40.
        float drawableWidth = getWidth() * maxDesiredWidthFraction;
        paint.setTextSize(drawableWidth);
        float measuredWidth = paint.measureText(text);
        if (drawableWidth < measuredWidth) {
            // Size to the width first
            drawableWidth = drawableWidth * drawableWidth / measuredWidth;
            paint.setTextSize(drawableWidth);
        }

        // Next we size to the height
        final float maxDesiredHeightFraction = 0.5f;

        // isBoring returns metrics for simple single-line text, otherwise null, and null selects
        // StaticLayout.
        BoringLayout.Metrics metrics = BoringLayout.isBoring(text, paint);

        Layout layout;

        {
            int layoutWidth = getWidth();

            if (metrics != null) {
                // The layout spans the whole view width and ellipsizes at the end beyond that
                // width.
                layout = new BoringLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, metrics, true, TextUtils.TruncateAt.END, layoutWidth);
            } else {
                layout = new StaticLayout(text, 0, text.length(), paint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true, TextUtils.TruncateAt.END, layoutWidth);
            }

        }

        // Height is capped at half the view height. At height 100 the cap is 50; a layout 80 tall
        // with current size 40 gives 50*40/80 = 25 as the new text size. The layout is then
        // rebuilt at that size.
        float drawableHeight = getHeight() * maxDesiredHeightFraction;
        float measuredHeight = layout.getHeight();

        if (drawableHeight < measuredHeight) {
            drawableHeight = drawableHeight * drawableWidth / measuredHeight;
            paint.setTextSize(drawableHeight);

            int layoutWidth = getWidth();

            metrics = BoringLayout.isBoring(text, paint);
            if (metrics != null) {
                layout = new BoringLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, metrics, true, TextUtils.TruncateAt.END, layoutWidth);
            } else {
                layout = new StaticLayout(text, 0, text.length(), paint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true, TextUtils.TruncateAt.END, layoutWidth);
            }

        }

        // This tells us how large we need to be
        final int finalWidth = layout.getWidth();
        final int finalHeight = layout.getHeight();

        // The layout is as wide as the view, so dx is 0 and centring is left to ALIGN_CENTER. dy
        // centres vertically: a 30 px layout in a 100 px view gives 35.
        int dy = (getHeight() - finalHeight) / 2;
        int dx = (getWidth() - finalWidth) / 2;

        canvas.save();
        canvas.translate(dx, dy);

        {
            layout.draw(canvas);
        }

        canvas.restore();
    }

    /*********************************************************
     * Draw Edit Mode Representation
     ********************************************************/

    private Path getButtonPath() {
        // Oval inset by half the stroke width so a density-wide border stays inside the view.
        final float halfStroke = density / 2f;
        final float x = halfStroke;
        final float y = halfStroke;
        final float w = getWidth() - density;
        final float h = getHeight() - density;
        final Path drawPath = new Path();
        drawPath.addOval(x, y, w, h, Path.Direction.CW);
        return drawPath;
    }

    /** Clips drawing to the round button shape **/
    @Override
    protected void setButtonClipping(Canvas canvas) {
        // Built lazily in case clipping runs before any onSizeChanged has built it.
        if (boundaryPath == null) {
            boundaryPath = getButtonPath();
        }
        canvas.clipPath(boundaryPath);
    }

    @Override
    protected void drawBorder(Canvas canvas) {
        // Outlined controls get the oval stroked in the current colour at one dp.
        if (outlinedControl) {
            paint.setColor(onColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            canvas.drawPath(boundaryPath, paint);
        }
    }

    @Override
    protected void drawEditModeRepresentation(Canvas canvas) {
        final float halfStroke = density / 2f;
        final float x = halfStroke;
        final float y = halfStroke;
        final float w = getWidth() - density;
        final float h = getHeight() - density;
        paint.setColor(0xFF333333);
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawOval(x, y, w, h, paint);
    }

    /*********************************************************
     * Private Helpers
     ********************************************************/

    /** Responsible for loading attributes from XML and configuring view. **/
    private void loadAttributes(Context context, AttributeSet attrs) {
        // Default weight, used when no attributes are supplied.
        textWeight = Theme.THEME_WEIGHT_NORMAL;

        final Resources resources = this.getContext().getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final int densityDpi = displayMetrics.densityDpi;
        density = (float) densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        if (attrs != null) {
            // Order matters: getString(1) below reads android:text, the second entry.
            final int[] labelAttrs = new int[]
            {
                    android.R.attr.gravity,
                    android.R.attr.text
            };

            TypedArray a = context.obtainStyledAttributes(attrs, labelAttrs);

            text = a.getString(1);
            // Each TypedArray is recycled before the next one is obtained.
            a.recycle();

            a = context.obtainStyledAttributes(attrs, R.styleable.LabelView);

            // Reads index 2 as weight and index 0 as colour from R.styleable.LabelView, falling
            // back to the theme defaults when absent.
            textWeight = a.getInt(2, Theme.THEME_WEIGHT_NORMAL);
            textColor = a.getInt(0, Theme.THEME_COLOR_BODY);

            a.recycle();
        }

        refreshPaint();
    }

    /** When appropriate, this refreshes the paint for our current appearance. **/
    private void refreshPaint() {
        // The typeface depends on both the theme for the current themeState and textWeight.
        Theme theme = ThemeStore.shared.getCurrentTheme(themeState);
        paint.setTypeface(theme.getFontTypeface(textWeight));
    }

    /*********************************************************
     * Internal State
     ********************************************************/

    /** Text color to use **/
    private int textColor;

    /** Weight of text to draw **/
    private int textWeight;

    /** Text to draw **/
    private String text;

    /**
     * Cached oval for clipping and border, replaced on each size change.
     */
    private Path boundaryPath;
}
