/*
 * An abstract Android view that draws one month as a grid: a top bar with previous/next arrows
 * around the month title, a row of weekday initials, then day numbers in seven columns. The shown
 * month is kept as a single month counter, and drawing, touch hit-testing and the public rectangle
 * queries all derive cell positions from it plus a lazily cached first-column offset and day
 * count. Days are enabled only inside a window of minDate..maxDate days counted from today, and
 * the arrows are only drawn or accepted while the month counter stays inside the month bounds
 * derived from that window. A tap on an enabled day is passed to the subclass through selectDate.
 * All sizes are given in dp and multiplied by density.
 */
package com.gartavex.gartavex.view.time;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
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

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public abstract class CalendarView extends View {

    /**
     * Icons are re-tinted with the current theme's primary colour on every draw, so a theme change
     * shows on the next redraw.
     */
    private ThemeVectorDrawable prevIcon;
    private ThemeVectorDrawable nextIcon;

    protected GregorianDate today;
    protected boolean secondaryControl = false;
    protected float density;
    protected float scaleDensity;
    protected TextPaint paint;
    protected FontSizes fontSizes;

    /**
     * Months counted as year * 12 + (month - 1); for example year 2, month 3 gives 26, and % 12
     * and / 12 recover month index 2 and year 2.
     */
    private int selMonthCount;
    private int minMonthCount;
    private int maxMonthCount;
    /**
     * Offsets in days relative to today.count, inclusive at both ends, that bound the selectable
     * days.
     */
    private int minDate;
    private int maxDate;
    /**
     * -1 marks both caches as stale; every change of selMonthCount must reset them together.
     */
    private int cachedFirstDow;
    private int cachedDaysInMonth;

    /**
     * Layout sizes in dp, converted to pixels by multiplying by density wherever they are used.
     */
    private static int iconWidth = 24;
    private static int iconHeight = 24;
    private static int topNavHeight = 44;
    private static int topWeekHeight = 20;

    public CalendarView(Context context) {
        super(context);

        internalInit(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        internalInit(context, attrs);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        internalInit(context, attrs);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        internalInit(context, attrs);
    }

    /**
     * selectMonth runs before the bounds are set, so while both bounds are still zero they first
     * take the selected month; setMinDate and setMaxDate then overwrite them with the default
     * window of today through 365 days ahead.
     */
    private void internalInit(Context context, AttributeSet attrs) {
        paint = new TextPaint();
        // Ratio of the screen dpi to the 160 dpi baseline; a 480 dpi screen gives 3.0.
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        fontSizes = new FontSizes(scaleDensity);

        prevIcon = ThemeVectorDrawable.create(getResources(), R.drawable.ic_navigate_prev);
        nextIcon = ThemeVectorDrawable.create(getResources(), R.drawable.ic_navigate_next);

        today = new GregorianDate();
        selectMonth(today);

        setMinDate(0);
        setMaxDate(365);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);

            a.recycle();
        }
    }

    /**
     * Converts the day offset into a month counter so the back arrow stops at the month holding
     * the earliest allowed day. Only the bound and the redraw change; the selected month is left
     * as it is.
     */
    public void setMinDate(int days) {
        minDate = days;

        GregorianDate day = new GregorianDate(today.count + minDate);
        minMonthCount = day.month - 1 + day.year * 12;

        invalidate();
    }

    public void setMaxDate(int days) {
        maxDate = days;

        GregorianDate day = new GregorianDate(today.count + maxDate);
        maxMonthCount = day.month - 1 + day.year * 12;

        invalidate();
    }

    public int getMinDate() {
        return minDate;
    }

    public int getMaxDate() {
        return maxDate;
    }

    /**
     * A zero bound is read as unset and takes the selected month, so navigation starts out locked
     * to it.
     */
    public void selectMonth(GregorianDate day) {
        selMonthCount = day.month - 1 + day.year * 12;
        cachedFirstDow = cachedDaysInMonth = -1;

        if (minMonthCount == 0) {
            minMonthCount = selMonthCount;
        }

        if (maxMonthCount == 0) {
            maxMonthCount = selMonthCount;
        }
    }

    /**
     * Computes the first day's column and the month length together, once per month. The column is
     * (count + 6) % 7, so a first day whose count is 10 lands in column 16 % 7 = 2.
     */
    private int getFirstDow() {
        if (cachedFirstDow == -1) {
            int month = (selMonthCount % 12) + 1;
            int year = selMonthCount / 12;

            GregorianDate firstDay = new GregorianDate(year, month, 1);

            cachedFirstDow = (firstDay.count + 6) % 7;
            cachedDaysInMonth = GregorianUtilities.daysInMonth(firstDay);
        }

        return cachedFirstDow;
    }

    private int getDaysInMonth() {
        getFirstDow(); // This calculation sets cachedDaysInMonth as well

        return cachedDaysInMonth;
    }

    private boolean canGoBack() {
        return selMonthCount > minMonthCount;
    }
    private boolean canGoForward() {
        return selMonthCount < maxMonthCount;
    }

    /**
     * Ceiling of the occupied cells over seven: first column 5 with 31 days gives (5 + 31 + 6) / 7
     * = 6 rows, first column 0 with 28 days gives 4.
     */
    protected int getRowsInMonth() {
        int firstDow = getFirstDow();
        int numDays = getDaysInMonth();

        return (firstDow + numDays + 6) / 7;
    }

    /**
     * Splits the height below the header evenly among the month's rows, capped at 60dp. With
     * density 2 and height 800 the header takes 128px; five rows give 134px each, so the 120px cap
     * wins.
     */
    private int getDayRowHeight() {
        int suggestedRowHeight = (int)(60 * density);
        int topBarHeight = (int)(density * (topNavHeight + topWeekHeight));
        int actualRowHeight = (getHeight() - topBarHeight) / getRowsInMonth();

        if (actualRowHeight <= suggestedRowHeight) {
            return actualRowHeight;
        }
        else {
            return suggestedRowHeight;
        }
    }

    /**
     * Takes the smaller of the row height and column width, subtracts one pixel and halves it; a
     * 120px row in a 700px-wide view uses width 100 and gives 99 / 2 = 49.
     */
    protected int getSuggestedSelectRadius() {
        int dayRowHeight = getDayRowHeight();
        int dayColumnWidth = getWidth() / 7;

        if (dayRowHeight > dayColumnWidth) {
            dayRowHeight = dayColumnWidth;
        }
        dayRowHeight--;
        return dayRowHeight / 2;
    }

    /**
     * Column edges come from width * col / 7, so rounding spreads leftover pixels across columns
     * and neighbouring cells share edges; a 100px width gives col 0 as 0..14 and col 1 as 14..28.
     */
    private Rect getDayRect(int col, int row) {
        int width = getWidth();
        int rowHeight = getDayRowHeight();

        int left = width * col / 7;
        int right = width * (col + 1) / 7;

        int top = (int)((topNavHeight + topWeekHeight) * density + row * rowHeight);
        int bottom = top + rowHeight;

        return new Rect(left, top, right, bottom);
    }

    private Rect getWeekRect(int col) {
        int width = getWidth();

        int left = width * col / 7;
        int right = width * (col + 1) / 7;
        int top = (int)((topNavHeight) * density);
        int bottom = (int)((topNavHeight + topWeekHeight) * density);

        return new Rect(left, top, right, bottom);
    }

    /**
     * The previous and next targets are 44dp squares in the top corners, and the title takes the
     * space between them. The touch handler uses the same rectangles, so drawing and hit-testing
     * stay in step.
     */
    private Rect getPrevRect() {
        int left = 0;
        int top = 0;
        int right = (int)(44 * density);
        int bottom = (int)(topNavHeight * density);

        return new Rect(left, top, right, bottom);
    }

    private Rect getNextRect() {
        int left = getWidth() - (int)(44 * density);
        int top = 0;
        int right = getWidth();
        int bottom = (int)(topNavHeight * density);

        return new Rect(left, top, right, bottom);
    }

    private Rect getMonthRect() {
        int left = (int)(44 * density);
        int top = 0;
        int right = getWidth() - (int)(44 * density);
        int bottom = (int)(topNavHeight * density);

        return new Rect(left, top, right, bottom);
    }

    /**
     * The label is the long month name at index selMonthCount % 12 followed by the year
     * selMonthCount / 12.
     */
    private void drawMonth(Canvas canvas, Theme theme) {
        String textString = GregorianUtilities.getLongMonths()[selMonthCount % 12] + " " + (selMonthCount / 12);

        if (!isInEditMode()) {
            paint.setTypeface(theme.getFontTypeface());
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.color.body);
        paint.setTextSize(fontSizes.normalText);

        Rect rect = getMonthRect();

        Layout staticLayout;
        // Single-line text that BoringLayout accepts gets the lighter layout; any other text falls
        // back to StaticLayout. Both are centred and ellipsized at the end to the rectangle's
        // width.
        BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(textString, paint);

        if (boringMetrics != null) {
            staticLayout = new BoringLayout(textString, paint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
                                            boringMetrics, true, TextUtils.TruncateAt.END, rect.width());
        }
        else {
            staticLayout = new StaticLayout(textString, 0, textString.length(), paint, rect.width(),
                                            Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true, TextUtils.TruncateAt.END,
                                            rect.width());
        }

        // Centres the laid-out text vertically, and the translate moves it to that spot;
        // save/restore keeps the offset from leaking into later draws.
        int top = rect.top + (rect.height() - staticLayout.getHeight()) / 2;

        canvas.save();
        canvas.translate(rect.left, top);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * The paint is shared by all draw methods, so each one sets every property it depends on
     * before drawing.
     */
    private void drawWeeks(Canvas canvas, Theme theme) {

        if (!isInEditMode()) {
            paint.setTypeface(theme.getFontTypeface());
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.color.body);
        paint.setTextSize(fontSizes.smallerText);

        for (int f = 0; f < 7; f++) {

            Rect rect = getWeekRect(f);

            // Column f shows the first letter of weekday (f + 1) % 7, which lines the headers up
            // with the columns given by getFirstDow.
            String text = GregorianUtilities.getWeekdays()[(f + 1) % 7].substring(0, 1);

            Layout staticLayout;
            BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(text, paint);

            if (boringMetrics != null) {
                staticLayout = new BoringLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
                                                boringMetrics, true, TextUtils.TruncateAt.END, rect.width());
            }
            else {
                staticLayout = new StaticLayout(text, 0, text.length(), paint, rect.width(),
                                                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true,
                                                TextUtils.TruncateAt.END, rect.width());
            }

            int top = rect.top + (rect.height() - staticLayout.getHeight()) / 2;

            canvas.save();
            canvas.translate(rect.left, top);
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Centres a 24dp icon inside the 44dp tap square; the next arrow does the same on the right.
     */
    private void drawPrevArrow(Canvas canvas, Theme theme) {
        Rect rect = getPrevRect();

        int x = rect.left + (rect.width() - (int)(iconWidth * density)) / 2;
        int y = rect.top + (rect.height() - (int)(iconHeight * density)) / 2;

        prevIcon.setIconColor(theme.color.primary);
        prevIcon.setBounds(x, y, x + (int)(iconWidth * density), y + (int)(iconHeight * density));
        prevIcon.draw(canvas);
    }

    private void drawNextArrow(Canvas canvas, Theme theme) {
        Rect rect = getNextRect();

        int x = rect.left + (rect.width() - (int)(iconWidth * density)) / 2;
        int y = rect.top + (rect.height() - (int)(iconHeight * density)) / 2;

        nextIcon.setIconColor(theme.color.primary);
        nextIcon.setBounds(x, y, x + (int)(iconWidth * density), y + (int)(iconHeight * density));
        nextIcon.draw(canvas);
    }

    /**
     * The cell index is firstDow + day - 1; with first column 3, day 10 gives cell 12, so column 5
     * in row 1.
     */
    private void drawDay(Canvas canvas, Theme theme, int day, boolean isAllowed, boolean isToday) {
        int cell = getFirstDow() + day - 1;
        Rect rect = getDayRect(cell % 7, cell / 7);

        if (!isInEditMode()) {
            Typeface tf = (isToday) ? theme.getBoldFontTypeface() : theme.getFontTypeface();
            paint.setTypeface(tf);
        }

        String dayString = Integer.toString(day);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fontSizes.normalText);

        if (isAllowed) {
            paint.setColor(theme.color.body);
        }
        else {
            paint.setColor(theme.color.disabledBody);
        }

        // Set on every call so only today's number is underlined and the flag does not carry over
        // to the next day drawn.
        paint.setUnderlineText(isToday);

        Layout staticLayout;
        BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(dayString, paint);

        if (boringMetrics != null) {
            staticLayout = new BoringLayout(dayString, paint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
                                            boringMetrics, true, TextUtils.TruncateAt.END, rect.width());
        }
        else {
            staticLayout = new StaticLayout(dayString, 0, dayString.length(), paint, rect.width(),
                                            Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true, TextUtils.TruncateAt.END,
                                            rect.width());
        }

        int top = rect.top + (rect.height() - staticLayout.getHeight()) / 2;

        canvas.save();
        canvas.translate(rect.left, top);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * With fallbackToSelf false, only dates in the shown month get a rectangle. With true, any
     * date is placed by its day offset from the month's first day, and only the row range is
     * checked. For example, with first column 2 in a 30-day month, the day after the month ends
     * lands in cell 32, which is row 4, column 4 of the 5-row grid.
     */
    public Rect calcDayRect(GregorianDate day, boolean fallbackToSelf) {
        if (day == null) {
            return null;
        }

        int month = (selMonthCount % 12) + 1;
        int year = selMonthCount / 12;

        if (fallbackToSelf == false && (month != day.month || year != day.year)) {
            return null;
        }

        GregorianDate firstDay = new GregorianDate(year, month, 1);

        int cell = getFirstDow() + day.count - firstDay.count;
        int row = cell / 7;
        int col = cell % 7;

        if (fallbackToSelf) {
            if (row < 0 || row >= getRowsInMonth()) {
                return null;
            }
        }

        return getDayRect(col, row);
    }

    /**
     * Uses the same offset arithmetic as calcDayRect with the fallback, but returns the grid
     * position instead of pixels, or null when the row falls outside the month's rows.
     */
    public RowColumn calcRowColumn(GregorianDate day) {
        int month = (selMonthCount % 12) + 1;
        int year = selMonthCount / 12;

        GregorianDate firstDay = new GregorianDate(year, month, 1);

        int cell = getFirstDow() + day.count - firstDay.count;
        int col = cell % 7;
        int row = cell / 7;

        if (row < 0 || row >= getRowsInMonth()) {
            return null;
        }

        return new RowColumn(row, col);
    }

    public Rect calcDayRect(GregorianDate day) {
        return calcDayRect(day, false);
    }

    /**
     * Only the row is checked against the month's row count; the column is passed through
     * unchanged.
     */
    public Rect calcRect(int col, int row) {
        if (row < 0 || row >= getRowsInMonth())
            return null;

        return getDayRect(col, row);
    }

    /**
     * Returns 1 when the date's month is after the shown month, -1 when it is before, and 0 when
     * they are the same month.
     */
    int compareDayAgainstMonth(GregorianDate day) {
        int monthCount = (day.month - 1) + day.year * 12;

        if (selMonthCount < monthCount) {
            return 1;
        }
        else if (selMonthCount > monthCount) {
            return -1;
        }
        return 0;
    }

    /**
     * Called from the touch handler only for a tapped day of the shown month that falls inside the
     * allowed window.
     */
    protected abstract void selectDate(GregorianDate day);

    /**
     * The theme is read on every draw, so colours and fonts follow the current theme. Arrows
     * appear only while navigation in that direction is possible.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();

        if (canGoBack()) {
            drawPrevArrow(canvas, theme);
        }
        if (canGoForward()) {
            drawNextArrow(canvas, theme);
        }
        drawMonth(canvas, theme);
        drawWeeks(canvas, theme);

        int month = selMonthCount % 12 + 1;
        int year = selMonthCount / 12;
        int numDays = getDaysInMonth();

        for (int f = 1; f <= numDays; f++) {
            int dayCount = GregorianDate.dayCountFromDate(f, month, year);
            boolean isToday = dayCount == today.count;
            // The same inclusive window as the touch handler, so disabled-looking days are exactly
            // the ones that cannot be selected.
            boolean isAllowed = (dayCount >= today.count + minDate && dayCount <= today.count + maxDate);
            drawDay(canvas, theme, f, isAllowed, isToday);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect rect = getPrevRect();
            if (canGoBack() && rect.contains((int)event.getX(), (int)event.getY())) {
                selMonthCount--;
                cachedDaysInMonth = cachedFirstDow = -1;
                invalidate();
                return true;
            }
            rect = getNextRect();
            if (canGoForward() && rect.contains((int)event.getX(), (int)event.getY())) {
                selMonthCount++;
                cachedDaysInMonth = cachedFirstDow = -1;
                invalidate();
                return true;
            }

            int yPos = (int)event.getY() - (int)(density * (topNavHeight + topWeekHeight));
            if (yPos < 0) {
                return true;
            }
            // Reverses the cell layout: row 1, column 5 with first column 3 gives day 7 + 5 - 3 +
            // 1 = 10, matching drawDay. Cells before day 1 or after the month's last day are
            // ignored.
            int row = yPos / getDayRowHeight();
            int col = (int)((event.getX() * 7) / getWidth());
            int day = row * 7 + col - getFirstDow() + 1;

            if (day >= 1 && day <= getDaysInMonth()) {
                int month = (selMonthCount % 12) + 1;
                int year = selMonthCount / 12;

                GregorianDate date = new GregorianDate(year, month, day);
                if (date.count >= today.count + minDate
                    && date.count <= today.count + maxDate) {
                    selectDate(date);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * A pair of grid row and column, read-only once constructed.
     */
    public static class RowColumn {
        private int row;
        private int column;

        RowColumn(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }
}
