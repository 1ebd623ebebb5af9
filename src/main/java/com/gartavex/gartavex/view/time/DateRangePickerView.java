/*
 * A calendar that lets the user pick a start and an end day and paints the chosen span as rounded
 * bands over the month grid. Taps arrive through selectDate. It either fills one end while the
 * other is locked, or alternates between taking a start and taking an end as tracked by
 * pickingStart, and it reports through OnSelectDateRange. onDraw reads the same dates and flags to
 * paint a full range, an open-ended range running to the month's last cell, or a lone start ring.
 * Both date setters reset pickingStart to true, so a programmatic change always restarts the
 * two-tap cycle.
 */
package com.gartavex.gartavex.view.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;

public class DateRangePickerView
extends CalendarView
{
    /**
     * Callback for picks. selectDateStart fires after a first tap only when open-ended picking is
     * allowed. selectDateRange fires whenever an end, or a start while the end is locked, is
     * accepted.
     */
    public interface OnSelectDateRange
    {
        void selectDateStart(GregorianDate start);
        void selectDateRange(GregorianDate start, GregorianDate end);
    }

    /**
     * Either date may be null, and onDraw chooses its layout from which of the two are set.
     */
    private GregorianDate startDate;
    private GregorianDate endDate;
    private OnSelectDateRange onSelectDateRange;
    private boolean startDateLocked;
    private boolean endDateLocked;
    private boolean canPickOpenEnded;
    /**
     * True while the next free tap sets the start; false once a start was taken and an end is
     * awaited.
     */
    private boolean pickingStart = true;

    public DateRangePickerView(Context context) {
        super(context);
        internalInit();
    }

    public DateRangePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public DateRangePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public DateRangePickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    /**
     * Seeds a default range at today.count plus 1 and plus 10. today comes from the base class and
     * is read after its constructor has run.
     */
    private void internalInit() {
        startDate = new GregorianDate(today.count + 1);
        endDate = new GregorianDate(today.count + 10);
    }

    public GregorianDate getStartDate() {
        return startDate;
    }

    public GregorianDate getEndDate() {
        return endDate;
    }

    public boolean isStartDateLocked() {
        return startDateLocked;
    }

    public boolean isEndDateLocked() {
        return endDateLocked;
    }

    /**
     * Reports the open-ended setting, not whether endDate is currently null.
     */
    public boolean isOpenEnded() {
        return canPickOpenEnded;
    }

    public boolean isPickingStart() {
        return pickingStart;
    }

    /**
     * A null start still moves the calendar, to the month of a default-constructed date.
     */
    public void setStartDate(GregorianDate start) {
        pickingStart = true;
        startDate = start;
        if (start == null) {
            selectMonth(new GregorianDate());
        } else {
            selectMonth(start);
        }
        invalidate();
    }

    /**
     * Unlike setStartDate, this leaves the shown month unchanged.
     */
    public void setEndDate(GregorianDate end) {
        pickingStart = true;
        endDate = end;
        invalidate();
    }

    public void setStartDateLocked(boolean startDateLocked) {
        this.startDateLocked = startDateLocked;

        // Locking with no start fills one in, because the start-locked branch of selectDate reads
        // startDate.count.
        if ((startDateLocked) && (startDate == null)) {
            setStartDate(GregorianUtilities.dateAtOffset(+1));
        }
    }

    public void setEndDateLocked(boolean endDateLocked) {
        this.endDateLocked = endDateLocked;
    }

    public void setCanPickOpenEnded(boolean canPickOpenEnded) {
        this.canPickOpenEnded = canPickOpenEnded;
    }

    public void setOnSelectDateRange(OnSelectDateRange onSelectDateRange) {
        this.onSelectDateRange = onSelectDateRange;
    }

    @Override
    protected void selectDate(GregorianDate date) {
        // With the start locked only the end can move, and only to a day strictly after the start.
        // With both locked, every tap is ignored.
        if (startDateLocked) {
            if (endDateLocked) {
                return;
            }

            if (date.count > startDate.count) {
                endDate = date;
                if (onSelectDateRange != null) {
                    onSelectDateRange.selectDateRange(startDate, endDate);
                }
                invalidate();
            }
        } else if (endDateLocked) {
            // With only the end locked, a new start must lie strictly between today and the end; a
            // null end rejects every tap.
            if ((endDate != null) && (date.count > today.count) && (date.count < endDate.count)) {
                startDate = date;
                if (onSelectDateRange != null) {
                    onSelectDateRange.selectDateRange(startDate, endDate);
                }
                invalidate();
            }
        } else {
            // Free mode cycles through two taps. Example with today.count 100: tap 105 sets start
            // 105, clears the end and waits; tap 103 is ignored and it keeps waiting; tap 110 sets
            // end 110 and reports 105 to 110.
            if (pickingStart) {
                if (date.count > today.count) {
                    startDate = date;
                    endDate = null;
                    pickingStart = false;
                    if (onSelectDateRange != null) {
                        // A lone start is reported only when open-ended ranges are allowed;
                        // otherwise the listener hears nothing until the end is chosen.
                        if (canPickOpenEnded) {
                            onSelectDateRange.selectDateStart(date);
                        }
                    }
                }
            } else {
                if (date.count > startDate.count) {
                    pickingStart = true;
                    endDate = date;
                    if (onSelectDateRange != null) {
                        onSelectDateRange.selectDateRange(startDate, endDate);
                    }
                }
            }
            // In free mode this redraws on every tap, even an ignored one.
            invalidate();
        }
    }

    /**
     * Everything here is painted before the super.onDraw call at the end, so whatever the base
     * class draws lands over the bands.
     */
    protected void onDraw(Canvas canvas) {
        Rect r;
        Theme theme = ThemeStore.shared.getCurrentTheme();

        if ((startDate != null) && (endDate != null)) {
            // A band is drawn only when compareDayAgainstMonth is at most zero for the start and
            // at least zero for the end.
            if ((compareDayAgainstMonth(startDate) <= 0) && (compareDayAgainstMonth(endDate) >= 0)) {
                RowColumn startPos = calcRowColumn(startDate);
                // A start with no cell in this grid is clamped to row 0, column 0, and an end with
                // none is clamped to column 6 of the last row.
                if (startPos == null) {
                    startPos = new RowColumn(0, 0);
                }
                RowColumn endPos = calcRowColumn(endDate);
                if (endPos == null) {
                    endPos = new RowColumn(getRowsInMonth() - 1, 6);
                }

                // One pill is drawn per week row. The first row begins at the start column, the
                // last row ends at the end column, and rows between span columns 0 to 6.
                for (int row = startPos.getRow(); row <= endPos.getRow(); row++) {
                    int startColumn = 0;
                    int endColumn = 6;

                    if (row == startPos.getRow()) {
                        startColumn = startPos.getColumn();
                    }
                    if (row == endPos.getRow()) {
                        endColumn = endPos.getColumn();
                    }

                    Rect startRect = calcRect(startColumn, row);
                    Rect endRect = calcRect(endColumn, row);
                    Rect mid = startRect;

                    // The radius is half the smaller of the cell width and the cell height less
                    // 2*density. For example, width 40, height 36 and density 2 give min(40, 32)/2
                    // = 16.
                    int radius = mid.width();
                    if (radius > mid.height() - (int)(2 * density)) {
                        radius = mid.height() - (int)(2 * density);
                    }
                    radius /= 2;
                    // The rect runs from the first cell's centre minus radius to the last cell's
                    // centre plus radius. With the corner radius equal to it, both ends become
                    // half circles.
                    RectF rr = new RectF(startRect.centerX() - radius, startRect.centerY() - radius, endRect.centerX() + radius, endRect.centerY() + radius);

                    paint.setColor(secondaryControl ? theme.color.secondaryRingColor : theme.color.primaryRingColor);
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRoundRect(rr, radius, radius, paint);
                }

                // Start and end days each get a background-coloured disc whose radius is 2*density
                // less than the band's. Painted over the band, it makes the two ends read as
                // hollow circles.
                if ((r = calcDayRect(startDate, true)) != null) {
                    int radius = r.width();
                    if (radius > r.height() - (int)(2 * density)) {
                        radius = r.height() - (int)(2 * density);
                    }
                    radius /= 2;
                    radius -= (int)(density * 2);

                    RectF rr = new RectF(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius);
                    paint.setColor(secondaryControl ? theme.color.secondaryBackgroundColor : theme.color.primaryBackgroundColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawOval(rr, paint);
                }
                if ((r = calcDayRect(endDate, true)) != null) {
                    int radius = r.width();
                    if (radius > r.height() - (int)(2 * density)) {
                        radius = r.height() - (int)(2 * density);
                    }
                    radius /= 2;
                    radius -= (int)(density * 2);

                    RectF rr = new RectF(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius);
                    paint.setColor(secondaryControl ? theme.color.secondaryBackgroundColor : theme.color.primaryBackgroundColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawOval(rr, paint);
                }
            }
        } else if (startDate != null) {
            // Open-ended with only a start: a positive comparison draws just the edge bar on the
            // last cell. Otherwise the band runs from the start cell to the month's last cell.
            if (canPickOpenEnded) {
                if (compareDayAgainstMonth(startDate) > 0) {
                    drawStartEndMarker(canvas, theme);
                } else {
                    RowColumn startPos = calcRowColumn(startDate);
                    if (startPos == null) {
                        startPos = new RowColumn(0, 0);
                    }
                    // With no end, the band always stops at column 6 of the last row.
                    RowColumn endPos = new RowColumn(getRowsInMonth() - 1, 6);

                    for (int row = startPos.getRow(); row <= endPos.getRow(); row++) {
                        int startColumn = 0;
                        int endColumn = 6;

                        if (row == startPos.getRow()) {
                            startColumn = startPos.getColumn();
                        }
                        if (row == endPos.getRow()) {
                            endColumn = endPos.getColumn();
                        }

                        Rect startRect = calcRect(startColumn, row);
                        Rect endRect = calcRect(endColumn, row);
                        Rect mid = startRect;

                        int radius = mid.width();
                        if (radius > mid.height() - (int)(2 * density)) {
                            radius = mid.height() - (int)(2 * density);
                        }
                        radius /= 2;
                        RectF rr = new RectF(startRect.centerX() - radius, startRect.centerY() - radius, endRect.centerX() + radius, endRect.centerY() + radius);

                        paint.setColor(secondaryControl ? theme.color.secondaryRingColor : theme.color.primaryRingColor);
                        paint.setStyle(Paint.Style.FILL);

                        canvas.drawRoundRect(rr, radius, radius, paint);
                    }

                    if ((r = calcDayRect(startDate, true)) != null) {
                        int radius = r.width();
                        if (radius > r.height() - (int)(2 * density)) {
                            radius = r.height() - (int)(2 * density);
                        }
                        radius /= 2;
                        radius -= (int)(density * 2);

                        RectF rr = new RectF(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius);
                        paint.setColor(secondaryControl ? theme.color.secondaryBackgroundColor : theme.color.primaryBackgroundColor);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawOval(rr, paint);
                    }
                }
            } else {
                // Without open-ended picking, a lone start whose cell is in the grid is shown as a
                // stroked ring.
                if ((r = calcDayRect(startDate, true)) != null) {
                    int radius = r.width();
                    if (radius > r.height() - (int)(2 * density)) {
                        radius = r.height() - (int)(2 * density);
                    }
                    radius /= 2;

                    RectF rr = new RectF(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius);
                    paint.setColor(secondaryControl ? theme.color.secondaryRingColor : theme.color.primaryRingColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * density);
                    canvas.drawOval(rr, paint);
                } else if (compareDayAgainstMonth(startDate) < 0) {
                    Rect startRect = calcRect(0, 0);

                    int radius = startRect.width();
                    if (radius > startRect.height() - (int)(2 * density)) {
                        radius = startRect.height() - (int)(2 * density);
                    }
                    radius /= 2;
                    RectF rr = new RectF(startRect.left, startRect.centerY() - radius, startRect.left + 5 * density, startRect.centerY() + radius);

                    paint.setColor(secondaryControl ? theme.color.secondaryRingColor : theme.color.primaryRingColor);
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(rr, paint);
                } else {
                    drawStartEndMarker(canvas, theme);
                }
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Paints a 5*density wide bar flush with the right edge of column 6 in the last row, as tall
     * as a band would be there.
     */
    private void drawStartEndMarker(Canvas canvas, Theme theme) {
        Rect endRect = calcRect(6, getRowsInMonth() - 1);

        int radius = endRect.width();
        if (radius > endRect.height() - (int)(2 * density)) {
            radius = endRect.height() - (int)(2 * density);
        }
        radius /= 2;

        RectF rr = new RectF(endRect.right - 5 * density, endRect.centerY() - radius, endRect.right, endRect.centerY() + radius);

        paint.setColor(secondaryControl ? theme.color.secondaryRingColor : theme.color.primaryRingColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(rr, paint);
    }
}
