/*
 * Renders a map pin in one of two modes, chosen by the last setter called: a named icon drawable
 * scaled to fit and centred, or a coloured pin with a text label drawn by the shared PinFactory.
 * The isDrawable flag selects the mode, and each setter invalidates so onDraw picks up the change.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.MapIconUtil;
import com.gartavex.gartavex.utils.PinFactory;

public class MapPinView extends View {

    private float           density;
    private float           scaleDensity;
    private Drawable        drawIcon;
    private String          pinLabel;
    private int             pinColor;
    private TextPaint       paint;
    private boolean         isDrawable;


    public MapPinView(Context context) {
        super(context);
        commonInit();
    }

    public MapPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MapPinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public MapPinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {

        // Makes this view draw into a software layer rather than a hardware one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        /* Cache the density */
        density = (float) ( getContext().getResources().getDisplayMetrics().densityDpi ) / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        paint = new TextPaint();
        // In the layout editor preview isInEditMode() is true and the font resource is not loaded;
        // the text size is still set in both cases.
        if(!isInEditMode()) {
            Typeface tface = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(tface);
        }
        // Size is 12 in scaled pixels: with a scaledDensity of 2.0 the text is 24 px.
        paint.setTextSize( 12.0f * scaleDensity );

        drawIcon = null;

    }

    /**
     * Switches to icon mode. A name that MapIconUtil maps to resource 0 falls back to the generic
     * custom drawable, so a resource id is always loaded.
     */
    public void setIcon(String name) {

        isDrawable = true;

        int res = MapIconUtil.resourceForString(name);
        if(res == 0) res = R.drawable.gartavex_custom;

        drawIcon = getResources().getDrawable(res);

        invalidate();

    }

    /**
     * Switches to label mode; any icon loaded earlier is kept but not drawn while isDrawable is
     * false.
     */
    public void setIndexIcon(String label, int color) {

        isDrawable = false;
        pinLabel = label;
        pinColor = color;

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        int w = getWidth();
        int h = getHeight();

        // isDrawable starts false and pinColor starts 0, so a view that no setter has touched
        // draws nothing.
        if(isDrawable) {

            if(drawIcon == null) return;

            int iw = drawIcon.getIntrinsicWidth();
            int ih = drawIcon.getIntrinsicHeight();

            int top = 0;
            int left = 0;
            int bottom = h;
            int right = w;

            // Compares aspect ratios by cross-multiplying. If the icon is relatively wider, it
            // fits the width and is centred vertically; otherwise it fits the height and is
            // centred horizontally. For a 40x20 icon in a 100x100 view, 4000 > 2000, so
            // scaledHeight = 2000/40 = 50, top = 25 and bottom = 75.
            if((iw * h) > (ih * w))
            {
                int scaledHeight = (ih * w) / iw;
                top = (h - scaledHeight) / 2;
                bottom = top + scaledHeight;
            } else {
                int scaledWidth = (iw * h) / ih;
                left = (w - scaledWidth) / 2;
                right = left + scaledWidth;
            }

            /* Adjust the bounds for centered content */
            drawIcon.setBounds(left, top, right, bottom);

            /* Blit the bitmap to the canvas */
            drawIcon.draw(canvas);

        } else {

            // A colour of 0, which is fully transparent black, counts as no pin set.
            if(pinColor == 0) return;

            PinFactory.shared.drawPin(canvas, 0, 0, w, h, pinLabel, pinColor);

        }

    }

}
