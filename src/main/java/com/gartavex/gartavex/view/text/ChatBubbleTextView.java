package com.gartavex.gartavex.view.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class ChatBubbleTextView extends View {

    // The text being displayed
    private String text;

    // Text layout used when measuring text bounds and ultimately drawing
    private Layout layout;

    // The text paint object used when drawing text
    private TextPaint paint;

    // The cached screen densities
    private float scaleDensity;
    private float density;

    // The maximum number of lines
    private int maxLines = 0;

    // The control color variant to use as current
    private int controlColors = Theme.BUTTON_SECONDARY;

    //Constructors

    public ChatBubbleTextView(Context context) {
        super(context);
        loadAttributes(context, null);
    }

    public ChatBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public ChatBubbleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadAttributes(context, attrs);
    }

    public ChatBubbleTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        loadAttributes(context, attrs);
    }


    //Setup

    /**
     * Initializes the default state of the ChatBubbleTextView
     *
     * @param context Application context
     * @param attrs   Arguments used to initialize this label
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        // Create a text paint object for drawing text on this canvas
        this.paint = new TextPaint();

        // Load the default text to display
        this.text = null;

        // Cache density information about this screen
        this.scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        // 160 dpi is Android's baseline density, so this gives the dp-to-pixel factor.
        this.density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Setup default font size information
        FontSizes fontSizes = new FontSizes(scaleDensity);

        // Configure current theme details into brush and paint
        Theme theme = ThemeStore.shared.getCurrentTheme();
        // Font size and bold face are fixed when the view is made; later theme changes are not
        // picked up.
        paint.setTextSize(fontSizes.smallerText);
        Typeface boldFont = theme.getBoldFontTypeface();
        paint.setTypeface(boldFont);

        if (attrs != null) {
            // Read text and max line fields from XML attributes
            TypedArray attributeReader = context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.text,
                    android.R.attr.maxLines,
            });

            this.text = attributeReader.getString(0);
            this.maxLines = attributeReader.getInt(1, 0);
            attributeReader.recycle();

            // Read the control color variant
            TypedArray colorReader = context.obtainStyledAttributes(attrs, R.styleable.ChatBubbleTextView);
            // This index is later used to pick from buttonColors in onDraw, so it must be within
            // that array.
            this.controlColors = colorReader.getInt(0, Theme.BUTTON_SECONDARY);
            colorReader.recycle();
        }
    }

    // Update methods

    /**
     * Sets the label of this chat button view
     *
     * @param text The text to display
     */
    public void setText(String text) {
        this.text = text;

        // Schedule redraws of the control to properly reflect the new text
        requestLayout();
        invalidate();
    }

    /**
     * Sets the text from a string resource
     * @param textID the resource ID containing the text to show
     */
    public void setText(int textID) {
        setText(getResources().getString(textID));
    }

    //Inherited methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = specWidthSize;
        int height = specHeightSize;

        // Use an empty label when no text is set
        String label = this.text != null ? this.text : "";

        // Measure provided text to size view as needed
        int hspace = specWidthSize - getPaddingLeft() - getPaddingRight();

        if (specWidthMode != MeasureSpec.EXACTLY) {
            // Wrapping content measures the text as a single line plus padding, capped by an
            // AT_MOST limit.
            hspace = (int) Math.ceil(paint.measureText(label)) + getPaddingLeft() + getPaddingRight();
            if (specWidthMode == MeasureSpec.AT_MOST) {
                if (hspace > width) {
                    hspace = width;
                }
            }
            // Padding is removed again because the layout width excludes it.
            hspace -= getPaddingLeft() + getPaddingRight();
        }

        // Make sure to create and cache a matching text layout to the new view size
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(label, 0, label.length(), paint, hspace);

        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
        builder.setEllipsize(TextUtils.TruncateAt.END);
        // maxLines of 0 means no attribute was read, so the line count is left unlimited.
        builder.setEllipsizedWidth(hspace);
        builder.setMaxLines(this.maxLines > 0 ? this.maxLines : Integer.MAX_VALUE);

        layout = builder.build();

        width = hspace + getPaddingLeft() + getPaddingRight();
        height = layout.getHeight() + getPaddingTop() + getPaddingBottom();

        // Ensure measured width is at least the height,
        // select the final measured size based on the wrapping settings

        if (width < height)
            width = height;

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

        ApplicationScheme.ButtonColors colors = ThemeStore.shared.getCurrentTheme().color.buttonColors[controlColors];

        // Create a rounded pill shaped path to clip all drawing to
        Path path = new Path();
        // A corner radius of half the height makes both ends full semicircles.
        path.addRoundRect(0, 0, getWidth(), getHeight(), getHeight() / 2, getHeight() / 2, Path.Direction.CW);

        // Setup the paint to use for drawing label pixels
        paint.setAntiAlias(true);

        // Clip all drawing to the path and get ready to draw in the canvas
        canvas.save();
        canvas.clipPath(path);

        canvas.drawColor(colors.select);

        // Draw the label text
        paint.setColor(colors.onSelect);
        paint.setStyle(Paint.Style.FILL);

        if (layout != null) {
            // The layout is centred on the whole view, not the padded area.
            canvas.translate((getWidth() - layout.getWidth()) / 2, (getHeight() - layout.getHeight()) / 2);
            layout.draw(canvas);
        }

        // Restore the clipping rect to avoid any impact to other drawing ops
        canvas.restore();
    }
}
