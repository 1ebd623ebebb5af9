/*
 * Draws a settings-style row: a title line above a value line, each limited to one line and
 * ellipsized, with an optional arrow or check drawable at the right and an optional hairline along
 * the bottom. Text and accessory come from XML attributes or from setters. The setters that change
 * size call requestLayout, so onMeasure rebuilds the two StaticLayouts that onDraw later paints.
 * Typeface and colors are read from ThemeStore's current theme on every measure and draw, so a
 * theme change appears on the next pass.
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

public class ActivityRowView extends View {
    public enum Accessory {
        NONE, CHECK, ARROW
    }

    /**
     * Gap in dp between the text and the accessory; commonInit converts it to pixels as
     * arrowSpacing.
     */
    private final static int ARROW_SPACE = 8;
    /**
     * Space between the two text lines, scaled by scaledDensity and rounded up into textSpacing.
     */
    private final static int TEXT_SPACE = 1;

    private boolean drawBottomMargin;
    private Accessory drawAccessory = Accessory.NONE;

    private String labelText;
    private String labelValue;
    /**
     * Built only in onMeasure, so both stay null until the first measure pass; onDraw checks for
     * that.
     */
    private Layout titleLayout;
    private Layout valueLayout;

    private int textSpacing;
    private float arrowSpacing;

    private float scaleDensity;
    private float density;

    private ThemeVectorDrawable rightArrow;
    private ThemeVectorDrawable rightCheck;

    /**
     * One paint serves measuring, layout building and drawing, so each use sets the typeface, size
     * or color it needs first.
     */
    private TextPaint paint;
    private FontSizes fontSizes;

    public ActivityRowView(Context context) {
        super(context);
        commonInit();
    }

    public ActivityRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public ActivityRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public ActivityRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    private void commonInit() {
        paint = new TextPaint();
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT gives pixels per dp, e.g. 480 dpi gives 3.0, so ARROW_SPACE becomes 24
        // px.
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        arrowSpacing = density * ARROW_SPACE;
        // Rounded up, so any positive scale gives at least 1 px; for example, 2.625 becomes 3.
        textSpacing = (int)Math.ceil(scaleDensity * TEXT_SPACE);
        fontSizes = new FontSizes(scaleDensity);

        // Being clickable lets the row take press state and click listeners.
        setClickable(true);

        rightArrow = ThemeVectorDrawable.create(getResources(), R.drawable.ic_right_arrow);
        rightCheck = ThemeVectorDrawable.create(getResources(), R.drawable.ic_check_mark);
    }

    /**
     * Reads four values by position from the SettingRowView styleable. Only the boolean at 9 picks
     * an accessory, so CHECK can only be set through setAccessory.
     */
    private void extractAttributeSet(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray typedArray =context.obtainStyledAttributes(attrs, R.styleable.SettingRowView);
        drawBottomMargin = typedArray.getBoolean(8, false);
        boolean drawRightArrow = typedArray.getBoolean(9, false);
        labelText = typedArray.getString(2);
        labelValue = typedArray.getString(4);
        typedArray.recycle();
        if (drawRightArrow) {
            drawAccessory = ActivityRowView.Accessory.ARROW;
        } else {
            drawAccessory = ActivityRowView.Accessory.NONE;
        }
    }

    //Local functions

    private Layout layoutText(String text, float fontSize, int maxWidth) {
        // A null label becomes empty text, so the layout still exists and still has one line's
        // height, which onMeasure counts.
        if (text == null) text = "";
        paint.setTypeface(ThemeStore.shared.getCurrentTheme().getFontTypeface());
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);

        // maxWidth is the text width worked out in onMeasure, and it becomes the layout's width.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text , 0, text.length(), paint, maxWidth);
        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        builder.setIncludePad(false);
        // One line only; longer text is cut with an ellipsis at the end.
        builder.setMaxLines(1);
        builder.setEllipsize(TextUtils.TruncateAt.END);

        return builder.build();
    }

    //View overrides

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int availableWidth = widthSize - getPaddingLeft() - getPaddingRight();

        int largestTextWidth = 0;
        // Widths use the current theme's typeface at smallText, as the layouts below do.
        paint.setTypeface(ThemeStore.shared.getCurrentTheme().getFontTypeface());
        paint.setTextSize(fontSizes.smallText);
        int labelTextWidth = (labelText == null) ? 0 : (int)Math.ceil(paint.measureText(labelText));
        int labelValueWidth = (labelValue == null) ? 0 : (int)Math.ceil(paint.measureText(labelValue));
        // The wider of the two labels decides the content width, since both share a column.
        largestTextWidth = (labelTextWidth < labelValueWidth) ? labelValueWidth : labelTextWidth;

        int rightViewSize = 0;
        if (drawAccessory == Accessory.ARROW) {
            // The accessory's slot is the gap plus the drawable's intrinsic width, rounded up; for
            // example, 24 px plus 48 px gives 72.
            rightViewSize = (int)Math.ceil(arrowSpacing + rightArrow.getIntrinsicWidth());
        } else if (drawAccessory == Accessory.CHECK) {
            rightViewSize = (int)Math.ceil(arrowSpacing + rightCheck.getIntrinsicWidth());
        }

        int desiredWidth;

        // AT_MOST caps the content width at the space offered, EXACTLY takes all of it, and
        // UNSPECIFIED uses the content width.
        if (widthMode == MeasureSpec.AT_MOST)
            desiredWidth = Math.min(availableWidth, largestTextWidth + rightViewSize);
        else if (widthMode == MeasureSpec.EXACTLY)
            desiredWidth = availableWidth;
        else
            desiredWidth = largestTextWidth + rightViewSize;

        // Space for the accessory is taken from the text width; a narrow or unspecified width can
        // leave this small or zero before it reaches StaticLayout.
        desiredWidth = Math.max(0, desiredWidth - rightViewSize);

        titleLayout = layoutText(labelText, fontSizes.smallText, desiredWidth);
        valueLayout = layoutText(labelValue, fontSizes.smallText, desiredWidth);

        // A StaticLayout's width is the width it was built with, so this equals desiredWidth plus
        // horizontal padding plus the accessory slot.
        int measuredWidth = Math.max(titleLayout.getWidth(), valueLayout.getWidth()) + getPaddingLeft() + getPaddingRight() + rightViewSize;
        // Height stacks both text lines, vertical padding, two text spacings and rightViewSize.
        int measuredHeight = titleLayout.getHeight() + valueLayout.getHeight() + getPaddingTop() + getPaddingBottom() + (textSpacing * 2) + rightViewSize;

        // The parent's spec has the last word: EXACTLY forces the size, and AT_MOST clamps it.
        if (widthMode == MeasureSpec.EXACTLY)
            measuredWidth = widthSize;
        else if (widthMode == MeasureSpec.AT_MOST)
            measuredWidth = (measuredWidth <= widthSize) ? measuredWidth : widthSize;

        if (heightMode == MeasureSpec.EXACTLY)
            measuredHeight = heightSize;
        else if (heightMode == MeasureSpec.AT_MOST)
            measuredHeight = (measuredHeight <= heightSize) ? measuredHeight : heightSize;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        int titleColor = theme.color.body;
        int valueColor = theme.color.subtitle;
        int hairlineColor = theme.color.hairlineColor;

        int w = getWidth();
        int h = getHeight();

        if (drawBottomMargin) {
            // The hairline is half a dp thick, truncated, with a 1 px floor; density 3.0 gives 1
            // px, and density 1.0 gives 0, which is raised to 1.
            int boxWidth = (int)(density / 2f);
            if (boxWidth < 1) boxWidth = 1;
            paint.setColor(hairlineColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(getPaddingLeft(), h - boxWidth, w - getPaddingRight(), h, paint);
        }

        if (drawAccessory != Accessory.NONE) {
            ThemeVectorDrawable drawable = (drawAccessory == ActivityRowView.Accessory.ARROW) ? rightArrow : rightCheck;
            int drawableW = drawable.getIntrinsicWidth();
            int drawableH = drawable.getIntrinsicHeight();

            // The accessory is drawn at its intrinsic size, flush with the right padding and
            // centered vertically.
            int x = w - drawableW - getPaddingRight();
            int y = (h - drawableH) / 2;

            // Tinted with the theme's primary color on every draw, so it follows theme changes.
            drawable.setIconColor(theme.color.primary);
            drawable.setBounds(x, y, x + drawableW, y + drawableH);
            drawable.draw(canvas);
        }

        if (titleLayout == null || valueLayout == null) {
            //View is in bad state / not laid out
            return;
        }

        int layoutHeight = titleLayout.getHeight() + valueLayout.getHeight();

        int startX = getPaddingLeft();

        int namePositionX = startX;
        // The two lines are centered as one block; with h 100 and two 20 px layouts the title
        // starts at 30, and the value starts at 50 plus textSpacing.
        int namePositionY = (h - layoutHeight) / 2;

        canvas.save();
        canvas.translate(namePositionX, namePositionY);

        // The layouts were built with this same paint, so the color set here is the one they draw
        // with.
        paint.setColor(titleColor);
        paint.setTextSize(fontSizes.smallText);

        titleLayout.draw(canvas);

        canvas.restore();

        int valuePositionX = startX;
        int valuePositionY = namePositionY + titleLayout.getHeight() + textSpacing;

        canvas.save();
        canvas.translate(valuePositionX, valuePositionY);

        paint.setColor(valueColor);
        paint.setTextSize(fontSizes.smallText);

        valueLayout.draw(canvas);

        canvas.restore();
    }

    //Setters / Getters

    public void setLabelText(String labelText) {
        // requestLayout, not just invalidate, because the text layouts are rebuilt only in
        // onMeasure.
        this.labelText = labelText;
        requestLayout();
    }

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
        requestLayout();
    }

    public void setAccessory(Accessory accessory) {
        drawAccessory = accessory;
        requestLayout();
    }

    /**
     * Only a redraw is needed, since the hairline does not change the measured size.
     */
    public void setDrawBottomMargin(boolean drawBottomMargin) {
        this.drawBottomMargin = drawBottomMargin;
        invalidate();
    }
}
