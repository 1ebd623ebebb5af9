/*
 * Shows three single-line texts stacked top to bottom (title, value and time) with an optional
 * right arrow and bottom hairline. Unlike SettingRowView, it sizes itself from its content.
 * onMeasure measures the texts, picks a width for each measure-spec mode, builds the three layouts
 * and stores them in fields. onDraw only paints those stored layouts, which is why the text and
 * arrow setters call requestLayout so the layouts are rebuilt.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class ThreeRowView extends View {

    private float density;
    private float scaleDensity;

    /**
     * ARROW_SPACE is in dp, the gap before the arrow; TEXT_SPACE is in sp, the gap between lines.
     */
    private static final int ARROW_SPACE = 8;
    private static final int TEXT_SPACE = 1;

    private float arrowSpacing;
    /**
     * Rounded up in pixels, e.g. a scaled density of 2.625 gives ceil(2.625) = 3.
     */
    private int textSpacing;

    /**
     * Built once; all three lines use its smallText size.
     */
    private FontSizes fontSizes;

    private TextPaint paint;

    private String labelText;
    private String labelValue;
    private String labelTime;

    private boolean drawAccessory;
    private boolean drawBottomMargin;

    private ThemeVectorDrawable rightArrow;

    /**
     * These stay null until the first onMeasure; onDraw skips the text while any is null.
     */
    private Layout titleLayout;
    private Layout valueLayout;
    private Layout timeLayout;

    public ThreeRowView(Context context) {
        super(context);
        commonInit();
    }

    public ThreeRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public ThreeRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public ThreeRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    private void commonInit() {
        this.paint = new TextPaint();
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        arrowSpacing = ARROW_SPACE * density;
        textSpacing = (int) (Math.ceil(TEXT_SPACE * scaleDensity));

        fontSizes = new FontSizes(scaleDensity);

        setClickable(true);

        rightArrow = ThemeVectorDrawable.create(getResources(), R.drawable.ic_right_arrow);
    }

    private void extractAttributeSet(Context context, AttributeSet attributeSet) {
        if (attributeSet == null)
            return;

        // Reads the same styleable by the same indices as SettingRowView, so the same XML
        // attributes configure both views.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SettingRowView);
        drawBottomMargin = a.getBoolean(8, false);
        drawAccessory = a.getBoolean(9, false);

        labelText = a.getString(2);
        labelValue = a.getString(4);
        labelTime = a.getString(3);

        a.recycle();
    }

    /**
     * A null text becomes empty, so each line still gets a layout and one line of height. Each
     * line is limited to one line with an end ellipsis, at the given width.
     */
    private Layout layoutText(String t, float fontSize, int width) {
        if (t == null) {
            t = "";
        }
        paint.setTypeface(ThemeStore.shared.getCurrentTheme().getFontTypeface());
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        StaticLayout.Builder builder =
                StaticLayout.Builder.obtain(t, 0, t.length(), paint, width)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setMaxLines(1)
                        .setEllipsize(TextUtils.TruncateAt.END);
        return builder.build();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth;
        int measuredHeight;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = widthSize - getPaddingLeft() - getPaddingRight();

        // These widths use the current theme's typeface at smallText, as the layouts below do.
        paint.setTypeface(ThemeStore.shared.getCurrentTheme().getFontTypeface());
        paint.setTextSize(fontSizes.smallText);
        // Widths are rounded up so a text is not cut by a fraction of a pixel.
        int w1 = labelText == null ? 0 : (int) Math.ceil(paint.measureText(labelText));
        int w2 = labelValue == null ? 0 : (int) Math.ceil(paint.measureText(labelValue));

        w1 = w1 < w2 ? w2 : w1;

        int w3 = labelTime == null ? 0 : (int) Math.ceil(paint.measureText(labelTime));

        w1 = w1 < w3 ? w3 : w1;

        int accessoryWidth = 0;
        if (drawAccessory) {
            // The arrow's intrinsic width plus spacing, e.g. 24 + 24 = 48 px at density 3.
            accessoryWidth = (int) Math.ceil(rightArrow.getIntrinsicWidth() + arrowSpacing);
        }

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                // Content width is the widest of the three texts plus the arrow, capped by the
                // available width in AT_MOST.
                width = Math.min(width, w1 + accessoryWidth);
                break;
            case MeasureSpec.UNSPECIFIED:
                // UNSPECIFIED takes the widest text plus the arrow, e.g. 300 + 48 = 348.
                width = w1 + accessoryWidth;
                break;
        }


        int widthLimit = width;
        if (drawAccessory) {
            // Removes the arrow's room from the text width, floored at zero for the layout
            // builder.
            widthLimit = Math.max(0, widthLimit - accessoryWidth);
        }

        titleLayout = layoutText(labelText, fontSizes.smallText, widthLimit);
        valueLayout = layoutText(labelValue, fontSizes.smallText, widthLimit);
        timeLayout = layoutText(labelTime, fontSizes.smallText, widthLimit);

        // A StaticLayout reports the width it was built with, so each of these equals widthLimit.
        w1 = titleLayout.getWidth();
        w2 = valueLayout.getWidth();

        w1 = w1 < w2 ? w2 : w1;

        w3 = timeLayout.getWidth();

        w1 = w1 < w3 ? w3 : w1;
        // e.g. widthLimit 300 + padding 80 + arrow 48 gives 428, which AT_MOST with size 1000
        // keeps.
        w1 += (getPaddingLeft() + getPaddingRight()) + accessoryWidth;

        // Stacks the three line heights, the two inter-line gaps and the vertical padding, and
        // also adds accessoryWidth.
        int height = titleLayout.getHeight() + valueLayout.getHeight() + timeLayout.getHeight() +
                (getPaddingTop() + getPaddingBottom()) + accessoryWidth + 2 * textSpacing;

        // Each mode decides the reported size separately from the content width used for the
        // layouts above.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                measuredWidth = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                measuredWidth = w1 > widthSize ? widthSize : w1;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                measuredWidth = w1;
                break;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                measuredHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                measuredHeight = height > heightSize ? heightSize : height;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                measuredHeight = height;
                break;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        int bodyColor = theme.color.body;
        int headerColor = theme.color.subtitle;
        int borderColor = theme.color.hairlineColor;

        int width = getWidth();
        int height = getHeight();

        paint.setTypeface(theme.getFontTypeface());
        paint.setAntiAlias(true);

        if (drawBottomMargin) {
            int start = getPaddingLeft();
            // Half a dp, at least 1 px, drawn between the left and right padding.
            int edge = (int) (1 * density / 2.0f);
            if (edge < 1) {
                edge = 1;
            }

            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(start, height - edge, width - getPaddingRight(), height, paint);
        }

        if (drawAccessory) {
            int w = rightArrow.getIntrinsicWidth();
            int h = rightArrow.getIntrinsicHeight();
            // The arrow is drawn at its intrinsic size, flush against the right padding and
            // vertically centred.
            int accessoryLeft = width - w - getPaddingRight();
            int top = (height - h) / 2;

            rightArrow.setIconColor(theme.color.primary);
            rightArrow.setBounds(accessoryLeft, top, accessoryLeft + w, top + h);

            rightArrow.draw(canvas);
        }
        
        if (titleLayout == null || valueLayout == null || timeLayout == null) {
            return;
        }

        // The three lines are centred together vertically.
        int titleHeight = titleLayout.getHeight();
        int valueHeight = valueLayout.getHeight();
        int timeHeight = timeLayout.getHeight();

        int totalHeight = titleHeight + valueHeight + timeHeight;

        int left = getPaddingLeft();
        int top = (height - totalHeight) / 2;

        canvas.save();
        canvas.translate(left, top);

        // Each layout was built with this same paint object, so setting its colour just before
        // drawing recolours that line.
        paint.setColor(bodyColor);
        paint.setTextSize(fontSizes.smallText);

        titleLayout.draw(canvas);
        canvas.restore();

        // The next line starts below the previous one plus textSpacing.
        top = top + titleHeight + textSpacing;

        canvas.save();
        canvas.translate(left, top);
        // The value and time lines use the subtitle colour; the title uses the body colour.
        paint.setColor(headerColor);
        paint.setTextSize(fontSizes.smallText);
        valueLayout.draw(canvas);
        canvas.restore();

        top += valueHeight + textSpacing;

        canvas.save();
        canvas.translate(left, top);
        paint.setColor(headerColor);
        paint.setTextSize(fontSizes.smallText);
        timeLayout.draw(canvas);
        canvas.restore();
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        // requestLayout makes onMeasure rebuild the stored layouts with the new text.
        requestLayout();
    }

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
        requestLayout();
    }

    public void setLabelTime(String labelTime) {
        this.labelTime = labelTime;
        requestLayout();
    }

    public void setAccessory(boolean drawAccessory) {
        this.drawAccessory = drawAccessory;
        requestLayout();
    }

    public void setDrawBottomMargin(boolean drawBottomMargin) {
        this.drawBottomMargin = drawBottomMargin;
        // Only the hairline changes, so a redraw is enough.
        invalidate();
    }
}
