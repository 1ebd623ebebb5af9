/*
 * Custom view that draws a horizontal track with several draggable thumbs, each holding an integer
 * value between startValue and endValue, plus a "N min" label for each thumb. The range,
 * separation and values setters, and every drag step, all go through fixupValues. It spaces
 * neighbouring values at least separationValue apart and clamps them to the range, with the start
 * bound winning when the range is too short. onDraw maps values to x with calcSelectorPosition and
 * paints ticks, color-ramped track segments, thumbs and de-overlapped labels. onTouchEvent picks a
 * thumb on touch-down, turns moves into stepped values, rolls back on cancel and notifies
 * OnValueChanged on release.
 */
package com.gartavex.gartavex.view.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.ColorUtils;

import java.util.Arrays;

public class MultiValueSlider extends View {
    /**************************************************************************************************/
    // Constructors
    public MultiValueSlider(Context context) {
        super(context);
        // Every constructor ends in internalInit, so the paint, density and an initial fix-up of
        // the values exist before the first draw.
        internalInit(context, null);
    }

    public MultiValueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit(context, attrs);
    }

    public MultiValueSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit(context, attrs);
    }

    public MultiValueSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit(context, attrs);
    }

    /**************************************************************************************************/
    private int startValue = 5, endValue = 60, stepValue = 5, separationValue = 5, tickStep = 10;
    /**
     * Thumb values in ascending order; the array is held by reference and fixupValues rewrites its
     * elements in place.
     */
    private int[] values = new int[] { 15, 30, 45 };
    /**
     * ARGB start color of the ramp that colors the track segments between thumbs.
     */
    private int color = 0xFFFF707E;
    private int outerRadius = 10;
    /**
     * Sizes in dp, multiplied by density when drawing: outerRadius 10 gives a 7 dp track and a 27
     * dp thumb; they are computed once at field initialisation.
     */
    private int trackWidth = outerRadius - 3;
    private int diameter = outerRadius * 2 + trackWidth;

    /**
     * showText adds a text line to the vertical layout height; textTop places the label row above
     * the thumbs instead of below.
     */
    private boolean showText = true;
    private boolean textTop = false;

    /**
     * Ratio of the screen dpi to the 160 dpi baseline, used to turn dp sizes into pixels.
     */
    private float density;

    /**************************************************************************************************/
    private int controlColors = 0;

    private void internalInit(Context context, AttributeSet attrs) {
        paint = new TextPaint();
        paint.setAntiAlias(true);
        if (!isInEditMode()) {
            // The custom font is loaded only at runtime; the layout editor keeps the default
            // typeface.
            Typeface tf = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(tf);
        }
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
            controlColors = ta.getInt(0, 0);
            ta.recycle();
        }
        density = (float) (getContext().getResources().getDisplayMetrics().densityDpi) / (float) DisplayMetrics.DENSITY_DEFAULT;
        // scaledDensity also includes the user's font size setting, so the 13 sp label text
        // follows it.
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

		paint.setTextSize(13 * scaleDensity);
        // Applies the range and gap rules to the default values before anything is drawn.
        fixupValues();
	}

    public int getStartValue() {
        return startValue;
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
        // Changing a bound re-clamps the current values before the redraw.
        fixupValues();
        invalidate();
    }

    public int getEndValue() {
        return endValue;
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
        fixupValues();
        invalidate();
    }

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        // Only read when a drag snaps a new value; values already set are not re-snapped here.
        this.stepValue = stepValue;
    }

    public int getSeparationValue() {
        return this.separationValue;
    }

    public void setSeparationValue(int separationValue) {
        this.separationValue = separationValue;
        fixupValues();
        invalidate();
    }

    /**
     * Returns the live array, not a copy.
     */
    public int[] getValues() {
        return values;
    }

    public void setValues(final int[] values) {
        // The caller's array itself is kept, and the following fix-up adjusts its elements in
        // place.
        this.values = values;
        fixupValues();
        invalidate();
    }

    public OnValueChanged getOnValueChanged() {
        return onValueChanged;
    }

    public void setOnValueChanged(OnValueChanged onValueChanged) {
        this.onValueChanged = onValueChanged;
    }

    private void fixupValues() {
        // An index of -1 skips the neighbour push and applies only the range and gap passes.
        fixupValues(-1);
    }

    // push neighbours of the moved value apart, then keep all values in range and separated
    private void fixupValues(int inx) {
        // Example with range 5..60, gap 5 and {15,30,45} where index 1 is dragged to 58: the right
        // walk raises index 2 to 63, the end pass caps it at 60 and pulls index 1 back to 55,
        // giving {15,55,60}.
        int arrayCount = values.length;
        if (arrayCount == 0)
            return;

        if (inx >= 0)
        {
            // Walking left from the moved value, each neighbour is lowered just enough to stay one
            // gap below the value on its right.
            if (inx > 0) {
                int val = values[inx] - separationValue;
                for (int i = inx-1; i >= 0; i--) {
                    if (values[i] > val)
                        values[i] = val;
                    val = values[i] - separationValue;
                }
            }
            // Mirror walk to the right, raising each neighbour to stay one gap above the value on
            // its left.
            if (inx < arrayCount -1) {
                int val = values[inx] + separationValue;
                for (int i = inx+1; i < arrayCount; i++) {
                    if (values[i] < val)
                        values[i] = val;
                    val = values[i] + separationValue;
                }
            }
        }
        // Right-to-left pass caps the last value at endValue and each earlier one at its right
        // neighbour minus the gap; this can also pull back the moved value.
        int val = endValue;
        for (int i = arrayCount-1; i >= 0 ; i--) {
            if (values[i] > val)
                values[i] = val;
            val = values[i] - separationValue;
        }

        // Runs last, so the lower bound and the gaps hold even when the values no longer fit under
        // endValue.
        val = startValue;
        for (int i = 0; i < arrayCount; i++) {
            if (values[i] < val)
                values[i] = val;
            val = values[i] + separationValue;
        }
    }

    /**************************************************************************************************/
    // Interface

    public interface OnValueChanged {
        /**
         * Called on ACTION_UP with this slider once a touch gesture ends.
         */
        void onValueChanged(MultiValueSlider slider);
    }

    /**************************************************************************************************/
    // Common drawing methods

	private TextPaint paint;
    private float scaleDensity;
    /**
     * Fills the oval in the disabled color, outlines it 1 dp in the select color, and leaves the
     * paint in FILL style for the drawing that follows.
     */
    private void drawSelector(Canvas canvas, ApplicationScheme.ButtonColors buttonColors, RectF rect) {
        paint.setColor(buttonColors.disabled);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(rect, paint);

        paint.setColor(buttonColors.select);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f * density);
        canvas.drawOval(rect, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private int calcSelectorPosition(int value) {
        int width = getWidth();

        // Linear mapping inside side margins of half the thumb plus 2 dp, in integer math; with
        // density 1, width 330 and range 5..60, the margin is 15 and the usable width is 300, so
        // value 30 lands at 15 + 300*25/55 = 151.
        int margin_p = (int)((diameter/2 + 2) * density);
        width = width - margin_p - margin_p;
        return margin_p + ((width * (value - startValue)) / (endValue - startValue));

    }

    /**************************************************************************************************/
    // View

    @SuppressLint("DrawAllocation")
    @Override protected void onDraw(Canvas canvas) {
        // The theme is read on every draw, so a theme change shows on the next invalidate.
        Theme theme = ThemeStore.shared.getCurrentTheme();
        ApplicationScheme.ButtonColors buttonColors = theme.color.buttonColors[controlColors];
        int height = getHeight();
        int width = getWidth();

        paint.setTypeface(theme.getFontTypeface());

        // Vertical layout

        Paint.FontMetrics fm = paint.getFontMetrics();
        // The block holds the thumb diameter, plus one text line and a 5 dp gap when showText is
        // set, and it is centered in the view height.
        float hh = fm.descent - fm.ascent;
        float total_height = diameter * density;
        if (showText)
            total_height += hh + 5 * density;
        float beginning_height = (height - total_height) / 2;

        float ystart, yrulers;
        // Labels below: thumbs at the block top and the label row 5 dp under them. Labels above:
        // label row first, thumbs after a 5 dp gap.
        if (!textTop) {
            ystart = beginning_height;
            yrulers = ystart + diameter * density + 5 * density;
        }
        else {
            int sep = 5;
            ystart = beginning_height + hh + sep * density;
            yrulers = beginning_height;
        }

		// Same side margin as calcSelectorPosition, so thumb centers at startValue and endValue
		// sit on the track ends.
		float trackleft = (diameter/2 + 2) * density;
        float trackright = width - (diameter/2 + 2) * density;
        // The track is centered vertically within the thumb row.
        float trackystart = ystart + ((diameter - trackWidth) * density) / 2;
        float trackyend = trackystart + trackWidth * density;

        // Ribbon

        float halfTrack = trackWidth * density / 2;
        // Ticks are 5 dp tall and end marks 10 dp, each plus half the track. With textTop they
        // rise from mid-track upward; otherwise both start at mid-track and hang down.
        float tickHeight = 5 * density + halfTrack;
        float edgeHeight = 10 * density + halfTrack;
        float tracky1, tracky2;
        if (textTop) {
            tracky1 = trackystart - tickHeight + halfTrack;
            tracky2 = trackystart - edgeHeight + halfTrack;
        }
        else {
            tracky1 = trackyend - halfTrack;
            tracky2 = tracky1;
        }

        int formBgColor ;
        formBgColor = theme.color.sliderBackground;

        // One color per segment: before the first thumb, between each pair of thumbs, and after
        // the last.
        int rcolors[] = ColorUtils.colorRamp(color, formBgColor, values.length + 1);

        paint.setColor(theme.color.body);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(trackleft, tracky2, trackleft + density, tracky2 + edgeHeight), paint);
        canvas.drawRect(new RectF(trackright - density, tracky2, trackright, tracky2 + edgeHeight), paint);

        paint.setColor(theme.color.hairlineColor);
        // Interior ticks only; startValue and endValue are covered by the 1 dp end marks drawn
        // just above.
        for (int i = startValue + tickStep; i < endValue; i += tickStep) {
            float x = calcSelectorPosition(i);
            canvas.drawRect(new RectF(x, tracky1, x + density, tracky1 + tickHeight), paint);
        }

        // Clipping to the rounded track gives the colored segments rounded ends; save and restore
        // drop the clip before the thumbs are drawn.
        Path path = new Path();
        float rad =  (trackWidth*density)/2;
        path.addRoundRect(new RectF(trackleft, trackystart, trackright, trackyend), rad, rad, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);

        float oldx = trackleft;
        // Each segment runs from the previous thumb, or the track start, to this thumb, so
        // ascending values tile the track without gaps.
        for (int i = 0; i < values.length; i++) {
            float x = calcSelectorPosition(values[i]);
            RectF rc = new RectF(oldx, trackystart, x, trackyend);
            paint.setColor(rcolors[i]);
            canvas.drawRect(rc, paint);
            oldx = x;
        }
        RectF rc = new RectF(oldx, trackystart, trackright, trackyend);
        paint.setColor(rcolors[values.length]);
        canvas.drawRect(rc, paint);

        canvas.restore();
        // Selectors

        float diam_p = diameter * density;
        // Thumbs are drawn after the track so they cover it; each is a square oval of diam_p
        // centered on its value's x.
        for (int i = 0; i < values.length; i++) {
            float x = calcSelectorPosition(values[i]);
            RectF rect = new RectF(x - diam_p/2, ystart, x - diam_p/2 + diam_p, ystart + diam_p);
            drawSelector(canvas, buttonColors, rect);
        }

        // Ruler

        int n;
        n = values.length;
        int[] rulers_left = new int[n];
        int[] rulers_width = new int[n];
        Rect bounds = new Rect();

        for (int i = 0; i < n; i++) {
            int k = this.values[i];
            String ruler_text = Integer.toString(k) + " min";
            paint.getTextBounds(ruler_text, 0, ruler_text.length(), bounds);
            // Each label box is the text width plus 10 dp, centered on its thumb; the measured
            // string must match the one drawn later.
            rulers_width[i] = (int) (bounds.width() + 10 * density);
            rulers_left[i] = calcSelectorPosition(k) - rulers_width[i] / 2;
        }

        // Spreads labels out from the middle one: from the middle rightward each is pushed right
        // of its left neighbour, then from the middle leftward each is pushed left of its right
        // neighbour. The test fails only when there are no values.
        int middle = n / 2;
        if (middle < n) {
            // rulers from the middle to the end move only right
            int lowx0 = 0;
            for (int i = middle; i < n; i++) {
                if (rulers_left[i] < lowx0)
                    rulers_left[i] = lowx0;
                lowx0 = rulers_left[i] + rulers_width[i];
            }
            // rulers from the middle to the start move only left
            int hix0 = width;
            for (int i = middle; i >= 0; i--) {
                if (rulers_left[i] + rulers_width[i] > hix0)
                    rulers_left[i] = hix0 - rulers_width[i];
                hix0 = rulers_left[i];

            }
        }

        // finish round to keep overlapping rulers OK
        int lowx0 = 0;
        for (int i = 0; i < n; i++) {
            if (rulers_left[i] < lowx0)
                rulers_left[i] = lowx0;
            lowx0 = rulers_left[i] + rulers_width[i];
        }
        int hix0 = width;
        for (int i = n - 1; i >= 0; i--) {
            if (rulers_left[i] + rulers_width[i] > hix0)
                rulers_left[i] = hix0 - rulers_width[i];
            hix0 = rulers_left[i];

        }

        paint.setColor(theme.color.body);
        for (int i = 0; i < n; i++) {
            int k = this.values[i];
            String s = Integer.toString(k) + " min";
            // Each label is a centered layout exactly as wide as its box, translated to the
            // computed left and the label row.
            StaticLayout l = new StaticLayout(s, paint, rulers_width[i], Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

            canvas.save();
            canvas.translate(rulers_left[i], yrulers);
            l.draw(canvas);
            canvas.restore();
        }

    }

    /**************************************************************************************************/
    // Touch tracking

    private int trackingIndex = -1, trackingDelta;
    private int lastValue;
    private int[] oldValueArray;

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (values.length == 0)
            return false;
        int pos = (int)event.getX();
        int wid = getWidth();
        // Touch math uses fixed 16 dp side margins and a hit zone reaching 13 dp on each side of a
        // thumb center.
        int margin_p = (int)(16 * density);
        int right_p = (int)(wid - 16 * density);
        int touch_margin_p = (int)(13 * density);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (values.length == 0)
                    break;
                // Snapshot taken before any change so ACTION_CANCEL can roll back.
                oldValueArray = Arrays.copyOf(values, values.length);
                // The first thumb in array order whose hit zone holds the touch wins, so among
                // overlapping thumbs the lower index is taken.
                for (int i = 0; i < values.length; i++) {
                    int v = values[i];
                    int x = margin_p + (right_p - margin_p) * (v - startValue) / (endValue - startValue);
                    if (x - touch_margin_p < pos && pos < x + touch_margin_p) {
                        trackingDelta = pos - x;
                        trackingIndex = i;
                        lastValue = v;
                        // Keeps scrolling parents from taking over the gesture while a thumb is
                        // dragged.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    }
                }
                // Returns true even when no thumb was hit, so this view still receives the rest of
                // the gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (trackingIndex >= 0) {
                    // X -> Value
                    pos = pos - trackingDelta - margin_p;
                    // Inverse of the hit mapping, then rounding to the nearest multiple of
                    // stepValue: with density 1, width 332 and range 5..60, the span is 300, so a
                    // finger at 166 with zero delta gives 150*55/300 + 5 = 32, and (32+2)/5*5
                    // gives 30.
                    int val = pos * (endValue - startValue) / (right_p - margin_p) + startValue;
                    if (stepValue > 1)
                        val = (val + stepValue / 2) / stepValue * stepValue;
                    // Clamping after rounding keeps the value in range even if rounding moved it
                    // past an end.
                    val = val > endValue ? endValue : val;
                    val = val < startValue ? startValue : val;
                    if (val != lastValue) {
                        lastValue = val;
                        values[trackingIndex] = val;
                        // Neighbours are pushed aside around the dragged index, and the range
                        // passes may also move the dragged value.
                        fixupValues(trackingIndex);
                        invalidate();
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Runs for every release, tracked or not, and the listener is called each time.
                getParent().requestDisallowInterceptTouchEvent(false);
                trackingIndex = -1;
                if (onValueChanged != null)
                    onValueChanged.onValueChanged(MultiValueSlider.this);
                return true;

            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (trackingIndex >= 0) {
                    // Puts back the touch-down snapshot as the values array.
                    values = oldValueArray;
                    trackingIndex = -1;
                    return true;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**************************************************************************************************/
    // Attributes

    private OnValueChanged onValueChanged;
}
