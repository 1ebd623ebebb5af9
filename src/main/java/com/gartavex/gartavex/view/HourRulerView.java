/*
 * Draws hour lines and labels for one GregorianDate and turns instants on that day into pixel
 * offsets. setDay works out the day's start and end and asks for a new layout and draw, because
 * the height depends on the day's length. onMeasure sizes the view from timeYPos of the day's end,
 * and onDraw places each hour line at timeYPos of that hour. Callers use timeYPos and
 * suggestedScrollStart to line up and scroll other views to the same positions.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.C;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Vertical ruler for one day: a time label and a line for every hour, HOURHEIGHT dp apart. Times
 * of the day map to y positions through timeYPos, so views laid out beside the ruler line up with
 * its hours. Days with a daylight-saving change have 23 or 25 hours.
 */
public class HourRulerView extends View {

    // height of one hour, in DP
    private static final int HOURHEIGHT = 60;
    // space above the first and below the last line, so their labels are not clipped, in DP
    private static final int MARGIN = 10;
    // width of the label column, in DP
    private static final int LABELWIDTH = 72;
    // hours after midnight shown at the top when the day is not today
    private static final int STARTHOUR = 8;

    private static final long ONEHOUR = 60 * 60 * 1000L;

    private float displayDensity;
    private float scaleDensity;
    private TextPaint paint;

    /**
     * dayStart and dayEnd are always set together with day in setDay, and every position is
     * measured from dayStart.
     */
    private GregorianDate day;
    private Date dayStart;
    private Date dayEnd;

    public HourRulerView(Context context) {
        super(context);
        internalInit();
    }

    public HourRulerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        internalInit();
    }

    public HourRulerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        internalInit();
    }

    private void internalInit() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Pixels per dp, where 160 dpi is 1.0.
        this.displayDensity = (float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // Label text size follows scaledDensity, so it honours the user's font scale, while all
        // distances use displayDensity.
        this.scaleDensity = metrics.scaledDensity;
        this.paint = new TextPaint();
        setDay(new GregorianDate());
    }

    public GregorianDate getDay() {
        return this.day;
    }

    public void setDay(GregorianDate day) {
        this.day = day;
        this.dayStart = day.midnight(0);
        this.dayEnd = day.midnight(1);
        requestLayout();
        invalidate();
    }

    /**
     * Pixel offset of the given time from the top of this view. Times outside the day are held to
     * its first or last line.
     */
    public int timeYPos(Date time) {
        long offset = time.getTime() - this.dayStart.getTime();
        long length = this.dayEnd.getTime() - this.dayStart.getTime();
        if (offset < 0) offset = 0;
        if (offset > length) offset = length;
        return (int) ((MARGIN + (float) offset * HOURHEIGHT / ONEHOUR) * this.displayDensity);
    }

    /**
     * Where a scroll view should start: an hour before now on today's ruler, otherwise STARTHOUR.
     */
    public int suggestedScrollStart() {
        Date now = new Date();
        if (this.day.count == GregorianDate.now()) {
            // Between midnight and one o'clock the hour before now falls on the previous day, and
            // timeYPos holds it to the first line.
            return Math.max(0, timeYPos(new Date(now.getTime() - ONEHOUR)));
        }
        return timeYPos(hourDate(STARTHOUR));
    }

    // The time a number of hours after this day's midnight.
    private Date hourDate(int hour) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(this.dayStart);
        // Adding to the hour field moves the instant by whole elapsed hours, so across a
        // daylight-saving change each step is still one real hour and lines stay HOURHEIGHT apart.
        cal.add(GregorianCalendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = (int) (LABELWIDTH * this.displayDensity);
        // For a 24-hour day the height is 10 + 1440 + 10 = 1460 dp; a 25-hour day adds 60 dp.
        int measuredHeight = timeYPos(this.dayEnd) + (int) (MARGIN * this.displayDensity);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED width keeps the label column width, and AT_MOST caps it at the size the
        // parent offers.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(measuredWidth, widthSize);
        }
        // The ruler always takes its full height, so a scroll view around it can reach every hour.
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!this.isInEditMode()) {
            // In the layout editor the font is not loaded, so previews draw with the default
            // typeface.
            Typeface bookFont = ResourcesCompat.getFont(this.getContext(), R.font.avenirbook);
            this.paint.setTypeface(bookFont);
        }
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextSize(12 * this.scaleDensity);
        this.paint.setTextAlign(Paint.Align.RIGHT);

        int labelRight = (int) ((LABELWIDTH - 8) * this.displayDensity);
        int lineLeft = (int) (LABELWIDTH * this.displayDensity);
        // Lines are half a dp thick but never thinner than one pixel, so they still show on
        // low-density screens.
        float lineWidth = Math.max(1, this.displayDensity / 2);
        // Centres a label's text on its line.
        float textOffset = -(this.paint.ascent() + this.paint.descent()) / 2;

        // Walks the hours from midnight to the next midnight, so a daylight-saving day gets its own
        // count of lines, each labelled with its clock time.
        for (int hour = 0; ; ++hour) {
            Date time = hourDate(hour);
            // This check ends the walk when an hour lands past the day's end without meeting it
            // exactly.
            if (time.after(this.dayEnd)) break;
            int y = timeYPos(time);

            this.paint.setColor(C.color(this.getContext(), R.color.text_medium_gray));
            canvas.drawText(DateFormatter.shared.formatTime(time), labelRight, y + textOffset, this.paint);

            this.paint.setColor(C.color(this.getContext(), R.color.card_border));
            // Each line runs from the label column to the full view width.
            canvas.drawRect(lineLeft, y, getWidth(), y + lineWidth, this.paint);

            // The day's end is drawn as the last line, labelled with the next midnight, and then
            // the walk stops; a 24-hour day therefore gets 25 lines, hours 0 to 24.
            if (!time.before(this.dayEnd)) break;
        }
    }
}
