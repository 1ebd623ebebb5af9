/*
 * Draws a horizontal bar of text tabs that share the width equally, underlines the selected one,
 * and can show a number badge or a dot on any tab. Tabs are matched by id for selection and
 * highlighting, but badge counts are kept by array position and reset whenever setLabels replaces
 * the tabs. While a finger is down a highlight follows it across tabs; on release the highlighted
 * id becomes the selected id and the listener receives the tab last under the finger. Sizes come
 * from dp constants scaled by screen density.
 */
package com.gartavex.gartavex.view.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

import java.util.Collection;

public class TabNavigationBar extends View {
    /**
     * Default bar height in dp, used by onMeasure unless the parent fixes the height or limits it
     * below this.
     */
    private static final int HEIGHT     = 40;
    /**
     * Dot badge diameter, its lift above the vertical centre and its gap after the label, all in
     * dp.
     */
    private static final int DOTSIZE    = 8;
    private static final int DOTOFFSET  = 2;
    private static final int DOTSPACING = 6;
    private static final int BADGE_TOP_PAD = 2;

    /**
     * One tab: id is compared with selectedID and highlightedID, label is the drawn text, and data
     * travels unchanged to the listener inside the TabItem.
     */
    public static final class TabItem {
        public final int id;
        public final String label;
        public final Object data;

        public TabItem(int id, String label) {
            this.id = id;
            this.label = label;
            this.data = null;
        }

        public TabItem(int id, String label, Object data) {
            this.id = id;
            this.label = label;
            this.data = data;
        }
    }

    public interface OnSelectTabListener {
        void onSelectTab(TabItem tab);
    }

    /**
     * Parallel to labels by index: 0 hides the badge, -1 draws a dot, and any other value is drawn
     * as its decimal text.
     */
    private int[] badgeCounts;
    private TabItem[] labels;
    private int selectedID;
    /**
     * Id of the tab under the finger during a gesture, or -1 when no gesture is in progress.
     */
    private int highlightedID;
    private TextPaint paint;
    private float  fontSize;
    private float  badgeSize;
    private float density;
    private OnSelectTabListener onSelectTabListener;
    /**
     * Tab last touched in the current gesture; handed to the listener on release.
     */
    private TabNavigationBar.TabItem hitItem;

    public TabNavigationBar(Context context) {
        super(context);
        internalInit(context, null);
    }

