package com.gartavex.gartavex.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

/**
 * The resizeable text view component implements a basic text label that
 * shrinks its font size until the text fits the view. It's more
 * designed for paragraphs than short text, as it does not support
 * alignment or other such flags.
 *
 * It's also fixed in the standard Avenir font, so don't go trying to use
 * it generically
 */
public class ResizableTextView extends View {

    // The text being displayed
    private String label;

    // Cached scale density and the current and maximum text sizes
    private float scaleDensity;
    private float size;
    private float maxSize;

    // The brush object used when drawing text
    private TextPaint paint;

    //Constructors

    public ResizableTextView(Context context) {
        super(context);
        commonInit();
    }

    public ResizableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ResizableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        commonInit();
    }

    public ResizableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        commonInit();
    }

    /**
     * Initializes the default state of the ResizableTextView
     */
    private void commonInit() {
        // Cache density information about this screen
        this.scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        paint = new TextPaint();
        paint.setAntiAlias(true);
        setBackgroundColor(Color.TRANSPARENT);

        // The sample text gives the layout preview something to wrap before setLabel is called.
        label = "This is a very long bit of sample text to make sure we're handling wrapping well.";
        maxSize = 12.0f;
    }

    public void setLabel(String newText) {
        // The layout request has onMeasure work out the font size again for the new text.
        label = newText;
        requestLayout();
        invalidate();
    }

    public String getLabel() {
        return (label);
    }

    // Method override to identify required size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Compute the default generic sense of minimum view sizes
        int width = 100;
        int height = 100;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        setMeasuredDimension(width, height);

        // START: Compute the best fitting font size of the text and cache the result
        size = maxSize;
        boolean loop;

        // The edit-mode check avoids loading the font resource inside the layout preview.
        if (!this.isInEditMode()) {
            Typeface FontFamily = ResourcesCompat.getFont(getContext(), R.font.avenirmedium);
            paint.setTypeface(FontFamily);
        }
        paint.setAntiAlias(true);

        do {
            loop = false;
            paint.setTextSize(size * scaleDensity);

            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            float spacingmult = 1.0f;
            float spacingadd = 0;
            boolean includepad = true;

            CharSequence label_nondirectional = label;
            // The layout is measured at the whole width with no padding, matching how onDraw lays
            // it out.
            StaticLayout sl = new StaticLayout(label_nondirectional, 0, label_nondirectional.length(), paint, width,
                    alignment, spacingmult, spacingadd, includepad);
            if (sl.getHeight() > height) {
                // Each try shrinks the size by 5%, e.g. 12 to 11.4 to 10.83, until the wrapped
                // text fits the height; no lower limit is set.
                size = size * 0.95f;
                loop = true;
            }
        } while (loop);
        // END: Compute the best fitting font size ...
    }

    // Core method implements the rendering engine using the Canvas APIs
    @Override
    protected void onDraw(Canvas canvas) {
        int rc;

        // empty the canvas
        canvas.drawColor(Color.TRANSPARENT);

        Theme theme = ThemeStore.shared.getCurrentTheme();

        //set the required paints for rendering normal and selected text - sizes chosen by onMeasure

        if (!this.isInEditMode()) {
            Typeface FontFamily = ResourcesCompat.getFont(getContext(), R.font.avenirmedium);
            paint.setTypeface(FontFamily);
        }
        // onDraw reuses the size chosen by onMeasure rather than searching again.
        paint.setTextSize(size * scaleDensity);
        paint.setAntiAlias(true);

        paint.setColor(theme.color.body);

        // draw the appropriate text based on layout computing it on the fly
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        float spacingmult = 1.0f;
        float spacingadd = 0;
        boolean includepad = true;
        CharSequence label_nondirectional = label;
        StaticLayout sl = new StaticLayout(label_nondirectional, 0, label_nondirectional.length(), paint, this.getWidth(),
                alignment, spacingmult, spacingadd, includepad);
        // Dividing by 4 places the text a quarter of the spare height from the top rather than
        // centring it.
        rc = (this.getHeight() - sl.getHeight()) / 4;

        canvas.save();
        canvas.translate(0, rc);
        sl.draw(canvas);
        canvas.restore();
    }
}
