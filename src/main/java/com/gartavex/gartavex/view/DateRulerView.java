package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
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
import com.gartavex.gartavex.utils.C;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;

import java.util.ArrayList;
import java.util.Date;

/**
 * Vertical ruler for one week: a thin bar at BAROFFSET dp, a marker per flagged event, a highlight
 * for today, and a day number and weekday label for each day with entries. Layout is cached in
 * heights and rebuilt only when needsMeasurement is set.
 */
public class DateRulerView extends View {

    // Data source interface
    public interface DataSource {
        // Returns the Date that represents "now"
        Date getNow();
        // Returns the minimum spacing between items and before/after, in DP
        int getSpacingDP();
        // Returns the beginning of the week as a GregorianDate
        GregorianDate getStartOfWeek();
        // Returns the number of events on a day
        int getEventCount(GregorianDate date);
        // Measures the height of event idx on the given date.
        int getEventHeightDP(GregorianDate date, int idx);
        // Gets a flag that accompanies an event; only flagged entries get a marker
        boolean getEventFlag(GregorianDate date, int idx);
        // Gets the date of event idx on the given date
        Date getEventDate(GregorianDate date, int idx);
    }

    // Private class used for marking heights
    private static class Height {
        /**
         * Snapshot of one event taken during layout, so drawing and touch handling never call the
         * data source again.
         */
        private Date eventDate;
        private int height;
        private boolean eventFlag;

        public Height(int height, boolean flag, Date eventDate) {
            this.height = height;
            this.eventFlag = flag;
            this.eventDate = eventDate;
        }
        public boolean isEvent() { return this.eventFlag; }
        public int getHeight() { return this.height; }
        public Date getEventDate() { return this.eventDate; }
    }

    // sizes for the view, in DP

    // width of margin on left (for section labels), in DP
    private static final int BAROFFSET = 60;
    // width of the view, in DP
    private static final int VIEWWIDTH = BAROFFSET + 10;

    // measuring stuff
    private float displayDensity;
    private float scaleDensity;

    // current date used for drawing "today"
    private Date now;
    // the first day of the week to display
    private GregorianDate startOfWeek;
    // the current data source
    private DataSource dataSource;
    // used for drawing
    private TextPaint paint;

    // The event callback used to notify the parent when a day is selected.
    public interface OnDaySelect {
        // Called when the user selects a specific day
        void onDaySelect(GregorianDate date);
    }
    // callback to notify the parent class when a day has been selected
    private OnDaySelect onDaySelect;

    // measured spacing
    private int spacingDP;

