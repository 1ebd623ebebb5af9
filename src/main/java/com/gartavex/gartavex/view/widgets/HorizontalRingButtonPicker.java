/*
 * Draws one rounded button per request in the supplied RequestTimes, side by side across the
 * width, and reports which one the user taps. calcAtIndex is the one layout rule used by both
 * onDraw and onTouchEvent, so the hit areas are the painted button rectangles. The selection is an
 * index into the request list, with -1 meaning none, and replacing the RequestTimes resets it.
 * Colors and font are read from the current theme on each draw.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.RequestTimes;
import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

/**
 * Draws a multi-button picker
 */

public class HorizontalRingButtonPicker extends View {
    /**
     * Called with the tapped button's index each time an up event lands inside a button, even if
     * that button was already selected.
     */
    public interface Callback {
        void updateSelection(int index, HorizontalRingButtonPicker view);
    }

    /**
     * Insets and separation are in density-independent units and are multiplied by density when
     * the buttons are laid out.
     */
    private static int INSET = 15;
    private static int SEPARATION = 4;

    private int insets = INSET;
    private float density;
    private float scaleDensity;

    /**
     * Index of the highlighted button, or -1 when none is selected.
     */
    private int selectedItem = -1;

    private Callback onUpdateSelection;
    private RequestTimes requestTimes;
    private TextPaint paint;

    public HorizontalRingButtonPicker(Context context) {
        super(context);
        commonInit();
    }

    public HorizontalRingButtonPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public HorizontalRingButtonPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public HorizontalRingButtonPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        paint = new TextPaint();
        // Ratio of the screen dpi to the 160 dpi baseline, used to turn dp values into pixels;
        // scaledDensity also includes the user's font scale and is used for text size.
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    public void setInsets(int value) {
        insets = value;
        // The inset is floored at the density value, so on a 3.0-density screen any value below 3
        // becomes 3.
        if (insets < density) {
            insets = (int) density;
        }
        invalidate();
    }

    public Callback getOnUpdateSelection() {
        return onUpdateSelection;
    }

    public void setOnUpdateSelection(Callback callback) {
        onUpdateSelection = callback;
    }

    public RequestTimes getRequestTimes() {return requestTimes;}

    public void setRequestTimes(RequestTimes requestTimes) {
        // A new list makes old indices meaningless, so the selection is cleared along with the
        // swap.
        selectedItem = -1;
        this.requestTimes = requestTimes;
        invalidate();
    }

    public int getSelectedItem() {return selectedItem;}

    public void setSelectedItem(int selectedItem) {
        // The index is not range checked; a value outside the list highlights no button.
        this.selectedItem = selectedItem;
        invalidate();
    }

    /**
     * Splits the width, less both insets, into equal slots and trims a SEPARATION gap off the
     * right of each. Example at density 1 with width 330, insets 15 and 3 buttons: w = 330 - 26 =
     * 304, so button 0 spans 15 to 112, button 1 spans 116 to 213 and button 2 spans 217 to 315,
     * leaving 15 pixels on the right. Vertically each button is inset by one density unit.
     */
    private RectF calcAtIndex(int index) {
        if (requestTimes == null) {
            // Without data the whole view minus a one-density margin is returned.
            return new RectF(density, density, getWidth() - density, getHeight() - density);
        }
        int size = requestTimes.getRequest().size();
        int w = getWidth();
        w = w - (int)((insets * 2 - SEPARATION) * density);
        int leftI = (int)(insets * density) + w * index / size;
        int rightI = (int)(insets * density) + w * (index + 1) / size - (int)(SEPARATION * density);
        return new RectF(leftI, density, rightI, getHeight() - density);
    }

    /**
     * Fills a rounded rectangle in the selected or normal button color, then lays the label out at
     * the button's width, centered horizontally and ellipsized at the end, and centers it
     * vertically. Text that fits one plain line uses BoringLayout; anything else uses
     * StaticLayout.
     */
    private void drawButton(Canvas canvas, ApplicationScheme.ButtonColors colors, String text, RectF position, boolean selection) {

        int selectedFill = colors.select;
        int selectedText = colors.onSelect;

        int normalFill = colors.normal;
        int normalText = colors.onNormal;

        Path path = new Path();

        path.addRoundRect(position, 6 * density, 6 * density, Path.Direction.CW);
        paint.setStrokeWidth(density);
        if (selection) {
            paint.setColor(selectedFill);
        } else {
            paint.setColor(normalFill);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        // The save and restore pair keeps the translation below from shifting the buttons drawn
        // after this one.
        canvas.save();

        int textColor;
        if (!selection) {
            textColor = normalText;
        } else {
            textColor = selectedText;
        }

        paint.setColor(textColor);

        paint.setStyle(Paint.Style.FILL);
        Layout layout;
        BoringLayout.Metrics boring = BoringLayout.isBoring(text, paint);
        int width = (int)position.width();
        if (boring != null) {
            layout = new BoringLayout(text, paint, width,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
                    boring, true, TextUtils.TruncateAt.END, width);
        } else {
            layout = new StaticLayout(text, 0, text.length(), paint, width,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true, TextUtils.TruncateAt.END, width);
        }

        // Vertical offset that centers the laid-out text block inside the button.
        int top = (int)((position.height() - layout.getHeight())/2);

        canvas.translate((int)position.left, top + position.top);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme scheme = ThemeStore.shared.getCurrentTheme();
        ApplicationScheme.ButtonColors colors = scheme.color.buttonColors[Theme.BUTTON_PRIMARY];

        if (!isInEditMode()) {
            // The custom font is loaded only outside the layout editor preview.
            Typeface tf = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(tf);
        }
        paint.setTextSize(14 * scaleDensity);
        paint.setAntiAlias(true);

        // Without data nothing is drawn, leaving the view blank.
        if (requestTimes == null) {
            return;
        }
        int size = requestTimes.getRequest().size();
        for (int i = 0; i < size; i++) {
            drawButton(canvas, colors, requestTimes.getRequest().get(i).getLabel(), calcAtIndex(i), i == selectedItem);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Claiming the down event is what lets the later up event reach this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Only the up event chooses a button; move and cancel events are declined.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        int x = (int)event.getX();
        int y = (int)event.getY();

        if (requestTimes == null) {
            return true;
        }

        int size = requestTimes.getRequest().size();
        // Each button rectangle is tested; rectangles are separated by the SEPARATION gap, so at
        // most one contains the point and taps in a gap select nothing.
        for (int i = 0; i < size; i++) {
            RectF rc = calcAtIndex(i);
            if (rc.contains(x, y)) {
                selectedItem = i;
                invalidate();
                if (onUpdateSelection != null) {
                    onUpdateSelection.updateSelection(selectedItem, this);
                }
            }
        }

        return true;
    }
}