    public TabNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit(context, attrs);
    }

    public TabNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit(context, attrs);
    }

    public TabNavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit(context, attrs);
    }

    private void internalInit(Context context, AttributeSet attrs) {
        paint          = new TextPaint();
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT gives pixels per dp, for example 2.0 at 320 dpi. The dp constants above
        // are scaled by this.
        density        = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float scaledDensity  = getResources().getDisplayMetrics().scaledDensity;
        FontSizes sizes = new FontSizes(scaledDensity);
        fontSize       = sizes.getFontSize(FontSizes.THEME_SIZE_NORMAL);
        badgeSize      = sizes.getFontSize(FontSizes.THEME_SIZE_XX_SMALL);

        // A size given in the layout, read from index 1 of the LabelView attributes, replaces the
        // normal font size; the badge size cannot be set this way.
        if ( attrs != null ) {
            final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                    R.styleable.LabelView);
            fontSize = sizes.getFontSize(styledAttributes.getInt(1, FontSizes.THEME_SIZE_NORMAL));
            styledAttributes.recycle();
        }

        // Starts with one placeholder tab whose id 0 matches the initial selection, so onDraw and
        // onMeasure have labels before the caller supplies real ones.
        selectedID     = 0;
        highlightedID  = -1;
        setLabels(new TabItem[] {
                new TabItem(0, "Loading..."),
        });
    }

    /**
     * Keeps the caller's array itself and allocates fresh zeroed badge counts, so earlier badges
     * are lost. A new tab count changes the preferred width, hence requestLayout, which is skipped
     * while a layout pass is already running.
     */
    public void setLabels(@NonNull TabNavigationBar.TabItem[] labels ) {
        this.labels = labels;
        badgeCounts = new int[labels.length];
        invalidate();
        if (!isInLayout()) {
            requestLayout();
        }
    }

    public TabItem[] getLabels() {
        return labels;
    }

    public int getLength() {
        if ( labels == null ) {
            return 0;
        }
        return labels.length;
    }

    public void setLabels(@NonNull Collection<TabItem> labels ) {
        TabItem[] array = labels.toArray(new TabItem[0]);
        setLabels(array);
    }

    public void setSelectedID(int selectedID ) {
        this.selectedID = selectedID;
        invalidate();
    }

    public int getSelectedID() {
        return selectedID;
    }

    public OnSelectTabListener getOnSelectTabListener() {
        return onSelectTabListener;
    }

    public void setOnSelectTabListener(OnSelectTabListener onSelectTabListener) {
        this.onSelectTabListener = onSelectTabListener;
    }

    /**
     * The index is the tab's position in labels, not its id; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setBadgeCount(int index, int count) {
        badgeCounts[index] = count;
        invalidate();
    }

    public int getBadgeCount(int index) {
        return badgeCounts[index];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width  = MeasureSpec.getSize(widthMeasureSpec);
        int mode   = MeasureSpec.getMode(widthMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int modeH  = MeasureSpec.getMode(heightMeasureSpec);

        // Preferred width is 150 dp per tab. Example: density 2 and 3 tabs give 900 px; AT_MOST
        // 720 yields 720, UNSPECIFIED yields 900, and EXACTLY keeps the given width.
        int min = (this.labels == null ) ? 10 : (int)(density * 150 * this.labels.length);
        if ( mode == MeasureSpec.UNSPECIFIED ) {
            width = min;
        } else if ( mode == MeasureSpec.AT_MOST ) {
            width = Math.min(width, min);
        }

        min = (int)(density * HEIGHT);
        // && binds tighter than ||: an exact height is always used, an upper limit only when it is
        // below 40 dp, and otherwise the default height.
        if ( modeH == MeasureSpec.EXACTLY || modeH == MeasureSpec.AT_MOST && min > height) {
            min = height;
        }

        setMeasuredDimension(width, min);
    }

    /**
     * Each edge is computed from the index rather than by adding a fixed step, so rounding never
     * accumulates and the last tab ends exactly at the width. Example: width 1000 and 3 tabs give
     * 0..333, 333..666 and 666..1000. A zero count is treated as one to avoid dividing by zero.
     */
    private Rect calculateRect(int index) {
        int width  = getWidth();
        int height = getHeight();

        int cnt    = labels.length;
        if ( cnt == 0 ) {
            cnt = 1;
        }

        int left   = (width * index) / cnt;
        int right  = (width * (index+1)) / cnt;


        return new Rect(left, 0, right, height);
    }

    private void drawTabItem(Canvas canvas, int index ) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        TabItem item = labels[index];

        Rect bounds = calculateRect(index);
        final boolean  isHighlighted = item.id == highlightedID;
        final boolean  isSelected = item.id == selectedID;

        // The pressed background shows only on a tab that is not already selected.
        if ( isHighlighted && !isSelected ) {
            paint.setColor(theme.color.backgroundSecondaryTransparent);
            canvas.drawRect(bounds, paint);
        }

        String text = item.label;
        int maxWidth = bounds.width();
        // The paint is shared by all labels and badges, so colour, size, style and typeface are
        // set again for each tab before its label is drawn.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isSelected ? theme.color.primary : theme.color.toolbarPrimaryDeselect);
        paint.setTextSize(fontSize);
        paint.setTypeface(theme.getFontTypeface());


        // Single line, ellipsized at the end, laid out in the full tab width; ALIGN_NORMAL keeps
        // the text at the layout's left edge so the translate below can centre it.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, maxWidth);
        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        builder.setIncludePad(false);
        builder.setMaxLines(1);
        builder.setEllipsize(TextUtils.TruncateAt.END);
        StaticLayout layout = builder.build();

        Paint.FontMetrics fm = paint.getFontMetrics();
        int height = (int)(fm.descent - fm.ascent);
        // Capped at the layout width because an ellipsized label is no wider than the tab; the cap
        // also keeps left at zero or more.
        int textWidth = (int)Math.ceil(paint.measureText(text.toString()));
        if ( textWidth > layout.getWidth() ) {
            textWidth = layout.getWidth();
        }

        // Centres the text vertically using the ascent-to-descent height, and horizontally using
        // the measured width.
        int top  = (bounds.height() - height) / 2;
        int left = (bounds.width()  - textWidth) / 2;

        canvas.save();
        canvas.translate(bounds.left + left, bounds.top + top);
        layout.draw(canvas);
        canvas.restore();

        if ( isSelected ) {
            paint.setColor(theme.color.toolbarPrimaryDeselect);
            // Underline is 1.5 dp, truncated but never below one pixel: 1 px at density 1, 4 px at
            // density 3.
            int penWidth = (int)(density * 1.5);
            if ( penWidth < 1 ) {
                penWidth = 1;
            }
            canvas.drawRect(bounds.left, bounds.bottom - penWidth, bounds.right, bounds.bottom, paint);
        }

        int count = badgeCounts[index];
        if ( count == 0 ) {
            return;
        } else if ( count == -1 ) {
            // A count of -1 shows a dot next to the label instead of a number
            paint.setColor(theme.color.gartavexDotColor);
            // The dot starts DOTSPACING after the label's right end, with its bottom DOTOFFSET
            // above the centre line. If it would poke above the tab it is pushed down, and if it
            // would cross the right edge it is moved left, keeping its size. Example at density 2:
            // 16 px across, bottom at centerY minus 4.
            int left2 = (int)(bounds.left + left + textWidth + density * DOTSPACING);
            int bottom2 = (int)(bounds.centerY() - density * DOTOFFSET);
            int top2  = (int)(bottom2 - density * DOTSIZE);
            if ( top2 < bounds.top ) {
                bottom2 += bounds.top - top2;
                top2 = bounds.top;
            }
            int right2 = (int)(left2 + density * DOTSIZE);
            if ( right2 > bounds.right ) {
                left2 -= (right2 - bounds.right);
                right2 = bounds.right;
            }
            canvas.drawOval(left2, top2, right2, bottom2, paint);
            return;
        }

        // Any count other than 0 and -1, including other negatives, reaches here and is drawn as
        // text.
        String badgeText = Integer.toString(count);
        int maxRight = bounds.right;
        paint.setTextSize(badgeSize);
        paint.setTypeface(theme.getBoldFontTypeface());

        int badgeTextWidth = (int)paint.measureText(badgeText);

        int badgeHeight = (int)(paint.descent() - paint.ascent());
        // Width is never less than the text height, so short numbers still get a rounded badge.
        int badgeWidth = badgeTextWidth;
        if ( badgeWidth < badgeHeight ) {
            badgeWidth = badgeHeight;
        }
        int pad = (int)(density * 2);
        // Corner radius equals half the badge height (text height plus two pads), so the ends are
        // fully round. Example at density 2 with text 20 px high and 12 px wide: pad 4, round 14,
        // badge 34 px wide and 28 px high, right-aligned to the tab, text offset 11.
        int round = pad + badgeHeight / 2;
        int badgeLeft = maxRight - badgeWidth - round;
        int badgeRight = maxRight;
        int badgeTop = (int)(bounds.top + density * BADGE_TOP_PAD);
        int textLeft = (badgeRight - badgeLeft - badgeTextWidth) /2;

        paint.setColor(theme.color.badgeColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(badgeLeft, badgeTop, badgeRight, badgeTop + badgeHeight + 2 * pad, round, round, paint);
        paint.setColor(theme.color.badgeTextColor);
        // The baseline is the top padding minus the ascent, which is negative, so the glyphs start
        // just below the pad.
        canvas.drawText(badgeText, badgeLeft + textLeft, badgeTop + pad - paint.ascent(), paint);
    }

    /**
     * Only x is tested and both edges are inclusive, so a point on a shared border matches the
     * left-hand tab first; an x outside the bar returns null.
     */
    private TabItem findTabAtXPos(int x) {
        final int num = labels.length;
        for ( int i = 0; i < num; i++ ) {
            Rect bounds = calculateRect(i);
            if ( bounds.left <= x && x <= bounds.right ) {
                return labels[i];
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point pos = new Point((int)event.getX(), (int)event.getY());
        TabItem item;

        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                item = findTabAtXPos(pos.x);
                if ( item != null ) {
                    hitItem = item;
                    // A DOWN outside every tab highlights nothing; the event is still consumed, so
                    // MOVE and UP arrive.
                    highlightedID = hitItem.id;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                item = findTabAtXPos(pos.x);
                // Moving past the ends of the bar keeps the last tab highlighted, since a null
                // result changes nothing.
                if ( item != null && item.id != highlightedID ) {
                    hitItem = item;
                    highlightedID = hitItem.id;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                highlightedID = -1;
                hitItem = null;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // Selection is updated and a redraw requested before the listener runs, so the
                // listener already sees the new getSelectedID.
                selectedID = highlightedID;
                highlightedID = -1;
                invalidate();
                if ( onSelectTabListener != null && hitItem != null ) {
                    onSelectTabListener.onSelectTab(hitItem);
                }
                return true;

        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        // Fills with the theme's transparent colour, then draws every tab in array order.
        canvas.drawColor(theme.color.transparent);
        final int numTabs = labels.length;
        for ( int i = 0; i < numTabs; ++i ) {
            drawTabItem(canvas, i );
        }
    }
}
