/*
 * Round phone-key view that draws an oval background holding a large bold label and a smaller
 * sub-label, both centered horizontally. Both texts come from the PhoneButton styleable at
 * inflation. Colors come from the current theme on each draw, with the disabled body color used
 * when the view is not clickable. Text sizes and positions all scale with the view height.
 */
package com.gartavex.gartavex.view.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class PhoneButton extends View {
    /**************************************************************************************************/
    // Constructors
    public PhoneButton(Context context) {
        super(context);
        // Without attributes both texts stay null, and onDraw then paints nothing.
        commonInit(context, null);
    }

    public PhoneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs);
    }

    public PhoneButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context, attrs);
    }

    public PhoneButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit(context, attrs);
    }

    /**************************************************************************************************/
    private String label, subLabel;
    private TextPaint paint;

    private void commonInit(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Index 1 of the styleable holds the main label and index 0 the sub-label.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PhoneButton);
            label = ta.getString(1);
            subLabel = ta.getString(0);
            ta.recycle();
        }
        paint = new TextPaint();
        if (!isInEditMode()) {
            Typeface tf = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(tf);
        }
    }

    /**************************************************************************************************/
    // View

    @SuppressLint("DrawAllocation")
    @Override protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);
        // When neither text is set, not even the oval background is painted.
        if (label == null && subLabel == null)
            return;

        boolean clickable = isClickable();

        int wid = getWidth();
        int hei = getHeight();

        // Sizes follow the height: a 100 px tall button gets a 40 px label at 14 px from the top
        // and a 20 px sub-label at 60 px.
        int fontSize = (int)(hei * 0.4f);
        int subFontSize = (int)(hei * 0.2f);
        Theme theme = ThemeStore.shared.getCurrentTheme();
        int bgColor = theme.color.backgroundSecondary;
        int textColor, subTextColor;

        // The text color depends on clickability, not on the enabled state.
        if (clickable) {
            textColor =  theme.color.primary;
            subTextColor =  theme.color.primary;
        }
        else {
            textColor = subTextColor = theme.color.disabledBody;
        }

        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // The oval fills the whole view bounds, so a square view gives a circle.
        canvas.drawOval(0, 0, (float)wid, (float)hei, paint);

        // draw label

        paint.setTextSize(fontSize);
        paint.setColor(textColor);
        paint.setFakeBoldText(true);
        if (label != null) {
            // The layout spans the full view width with centered alignment, so the text is
            // centered horizontally and longer text wraps onto more lines.
            StaticLayout sl = new StaticLayout(label, paint, wid, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            int lblHeight = sl.getHeight();
            canvas.save();
            canvas.translate(0, (int) (hei * 0.14));
            sl.draw(canvas);
            canvas.restore();
        }

        // draw subLabel
        paint.setTextSize(subFontSize);
        paint.setColor(subTextColor);
        // Bold is switched off because the same paint is reused for the sub-label.
        paint.setFakeBoldText(false);
        if (subLabel != null) {
            StaticLayout sl = new StaticLayout(subLabel, paint, wid, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            int lblHeight = sl.getHeight();
            canvas.save();
            canvas.translate(0, (int) (hei * 0.60));
            sl.draw(canvas);
            canvas.restore();
        }
    }
}
