/*
 * Draws a counter with a minus square at the left, the number in the middle and a plus square at
 * the right, each square as tall as the view. Releasing a touch inside a square steps the value by
 * one within minValue and maxValue and notifies the listeners registered through addListener.
 * setValue, setMinValue and setMaxValue clamp the value without notifying anyone. The value starts
 * at 0 in a 0 to 100 range, and text color comes from the current theme on each draw.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.Finish;

import java.util.ArrayList;

public class CounterButton extends View {
    private float displayDensity;
    private float scaleDensity;

    private TextPaint paint;

    /**
     * Loaded once; their bounds are set on every draw from the current size.
     */
    private Drawable addButton;
    private Drawable subButton;

    private int value;
    private int minValue = 0;
    private int maxValue = 100;

    /**
     * Plain list, so adding the same listener twice calls it twice; removeListener drops one
     * matching entry.
     */
    private ArrayList<Finish<CounterButton>> listeners = new ArrayList<>();

    public CounterButton(Context context) {
        super(context);
        commonInit();
    }

    public CounterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CounterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public CounterButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        displayDensity = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        paint = new TextPaint();
        paint.setAntiAlias(true);

        addButton = getResources().getDrawable(R.drawable.ic_increment);
        subButton = getResources().getDrawable(R.drawable.ic_decrement);
    }

    /**
     * Square of side h flush right; a 300x60 view gives x 240 to 300.
     */
    private RectF getAdd() {
        int h = getHeight();
        int w = getWidth();
        return new RectF(w - h, 0, w, h);
    }

    private RectF getSubtract() {
        int h = getHeight();
        return new RectF(0, 0, h, h);
    }

    private void increment() {
        // Does nothing at the limit, so listeners fire only when the value actually changes.
        if (value < maxValue) {
            value += 1;
            invalidate();
            fireListener();
        }
    }

    private void decrement() {
        if (value > minValue) {
            value -= 1;
            invalidate();
            fireListener();
        }
    }

    private RectF getCountRect() {
        int h = getHeight();
        int w = getWidth();
        // Narrower than two squares, the number spans the whole width under the buttons; otherwise
        // it sits between them, for example x 60 to 240 in a 300x60 view.
        if (w < (h * 2)) {
            return new RectF(0, 0, w, h);
        } else {
            int countRight = w - h;
            return new RectF(h, 0, countRight, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();

        // The font is loaded only outside edit mode, and the paint otherwise keeps its current
        // typeface.
        if (!this.isInEditMode()) {
            Typeface avenirBook = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(avenirBook);
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // 17 sp converted to pixels.
        paint.setTextSize(scaleDensity * 17);
        paint.setColor(theme.color.body);

        Layout layout;

        RectF rect = getCountRect();
        String text = Integer.toString(value);

        // isBoring returns metrics for plain single-line text, which allows the lighter
        // BoringLayout; otherwise a StaticLayout is used. Both are centered and ellipsized to the
        // rect's width.
        BoringLayout.Metrics m = BoringLayout.isBoring(text, paint);

        if (m != null) {
            layout = new BoringLayout(text, paint, (int)rect.width(), Layout.Alignment.ALIGN_CENTER,
                    1.0f, 0f, m, true, TextUtils.TruncateAt.END, (int)rect.width());
        } else {
            layout = new StaticLayout(text, 0, text.length(), paint, (int)rect.width(), Layout.Alignment.ALIGN_CENTER,
                    1f, 0f, true, TextUtils.TruncateAt.END, (int)rect.width());
        }

        int top = (int)rect.top;
        // Centers the text vertically; a 60 px rect and a 24 px layout give a top of 18.
        top += ((int)rect.height() - layout.getHeight()) / 2;

        canvas.save();
        canvas.translate(rect.left, top);
        layout.draw(canvas);
        canvas.restore();

        rect = getAdd();
        // Each button is shrunk by half a dp on every side.
        rect.inset(displayDensity / 2f, displayDensity / 2f);
        addButton.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
        addButton.draw(canvas);

        rect = getSubtract();
        rect.inset(displayDensity / 2f, displayDensity / 2f);
        subButton.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
        subButton.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled counter takes no touches and returns false.
        if (! isEnabled()) return false;

        // Consuming DOWN is what makes the view receive the matching UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only the release point is tested, and plus is checked first, so it wins where the
            // squares overlap in a narrow view.
            if (getAdd().contains((int)event.getX(), (int)event.getY())) {
                increment();
                return true;
            } else if (getSubtract().contains((int)event.getX(), (int)event.getY())) {
                decrement();
                return true;
            }
            // A release outside both squares is still consumed, without any change.
            return true;
        }

        return false;
    }

    //Getters / setters

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Clamps into range: with 0 to 100, 150 becomes 100 and -5 becomes 0.
        int belowMax = (value < minValue) ? minValue : value;
        this.value = value = (belowMax > maxValue) ? maxValue : belowMax;
        invalidate();
    }

    public int getMinValue() {
        return minValue;
    }

    /**
     * Raising the minimum pulls the value up to it; the new minimum is not checked against
     * maxValue.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (value < minValue) {
            value = minValue;
            invalidate();
        }
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (value > maxValue) {
            value = maxValue;
            invalidate();
        }
    }

    // Listeners
    private void fireListener() {
        // Called in the order they were added, once per step.
        for (Finish<CounterButton> listener: listeners) {
            listener.success(this);
        }
    }

    public void addListener(Finish<CounterButton> listener) {
        listeners.add(listener);
    }

    public void removeListener(Finish<CounterButton> listener) {
        listeners.remove(listener);
    }
}
