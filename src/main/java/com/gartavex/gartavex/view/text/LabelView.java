package com.gartavex.gartavex.view.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

/**
 * The label view component implements a basic text label augmented
 * with the text size, weight and color styling of the current theme.
 * <p>
 * The label also supports multiline text limited by a maximum number of lines.
 */
public class LabelView extends View {

    // The text being displayed
    private CharSequence text;

    // The requested text size key
    private int textSize;

    // The requested text weight key
    private int textWeight;

    // Text layout used when measuring text bounds and ultimately drawing
    private Layout layout;

    // The theme color ID requested for the text, and an explicit color overriding it
    private int textColor;
    private int overrideColor;

    // The text paint object used when drawing text
    protected TextPaint paint;

    // The gravitational position of the text
    private int gravity;

    // The maximum number of lines allowed
    private int maxLines;

    // The cached screen densities
    protected float scaleDensity;
    protected float density;

    // Index of the theme to style this label with
    private int themeIndex = 0;

    //Constructors

    public LabelView(Context context) {
        super(context);
        loadAttributes(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadAttributes(context, attrs);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        loadAttributes(context, attrs);
    }

    /**
     * Initializes the default state of the LabelView
     *
     * @param context Application context
     * @param attrs   Arguments used to initialize this label
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        // Create a text paint object for drawing text on this canvas
        this.paint = new TextPaint();

        // Load the default text to display
        this.text = null;
        // Defaults are theme keys: size 3, weight 0 and colour 5 match the fallbacks read from XML
        // below.
        this.textSize = FontSizes.THEME_SIZE_NORMAL;
        this.textWeight = Theme.THEME_WEIGHT_NORMAL;
        // The size and colour readers use styleable index order, not field order: colour is index
        // 0, size 1 and weight 2.
        this.textColor = Theme.THEME_COLOR_BODY;

        // Cache density information about this screen
        this.scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        this.density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        if (attrs != null) {
            // Read gravity, text and max line fields from XML attributes
            TypedArray attributeReader = context.obtainStyledAttributes(
                    attrs,
                    new int[]{
                            android.R.attr.gravity,
                            android.R.attr.text,
                            android.R.attr.maxLines,
                    });

            this.gravity = attributeReader.getInt(0, 0);
            this.text = attributeReader.getString(1);
            this.maxLines = attributeReader.getInt(2, 0);
            attributeReader.recycle();

            // Read the font size, weight and color settings

            TypedArray fontReader = context.obtainStyledAttributes(attrs, R.styleable.LabelView);
            this.textSize = fontReader.getInt(1, FontSizes.THEME_SIZE_NORMAL);
            this.textWeight = fontReader.getInt(2, Theme.THEME_WEIGHT_NORMAL);
            this.textColor = fontReader.getInt(0, Theme.THEME_COLOR_BODY);
            fontReader.recycle();

            TypedArray genericReader = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
            // The theme index comes from the AbstractButton styleable, so that attribute set must
            // include index 6.
            this.themeIndex = genericReader.getInt(6, 0);
            genericReader.recycle();
        }

        // The paint must be set after the attributes are read so the chosen size, weight and theme
        // apply.
        refreshPaint();
    }

    private void refreshPaint() {
        // Setup default font size information
        FontSizes fontSizes = new FontSizes(scaleDensity);

        // Configure current theme details into brush and paint
        Theme theme = ThemeStore.shared.getCurrentTheme(themeIndex);
        paint.setTextSize(fontSizes.getFontSize(textSize));
        Typeface typeface = theme.getFontTypeface(textWeight);
        paint.setTypeface(typeface);
    }

    /**
     * Sets the label of this UILabel
     *
     * @param label The text to display
     */
    public void setText(CharSequence label) {
        this.text = label;

        // Schedule redraws of the control to properly reflect the new text
        requestLayout();
        invalidate();
    }

    /**
     * Gets the current textual value of the label object
     *
     * @return the textual value or null if there is none
     */
    public CharSequence getText() {
        return (this.text);
    }

    /**
     * Sets the text from a string resource
     *
     * @param textID the resource ID containing the text to show
     */
    public void setText(int textID) {
        setText(getResources().getString(textID));
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Sets the size of the display text based on an int code
     *
     * @param sizeKey The key for the size to use
     */
    public void setTextSize(int sizeKey) {
        this.textSize = sizeKey;

        refreshPaint();
        requestLayout();
        invalidate();
    }

    /**
     * Sets the color of the display text based on its theme constant ID
     *
     * @param themeColorID The ID of the theme color to use when rendering text
     */
    public void setTextThemeColor(int themeColorID) {
        this.textColor = themeColorID;
        // Clearing the override lets the theme colour take effect again, since onDraw only uses
        // the override when it is non-zero.
        this.overrideColor = 0;

        refreshPaint();
        requestLayout();
        invalidate();
    }

    /**
     * Sets the color of the display text based on its color
     *
     * @param color The color to use when rendering text, or 0 to use the theme color
     */
    public void setTextColor(int color) {
        // Only a redraw is needed because colour affects neither the paint's metrics nor the
        // measured size.
        this.overrideColor = color;

        invalidate();
    }

    public int getTextWeight() {
        return textWeight;
    }

    public void setTextWeight(int textWeight) {
        this.textWeight = textWeight;

        refreshPaint();
        requestLayout();
        invalidate();
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;

        refreshPaint();
        requestLayout();
        invalidate();
    }

    /**
     * Determines the correct layout horizontal alignment rule based on
     * the current gravity parameters
     *
     * @return The layout alignment value to use when computing a layout
     */
    private Layout.Alignment gravityToHorizontalAlignment() {
        int gravity = this.gravity;
        // Bits: 1 axis specified, 2 pull before (left), 4 pull after (right)
        if ((gravity & Gravity.AXIS_SPECIFIED) != 0) {
            if ((gravity & Gravity.AXIS_PULL_BEFORE) != 0) {
                return Layout.Alignment.ALIGN_NORMAL;
            }
            if ((gravity & Gravity.AXIS_PULL_AFTER) != 0) {
                return Layout.Alignment.ALIGN_OPPOSITE;
            }
            return Layout.Alignment.ALIGN_CENTER;
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    private int gravityToVerticalAlignment() {
        int g = this.gravity;
        // The vertical axis uses the same three bits shifted up by four; -1 means top, 0 centre
        // and 1 bottom.
        int vert = (g & Gravity.VERTICAL_GRAVITY_MASK) >> 4;
        if ((vert & Gravity.AXIS_SPECIFIED) != 0) {
            if ((vert & Gravity.AXIS_PULL_BEFORE) != 0) {
                return -1;
            } else if ((vert & Gravity.AXIS_PULL_AFTER) != 0) {
                return 1;
            } else {
                return 0;
            }
        }
        return -1;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = specWidthSize;
        int height = specHeightSize;
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // Compute the text to measure based on the settings
        CharSequence label = text != null ? text : "";

        if (specWidthMode != MeasureSpec.EXACTLY) {
            width = (int) Math.ceil(paint.measureText(label.toString())) + paddingLeft + paddingRight;
            if (specWidthMode == MeasureSpec.AT_MOST) {
                if (width > specWidthSize) {
                    width = specWidthSize;
                }
            }
        }

        int hSpaceToFit = width - paddingLeft - paddingRight;
        // Width is held at 10 pixels or more so a zero or padded-away width never reaches
        // StaticLayout.
        if (hSpaceToFit < 10) {
            hSpaceToFit = 10;
        }

        StaticLayout.Builder builder = StaticLayout.Builder.obtain(label, 0, label.length(), paint, hSpaceToFit);

        builder.setAlignment(gravityToHorizontalAlignment());
        builder.setEllipsize(TextUtils.TruncateAt.END);
        builder.setEllipsizedWidth(hSpaceToFit);
        builder.setMaxLines(this.maxLines > 0 ? this.maxLines : Integer.MAX_VALUE);

        layout = builder.build();

        // Compute the complete height of the view based on all the settings
        height = layout.getHeight();

        height += paddingTop + paddingBottom;

        // Compute the width of the view based on max width needed to lay out the label
        width = layout.getWidth();

        width += paddingLeft + paddingRight;

        if (specWidthMode == MeasureSpec.EXACTLY) {
            width = specWidthSize;
        } else if (specWidthMode == MeasureSpec.AT_MOST) {
            width = (width > specWidthSize) ? specWidthSize : width;
        }

        if (specHeightMode == MeasureSpec.EXACTLY) {
            height = specHeightSize;
        } else if (specHeightMode == MeasureSpec.AT_MOST) {
            height = (height > specHeightSize) ? specHeightSize : height;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        Theme theme = ThemeStore.shared.getCurrentTheme(themeIndex);

        if (overrideColor != 0) {
            paint.setColor(overrideColor);
        } else {
            paint.setColor(theme.getColorByID(textColor));
        }

        // Draw text in the view area based on the measured, wrapped and positioned paragraph layout

        if (layout != null) {
            int xStart = getPaddingLeft();
            int yStart = getPaddingTop();
            int heightOfView = getHeight();
            int heightOfLayout = layout.getHeight();
            int vertAlignment = gravityToVerticalAlignment();
            switch (vertAlignment) {
                case 0:
                    // Centring uses the full view height and ignores padding; the bottom case
                    // subtracts top padding from the bottom instead.
                    yStart = (heightOfView - heightOfLayout) / 2;
                    break;
                case 1:
                    yStart = heightOfView - heightOfLayout - yStart;
                    break;
                default:
                    break;
            }
            canvas.save();
            canvas.translate(xStart, yStart);
            layout.draw(canvas);
            canvas.restore();
        }
    }

}