    // Construct
    public DateRulerView(Context context) {
        super(context);
        internalInit();
    }
    // Constructor called by inflation
    public DateRulerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        internalInit();
    }
    // Constructor called by inflation
    public DateRulerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        internalInit();
    }
    // Performs internal intialization
    private void internalInit() {
        // save screen density properties for future reference
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Pixels per dp from densityDpi, where 160 dpi is 1.0; a 480 dpi screen gives 3.0, so 60
        // dp becomes 180 px.
        this.displayDensity = (float)metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // Font scale is kept apart from displayDensity, so label text follows the user's text size
        // setting while the ruler geometry does not.
        this.scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        // view requires recalculation
        this.needsMeasurement = true;
        // initialize drawing objects
        this.paint = new TextPaint();
    }

    // Returns the current datasource object
    public DataSource getDataSource() { return this.dataSource; }
    // Changes this view's data source
    public void setDataSource(DataSource dataSource) {
        // Setting the source alone would leave the cached heights stale; the flag forces
        // internalLayout on the next measure, and requestLayout makes that measure happen.
        this.dataSource = dataSource;
        this.needsMeasurement = true;
        // invalidate
        this.requestLayout();
        this.invalidate();
    }
    // Reloads the view
    public void reloadView() {
        // Call this when the data source's answers change but the source object stays the same;
        // the cached heights are rebuilt on the next measure.
        this.needsMeasurement = true;
        // invalidate
        this.requestLayout();
        this.invalidate();
    }

    // for measurement
    // Measured height
    private int dpHeight;
    // pixel height of the view
    private int pixelHeight;
    // list of event heights organized by section
    private ArrayList<ArrayList<Height>> heights;
    // internal measurement flag
    private boolean needsMeasurement;
    // Performs internal layout
    private void internalLayout() {
        // Always a fresh list: without a data source it stays empty, so onDraw and onTouchEvent
        // loop over no days.
        this.heights = new ArrayList<>();
        if (this.dataSource != null) {
            // get the spacing in DP
            this.spacingDP = this.dataSource.getSpacingDP();
            // get the start of the week
            this.startOfWeek = dataSource.getStartOfWeek();
            // retrieve now
            this.now = this.dataSource.getNow();
            // retrieve start of week
            int week = this.startOfWeek.count;
            // loop for 7 days
            for (int i = 0; i < 7; ++i) {
                // get the date
                GregorianDate date = new GregorianDate(week + i);
                // get the count for the date
                int count = this.dataSource.getEventCount(date);
                // create the heights list
                ArrayList<Height> dayHeights = new ArrayList<>();
                // loop for every event
                for (int j = 0; j < count; ++j) {
                    // get the height of the event
                    int height = this.dataSource.getEventHeightDP(date, j);
                    // get the flag of the event
                    boolean flag = this.dataSource.getEventFlag(date, j);
                    // get the event date
                    Date eventDate = this.dataSource.getEventDate(date, j);
                    // append to height list
                    dayHeights.add(new Height(height, flag, eventDate));
                }
                this.heights.add(dayHeights);
            }
        } else {
            // Fallback values with no data source; the height works out to one spacing, 30 dp, and
            // no day is drawn.
            this.spacingDP = 30;
            this.now = new Date();
            this.startOfWeek = GregorianUtilities.startOfWeek(new GregorianDate(this.now), 0);
        }
        // perform measuring calculation
        int measuredHeight = this.spacingDP;
        for (ArrayList<Height> dayHeight : this.heights) {
            // Height is one leading spacing plus, for every event, a spacing and the event's
            // height. Two events of 40 dp with spacing 10 give 10 + 50 + 50 = 110 dp. A day with
            // no events adds nothing.
            for (Height height : dayHeight) measuredHeight += this.spacingDP + height.getHeight();
        }
        // store the DP height and convert it to pixels
        this.dpHeight = measuredHeight;
        // Rounds toward zero; a 110 dp height at density 2.625 gives 288 px.
        this.pixelHeight = (int)((float)measuredHeight * this.displayDensity);
        // finalize
        this.needsMeasurement = false;
    }

    // Callback on the view when the layout is being measured.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // perform internal layout if necessary
        if (this.needsMeasurement) this.internalLayout();
        // use my logic
        int measuredWidth = (int)((float)VIEWWIDTH * this.displayDensity);
        // The height is only known after internalLayout, so it has to run first in this method.
        int measuredHeight = this.pixelHeight;
        // base on the measured specs
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // handle width
        if (widthMode == MeasureSpec.EXACTLY) {
            // use all space
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // use what we have, but constrained
            measuredWidth = Math.min(measuredWidth, widthSize);
        }
        // handle height
        if (heightMode == MeasureSpec.EXACTLY) {
            // use all space
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // use what we have, but constrained
            measuredHeight = Math.min(measuredHeight, heightSize);
        }
        // set dimensions
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    // Callback to draw in the canvas
    @Override
    protected void onDraw(Canvas canvas) {
        // left position of the border bar
        int barLeft = (int)(BAROFFSET * this.displayDensity);
        // top of the bar line, used for drawing gradients
        int systemTop = (int)((this.spacingDP / 2) * this.displayDensity);
        // bottom of the bar line, used for drawing gradients
        int systemBottom = (int)((this.dpHeight - (this.spacingDP / 2)) * this.displayDensity);
        // compute the bar line width in pixels
        int systemBarWidth = (int)this.displayDensity;
        // The bar is 1 dp wide, but never less than 1 px on screens below 160 dpi, where the cast
        // would give 0.
        if (systemBarWidth < 1) systemBarWidth = 1;
        // a single rect reused for all drawing
        Rect rect = new Rect(barLeft, systemTop, barLeft + systemBarWidth, systemBottom);
        // apply the border gradient
        LinearGradient systemShader = new LinearGradient(0, systemTop, 0, systemBottom, -1316381, -2895934, Shader.TileMode.CLAMP);
        // render the system color
        this.paint.setShader(systemShader);
        // Gradient runs between half a spacing below the top and half a spacing above the bottom,
        // so the bar has no hard ends.
        canvas.drawRect(rect, this.paint);
        // done with gradients, unset
        this.paint.setShader(null);

        // Render today
        int top = (int)(this.spacingDP * this.displayDensity);
        // current date
        GregorianDate today = new GregorianDate(this.now);
        // today should be a lighter sweep between the bars
        int todayLeft = (int)(1.5 * this.displayDensity);
        // Widens the bar by 1.5 dp on each side for today's highlight; later code overwrites left
        // and right before the markers.
        rect.left -= todayLeft;
        rect.right += todayLeft;
        // retrieve week value
        int week = this.startOfWeek.count;
        // iterate
        int dayCount = this.heights.size();
        // Days with no events take no height, so they are skipped without moving top. This walk
        // has to match the one in the markers loop, the labels loop and onTouchEvent, or the
        // highlight and touches will not line up with the labels.
        for (int i = 0; i < dayCount; ++i) {
            // get this day
            ArrayList<Height> day = this.heights.get(i);
            if (day.size() < 1) continue;
            // get the full height including gaps
            int gapheight = 0;
            for (Height tmpHeight : day) {
                gapheight += this.spacingDP + tmpHeight.getHeight();
            }
            // convert it to pixels
            int px_height = (int)(gapheight * this.displayDensity);
            int bottom = top + px_height;
            // check to see if this is today
            if (today.count == week + i) {
                rect.top = top;
                // Stops one spacing short of the next day so the highlight covers the day's own
                // events and gaps, not the space below.
                rect.bottom = bottom - (int)(this.spacingDP * this.displayDensity);
                this.paint.setColor(C.color(this.getContext(), R.color.accent_light));
                canvas.drawRect(rect, this.paint);
                // Only one day can be today, so the walk stops here.
                break;
            }
            top = bottom;
        }

        // width of the oval representing an event
        int event_width = (int)(13 * this.displayDensity);
        // the radius used for the stroke
        int circleRadius = event_width / 2;
        // find the center of the side bar
        rect.left = barLeft - circleRadius;
        rect.right = barLeft + circleRadius;
        // start at the top to go down
        top = (int)(this.spacingDP * this.displayDensity);
        for (int i = 0; i < dayCount; ++i) {
            // get this day
            ArrayList<Height> day = this.heights.get(i);
            int events = day.size();
            for (int j = 0; j < events; ++j) {
                Height item = day.get(j);
                // convert from DP to PX
                int event_height = (int)(item.getHeight() * this.displayDensity);
                // The center of the event's own height, with the spacing placed after the event.
                int eventCenterY = ((top + event_height + top) / 2);
                rect.top = eventCenterY - circleRadius;
                rect.bottom = eventCenterY + circleRadius;
                // only flagged entries get a marker
                if (item.isEvent()) {
                    // check to see if it is a future event, and therefore still available
                    if ((item.getEventDate().compareTo(this.now)) > 0) {
                        this.paint.setColor(C.color(this.getContext(), R.color.text_inverted));
                        this.paint.setStyle(Paint.Style.FILL);
                        canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, paint);
                        this.paint.setColor(C.color(this.getContext(), R.color.accent_dark));
                        this.paint.setStyle(Paint.Style.STROKE);
                        this.paint.setStrokeWidth(this.displayDensity);
                        canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, paint);
                    } else {
                        this.paint.setColor(C.color(this.getContext(), R.color.accent_dark));
                        this.paint.setStyle(Paint.Style.FILL);
                        canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, paint);
                    }
                }
                // Advances one event at a time, so over a whole day top moves the same distance as
                // in the day walks above, apart from per-event rounding.
                top += (int)(this.spacingDP * this.displayDensity) + event_height;
            }
        }

        // Do text-based rendering now.
        // set typeface
        if (!this.isInEditMode()) {
            // Skipped in edit mode because the layout editor cannot load font resources through
            // ResourcesCompat.
            Typeface bookFont = ResourcesCompat.getFont(this.getContext(), R.font.avenirbook);
            this.paint.setTypeface(bookFont);
        }
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        // metrics of the text being laid out
        BoringLayout.Metrics boring;
        // draw days of week
        top = (int)(this.spacingDP * this.displayDensity);
        // retrieve width
        int textWidth = (int)(BAROFFSET * this.displayDensity);
        for (int i = 0; i < dayCount; ++i) {
            // get this day
            ArrayList<Height> day = this.heights.get(i);
            // only render days that have at least one entry, regardless of whether it is an event.
            if (day.size() < 1) continue;
            // fetch with the date
            GregorianDate thisDate = new GregorianDate(week + i);
            // Weekday name drawn in small capitals, and the day number drawn above it in a larger
            // font.
            String dayString = GregorianUtilities.dayOfWeekString(thisDate).toUpperCase();
            String dayNumber = Integer.toString(thisDate.day);
            // assume sentence case
            this.paint.setTextSize(19 * this.scaleDensity);
            this.paint.setColor(C.color(this.getContext(), R.color.text_secondary_default));
            Layout layout;
            // isBoring returns metrics only for single-line, left-to-right text; otherwise a
            // StaticLayout is used with the same ellipsizing width.
            boring = BoringLayout.isBoring(dayNumber, this.paint);
            if (boring != null) {
                // single-line text, use the cheaper layout
                layout = new BoringLayout(dayNumber, this.paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, boring, true, TextUtils.TruncateAt.END, textWidth);
            } else {
                layout = new StaticLayout(dayNumber, 0, dayNumber.length(), this.paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true, TextUtils.TruncateAt.END, textWidth);
            }
            // get the number of pixels in the line
            int measuredLineWidth = (int)layout.getLineWidth(0);
            // compute the offset needed to center the text
            int offset = (textWidth - measuredLineWidth) / 2;
            // render the text
            canvas.save();
            canvas.translate(offset, top);
            layout.draw(canvas);
            canvas.restore();
            // assume smallcaps
            this.paint.setTextSize(12 * this.scaleDensity);
            this.paint.setColor(C.color(this.getContext(), R.color.text_medium_gray));
            // The weekday label sits right under the day number layout.
            int local_top = top + layout.getHeight();
            boring = BoringLayout.isBoring(dayString, this.paint);
            if (boring != null) {
                layout = new BoringLayout(dayString, this.paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, boring, true, TextUtils.TruncateAt.END, textWidth);
            } else {
                layout = new StaticLayout(dayString, 0, dayString.length(), this.paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true, TextUtils.TruncateAt.END, textWidth);
            }
            // get the number of pixels in the line
            measuredLineWidth = (int)layout.getLineWidth(0);
            // compute the offset needed to center the text
            offset = (textWidth - measuredLineWidth) / 2;
            // render the text
            canvas.save();
            canvas.translate(offset, local_top);
            layout.draw(canvas);
            canvas.restore();
            // advance past this day's full height
            int hight = 0;
            for (Height tmpHeight : day) {
                hight += this.spacingDP + tmpHeight.getHeight();
            }
            // The same advance as in the highlight walk: all of the day's spacings and heights,
            // turned to pixels once.
            top += (int)(hight * this.displayDensity);
        }
    }

    // Sets the day select callback; without one, touches are not handled.
    public void setOnDaySelect(OnDaySelect select) { this.onDaySelect = select; }
    // Callback from the root view
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ignore if there is no delegate
        if (this.onDaySelect == null) return false;
        // look at the event type
        switch (ev.getAction()) {
            // we do not process
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                return false;
            // accept so that the up event is delivered
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:{
                // get Y in pixels and walk the day ranges
                int touchY = (int)ev.getY();
                int top = (int)(this.spacingDP * this.displayDensity);
                int dayCount = this.heights.size();
                for (int i = 0; i < dayCount; ++i) {
                    // get the events for the day
                    ArrayList<Height> day = this.heights.get(i);
                    if (day.size() >= 1) {
                        // Only a fixed 40 dp band at the top of each day, about the label area,
                        // can be touched; a touch on the rest of a tall day selects nothing.
                        int end = top + (int)(40 * this.displayDensity);
                        // check whether the touch falls within the day's label area
                        if (top <= touchY && touchY <= end) {
                            // Day number is start of week plus i, the same as the date drawn for
                            // this day.
                            this.onDaySelect.onDaySelect(new GregorianDate(this.startOfWeek.count + i));
                            return true;
                        }
                    }
                    int dayHeightDP = 0;
                    for (Height h : day) {
                        dayHeightDP += this.spacingDP + h.getHeight();
                    }
                    // move destination to next range
                    top += (int)(dayHeightDP * this.displayDensity);
                }
                // No day selected, so we can just exit
                return true;
            }
        }
        return false;
    }
}
