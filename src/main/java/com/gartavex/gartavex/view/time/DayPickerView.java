/*
 * A calendar that holds one selected day, reports each tap through OnSelectDate and draws a ring
 * around the selected day over the base drawing.
 */
package com.gartavex.gartavex.view.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.GregorianDate;

public class DayPickerView
extends CalendarView
{
    public interface OnSelectDate
    {
        void selectDate(GregorianDate date);
    }

    private GregorianDate selDate;
    private OnSelectDate onSelectDate;

    public DayPickerView(Context context) {
        super(context);

        internalInit();
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        internalInit();
    }

    public DayPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        internalInit();
    }

    public DayPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        internalInit();
    }

    private void internalInit() {
        // Only the layout editor preview gets a default selection; at runtime selDate starts null.
        if (isInEditMode()) {
            selDate = new GregorianDate();
        }
    }

    public GregorianDate getSelectedDate() {
        return selDate;
    }

    /**
     * A null date clears the selection without changing the shown month.
     */
    public void setSelectedDate(GregorianDate date) {
        selDate = date;
        if(date != null) {
            selectMonth(date);
        }
        invalidate();
    }

    /**
     * Every tap is accepted as it is, and the redraw is requested before the listener runs.
     */
    protected void selectDate(GregorianDate date) {
        selDate = date;
        invalidate();
        if (onSelectDate != null) {
            onSelectDate.selectDate(date);
        }
    }

    public void setOnSelectDate(OnSelectDate onSelectDate) {
        this.onSelectDate = onSelectDate;
    }

    protected void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();

        // The base drawing comes first so that the ring is painted over it.
        super.onDraw(canvas);

        // When calcDayRect returns null, no ring is drawn.
        Rect r = calcDayRect(selDate);
        if (r != null) {
            paint.setStrokeWidth(density);
            paint.setColor(secondaryControl ? theme.color.secondary : theme.color.primary);
            paint.setStyle(Paint.Style.STROKE);
            float radius = getSuggestedSelectRadius();
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, paint);
            // Puts the shared paint back to FILL after stroking the ring.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
