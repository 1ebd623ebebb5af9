/*
 * Draws a settings-list row entirely in onDraw: a label on the left, a right-aligned value, an
 * optional eye icon before the label, an optional arrow or check mark on the right, a bottom
 * hairline and a selection ring. All colours come from the current theme at each draw. XML
 * attributes set the starting state, and setters change a field and call invalidate. onDraw first
 * finds the right edge from the accessory and the left edge from the icon slot, then splits the
 * space between label and value and lays out each one. Touch handling sends each tap either to
 * performClick or to a separate open listener, depending on where the tap lands.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class SettingRowView extends View {

    public enum Accessory {
        NONE, CHECK, ARROW;
    }

    /**
     * These sizes are in dp and are multiplied by density when drawing, e.g. 20 dp at density 3 is
     * 60 px.
     */
    private static final int visibleWidth = 20;
    private static final int visibleHeight = 12;
    private static final int visibleSpacing = 8;
    private static final int textSpacing = 8;

    private static final int accessoryWidth = 8;
    private static final int accessoryHeight = 14;

    private static final int textInsetLeft = 20;
    private static final int textInsetRight = 8;

    private static final int rightArrowMargin = 20;
    /**
     * Hairline inset on both sides, and the right text edge when there is no accessory. XML can
     * override it; the default is 15.
     */
    private int marginInset = 15;

    private float density;
    /**
     * Scaled density for text sizes, passed to FontSizes on each draw.
     */
    private float scaleDensity;

    private TextPaint paint;

    /**
     * A null label or value is not drawn and counts as zero width in the width split.
     */
    private String labelText;
    private String labelValue;

    private boolean drawBottomMargin;
    private boolean noWrapValue;
    /**
     * Reserves the icon slot before the label whenever set, so the label does not move when
     * isVisibleIcon toggles.
     */
    private boolean hasVisibleIcon;
    /**
     * The eye is drawn only when this and hasVisibleIcon are both true.
     */
    private boolean isVisibleIcon;
    /**
     * Draws the label in body colour instead of primary.
     */
    private boolean nonSelectable;
    /**
     * Uses one size smaller for both the label and the value.
     */
    private boolean bookingLayout;

    private ThemeVectorDrawable rightArrow;
    private ThemeVectorDrawable rightCheck;
    private ThemeVectorDrawable visibleIcon;
    private boolean showSelectionRing;

    private Accessory drawAccessory;

    private OnClickListener openClickListener;

    /**
     * Stored for callers only; drawing and touch handling never read it.
     */
    private String tagIdentifier;

    public SettingRowView(Context context) {
        super(context);
        commonInit();
    }

    public SettingRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public SettingRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public SettingRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    /**
     * The drawables are created once here and recoloured from the theme on every draw.
     */
    private void commonInit() {
        this.paint = new TextPaint();
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        setClickable(true);

        rightArrow = ThemeVectorDrawable.create(getResources(), R.drawable.ic_right_arrow);
        rightCheck = ThemeVectorDrawable.create(getResources(), R.drawable.ic_check_mark);

        visibleIcon = ThemeVectorDrawable.create(getResources(), R.drawable.ic_eye);
    }

    /**
     * Reads the SettingRowView styleable by raw index, so these indices must match the order of
     * its declared attributes.
     */
    private void extractAttributeSet(Context context, AttributeSet attributeSet) {
        if (attributeSet == null)
            return;

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SettingRowView);
        drawBottomMargin = a.getBoolean(8, false);
        bookingLayout = a.getBoolean(0, false);
        boolean drawArrow = a.getBoolean(9, false);

        labelText = a.getString(2);
        labelValue = a.getString(4);

        nonSelectable = a.getBoolean(7, false);
        hasVisibleIcon = a.getBoolean(10, false);
        isVisibleIcon = a.getBoolean(1, false);
        marginInset = a.getInt(5, 15);

        // Defaults to true, so a row from XML passes its value to the layout without
        // pre-ellipsizing.
        noWrapValue = a.getBoolean(6, true);


        a.recycle();

        // XML can choose only ARROW or NONE; CHECK comes only through setAccessory.
        if (drawArrow) {
            drawAccessory = Accessory.ARROW;
        } else {
            drawAccessory = Accessory.NONE;
        }
    }

    public String getTagIdentifier() {
        return tagIdentifier;
    }

    public void setTagIdentifier(String tagIdentifier) {
        this.tagIdentifier = tagIdentifier;
    }

    /**
     * Text colours depend on isEnabled, so the row must redraw.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A row not given an exact height is 60 dp high, as the layouts give it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (60 * density), heightMeasureSpec));
    }

    /**
     * The theme is read on every draw, so a theme change appears after the next invalidate.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        FontSizes fontSizes = new FontSizes(scaleDensity);
        int bodyColor = theme.color.body;
        int primaryColor = theme.color.primary;
        int hairlineColor = theme.color.hairlineColor;
        int rightInset;

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The fill style and stroke width are reset here because the selection ring leaves the
        // shared paint in stroke mode.
        paint.setStrokeWidth(1.0f * density);

        int width = getWidth();
        int height = getHeight();

        if (drawBottomMargin) {
            int start = (int) (marginInset * density);
            // Half a dp, at least 1 px: density 3 gives (int) 1.5 = 1, and density 1 gives 0,
            // which is raised to 1.
            int edge = (int) (1 * density / 2.0f);
            if (edge < 1) {
                edge = 1;
            }
            Rect rect = new Rect(start, height - edge, width - start, height);

            paint.setColor(hairlineColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);
        }

        if (drawAccessory != Accessory.NONE) {
            int w = (int) (accessoryWidth * density);
            int h = (int) (accessoryHeight * density);
            // Right-anchored and vertically centred, e.g. width 1080 at density 3: w 24, h 42,
            // left 1080 - 24 - 60 = 996.
            int accessoryLeft = (int) (width - w - rightArrowMargin * density);
            int top = (height - h) / 2;

            if (drawAccessory == Accessory.ARROW) {
                rightArrow.setIconColor(theme.color.primary);

                rightArrow.setBounds(accessoryLeft, top, accessoryLeft + w, top + h);

                rightArrow.draw(canvas);
            } else if (drawAccessory == Accessory.CHECK) {
                rightCheck.setIconColor(theme.color.body);

                rightCheck.setBounds(accessoryLeft, top, accessoryLeft + w, top + h);

                rightCheck.draw(canvas);
            }

            // Text ends one spacing before the accessory, e.g. 996 - 24 = 972.
            rightInset = accessoryLeft - (int) (visibleSpacing * density);
        } else {
            // Without an accessory, text ends marginInset from the right, e.g. 1080 - 45 = 1035.
            rightInset = width - (int) (marginInset * density);
        }

        if (hasVisibleIcon && isVisibleIcon) {
            int visibleHeight = (int) (this.visibleHeight * density);

            int left = (int) (textInsetLeft * density);
            int top = (height - visibleHeight) / 2;

            visibleIcon.setIconColor(bodyColor);
            visibleIcon.setBounds(left, top, left + (int) (this.visibleWidth * density), top + visibleHeight);

            visibleIcon.draw(canvas);
        }

        int left;
        if (hasVisibleIcon) {
            // The slot is reserved whenever hasVisibleIcon is set, e.g. density 3 gives (20 + 20 +
            // 8) * 3 = 144 px instead of 60.
            left = (int) ((textInsetLeft + visibleWidth + visibleSpacing) * density);
        } else {
            left = (int) (textInsetLeft * density);
        }

        int labelWidth = 0;
        if (labelText != null) {
            if (bookingLayout) {
                // Measured at the same sizes used for drawing below, so the split matches the
                // drawn text; the + 1 rounds up past truncation.
                paint.setTextSize(fontSizes.smallText);
            } else {
                paint.setTextSize(fontSizes.normalText);
            }
            paint.setAntiAlias(true);

            labelWidth = (int) (paint.measureText(labelText) + 1);
        }

        int valueWidth = 0;
        if (labelValue != null) {
            if (bookingLayout) {
                paint.setTextSize(fontSizes.smallerText);
            } else {
                paint.setTextSize(fontSizes.smallText);
            }
            paint.setAntiAlias(true);

            valueWidth = (int) (paint.measureText(labelValue) + 1);
        }

        int realWidth = rightInset - left;
        int finalLabelWidth;
        int finalValueWidth;

        // With one text missing, the other gets the whole width between left and rightInset.
        if (labelWidth == 0) {
            finalLabelWidth = labelWidth;
            finalValueWidth = realWidth;
        } else if (valueWidth == 0) {
            finalLabelWidth = realWidth;
            finalValueWidth = valueWidth;
        } else {
            realWidth -= (int) (textSpacing * density);
            /* compare with labels */
            if (labelWidth + valueWidth > realWidth) {
                // On overflow with the label longer, the value keeps its full width and the label
                // gets the rest, e.g. real 200, label 180, value 60 gives label 140, value 60,
                // provided the value is narrower than the area. Otherwise each gets half.
                if (labelWidth > valueWidth && valueWidth < realWidth) {
                    finalValueWidth = valueWidth;
                    finalLabelWidth = realWidth - finalValueWidth;
                } else {
                    finalValueWidth = finalLabelWidth = realWidth / 2;
                }
            } else {
                // When both fit, each gets the full width; the label is left-aligned and the value
                // right-aligned, so they do not overlap.
                finalValueWidth = finalLabelWidth = realWidth;
            }
        }

        if (labelText != null) {
            paint.setTypeface(theme.getFontTypeface());
            if (bookingLayout) {
                paint.setTextSize(fontSizes.smallText);
            } else {
                paint.setTextSize(fontSizes.normalText);
            }
            paint.setAntiAlias(true);
            if (nonSelectable) {
                if (isEnabled()) {
                    paint.setColor(bodyColor);
                } else {
                    paint.setColor(theme.color.disabledBody);
                }
            } else {
                if (isEnabled()) {
                    paint.setColor(primaryColor);
                } else {
                    paint.setColor(theme.color.disabledPrimary);
                }
            }

            // Cut to the assigned width with a trailing ellipsis before layout.
            CharSequence labelText = TextUtils.ellipsize(this.labelText, paint, finalLabelWidth, TextUtils.TruncateAt.END);

            // Plain single-line text uses the lighter BoringLayout; anything else falls back to
            // StaticLayout with the same width and ellipsis.
            BoringLayout.Metrics boring = BoringLayout.isBoring(labelText, paint);
            Layout textLayout;
            if (boring != null) {
                textLayout = new BoringLayout(labelText, paint, finalLabelWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1, 0, boring, true, TextUtils.TruncateAt.END, finalLabelWidth);
            } else {
                textLayout = new StaticLayout(labelText, 0, labelText.length(), paint, finalLabelWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true, TextUtils.TruncateAt.END, finalLabelWidth);
            }
            int top = (height - textLayout.getHeight()) / 2;

            canvas.save();
            canvas.translate(left, top);
            textLayout.draw(canvas);
            canvas.restore();

            finalLabelWidth = textLayout.getWidth();
        }
        if (labelValue != null) {
            // In the layout editor preview the typeface is not set here, so the paint keeps
            // whatever the label set.
            if (!isInEditMode()) {
                paint.setTypeface(theme.getFontTypeface());
            }
            if (bookingLayout) {
                paint.setTextSize(fontSizes.smallerText);
            } else {
                paint.setTextSize(fontSizes.smallText);
            }
            paint.setAntiAlias(true);

            if (isEnabled()) {
                paint.setColor(bodyColor);
            } else {
                paint.setColor(theme.color.disabledBody);
            }

            CharSequence labelValue;
            // When noWrapValue is set, truncation is left to the layout below; otherwise the text
            // is first ellipsized to one line's width.
            if (noWrapValue) {
                labelValue = this.labelValue;
            } else {
                labelValue = TextUtils.ellipsize(this.labelValue, paint, finalValueWidth, TextUtils.TruncateAt.END);
            }

            BoringLayout.Metrics boring = BoringLayout.isBoring(labelValue, paint);
            Layout textLayout;
            if (boring != null) {
                textLayout = new BoringLayout(labelValue, paint, finalValueWidth,
                        Layout.Alignment.ALIGN_OPPOSITE, 1, 0, boring, true, TextUtils.TruncateAt.END, finalValueWidth);
            } else {
                // Non-plain value text may wrap onto up to two lines before the ellipsis.
                textLayout = StaticLayout.Builder.obtain(labelValue, 0, labelValue.length(), paint, finalValueWidth)
                        .setMaxLines(2)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .build();
            }
            int top = (height - textLayout.getHeight()) / 2;
            // The layout's right edge sits at rightInset, so the value hugs the accessory or
            // margin.
            left = rightInset - textLayout.getWidth();

            canvas.save();
            canvas.translate(left, top);
            textLayout.draw(canvas);
            canvas.restore();
        }

        // A 2 dp stroke, 2 dp inside the bounds with 8 dp corners, e.g. 6 px, 6 px and 24 px at
        // density 3.
        if (showSelectionRing) {

            float corner = 8 * density;
            float inset = 2 * density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(theme.color.primary);

            canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset, corner, corner, paint);
        }
    }

    /**
     * The setters only invalidate, because the measured size never depends on content.
     */
    public void setShowSelectionRing(boolean showSelectionRing) {
        this.showSelectionRing = showSelectionRing;
        invalidate();
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        invalidate();
    }

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
        invalidate();
    }

    public String getLabelText() {
        return labelText;
    }

    public String getLabelValue() {
        return labelValue;
    }

    public void setAccessory(Accessory accessory) {
        this.drawAccessory = accessory;
        invalidate();
    }

    public void setDrawBottomMargin(boolean drawBottomMargin) {
        this.drawBottomMargin = drawBottomMargin;
        invalidate();
    }

    public void setHasVisibleIcon(boolean hasVisibleIcon) {
        this.hasVisibleIcon = hasVisibleIcon;
        invalidate();
    }

    /**
     * Has a visible effect only while hasVisibleIcon is set.
     */
    public void setIsVisible(boolean isVisible) {
        this.isVisibleIcon = isVisible;
        invalidate();
    }

    /**
     * Receives right-half taps while the eye slot is shown; other taps go to the normal click
     * listener.
     */
    public void setOpenClickListener(OnClickListener openClickListener) {
        this.openClickListener = openClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled row falls back to the default View handling.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming ACTION_DOWN makes the view receive the ACTION_UP of the same gesture.
                return true;
            case MotionEvent.ACTION_UP:
                int width = getWidth();
                int x = (int) event.getX();
                // taps on the right half go to the open listener when the visibility icon is shown
                if (hasVisibleIcon && (x > width / 2)
                        && openClickListener != null) {
                    openClickListener.onClick(this);
                } else {
                    // performClick runs the regular OnClickListener, e.g. at width 1080 a tap at x
                    // 600 goes to the open listener and one at x 400 comes here.
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
