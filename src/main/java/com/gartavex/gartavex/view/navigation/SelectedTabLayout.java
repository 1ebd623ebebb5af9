/*
 * Draws a centred row of page indicator icons for a ViewPager, one per adapter page, and lets a
 * tap on an icon switch the pager to that page. setupWithViewPager attaches the view as a
 * page-change and adapter-change listener and hooks a DataSetObserver onto the adapter. All three
 * routes end in updateButtons or onPageSelected, which refresh count and selectedIndex and request
 * a redraw. onDraw then picks one of four drawables for each icon from two flags: whether it is
 * the current page and whether callers marked it completed with setCompletedIndex.
 */
package com.gartavex.gartavex.view.navigation;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

import java.util.BitSet;

public class SelectedTabLayout extends View implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {
    private ViewPager viewPager;
    private DataSetObserver dataSetObserver;
    private Paint paint;
    /**
     * Index of the page drawn with the picked icon; -1 means none, which matches no loop index in
     * onDraw.
     */
    private int selectedIndex = -1;
    /**
     * Number of icons drawn and hit-tested, copied from the adapter in updateButtons rather than
     * read on each draw.
     */
    private int count;
    /**
     * Page indices marked completed by callers; cleared whenever createDataSetObserver runs, so a
     * new pager or adapter starts with no marks.
     */
    private BitSet finishedButtons = new BitSet();

    public SelectedTabLayout(Context context) {
        super(context);
        internalInit();
    }

    public SelectedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public SelectedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public SelectedTabLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    private void internalInit() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Detaches listeners and the data observer from the previous pager first, so a view that is
     * set up twice does not keep getting callbacks from the old pager. Passing null detaches, and
     * the indicator then shows no pages.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        if ( this.viewPager != null ) {
            this.viewPager.removeOnPageChangeListener(this);
            this.viewPager.removeOnAdapterChangeListener(this);
            PagerAdapter adapter = this.viewPager.getAdapter();
            if ( adapter != null && dataSetObserver != null ) {
                adapter.unregisterDataSetObserver(dataSetObserver);
            }
        }
        createDataSetObserver();
        this.viewPager = viewPager;

        if ( this.viewPager != null ) {
            this.viewPager.addOnPageChangeListener(this);
            this.viewPager.addOnAdapterChangeListener(this);
            PagerAdapter adapter = this.viewPager.getAdapter();
            if ( adapter != null ) {
                adapter.registerDataSetObserver(dataSetObserver);
            }
        }
        updateButtons();
    }

    /**
     * Builds the observer only once, so the same instance can later be unregistered from the
     * adapter it was registered with; both data callbacks re-read count and current item through
     * updateButtons.
     */
    private void createDataSetObserver() {
        if ( dataSetObserver == null ) {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    updateButtons();
                }

                @Override
                public void onInvalidated() {
                    updateButtons();
                }
            };
        }
        // Both setupWithViewPager and onAdapterChanged come through here, so they drop the old
        // selection and completed marks before updateButtons reads the new state.
        selectedIndex = -1;
        finishedButtons.clear();
    }

    private void setSelectedPage(int index) {
        if ( viewPager != null ) {
            // Smooth scroll; when the page actually changes, the pager's page-selected callback
            // also reaches onPageSelected.
            viewPager.setCurrentItem(index, true);
        }
        // Stored here as well, so the picked icon follows the tap even when no pager is attached.
        selectedIndex = index;
        invalidate();
    }

    /**
     * Count falls back to 0 when there is no pager or no adapter, so nothing is
     * drawn.
     */
    private void updateButtons() {
        PagerAdapter adapter = (viewPager != null) ? viewPager.getAdapter() : null;
        count = (adapter != null) ? adapter.getCount() : 0;
        selectedIndex = (viewPager != null) ? viewPager.getCurrentItem() : -1;
        invalidate();
    }

    /**
     * The index is a page position and is not checked against count; a negative index makes BitSet
     * throw IndexOutOfBoundsException. The mark lasts until clearCompletedIndex or the next pager
     * or adapter change.
     */
    public void setCompletedIndex(int index) {
        finishedButtons.set(index);
        invalidate();
    }

    public void clearCompletedIndex(int index) {
        finishedButtons.clear(index);
        invalidate();
    }

    /**
     * Cells are squares two thirds of the view height wide, laid side by side and centred
     * horizontally; each spans the full height, so taps above or below the icon still hit it.
     * Example: width 300, height 60 and count 3 give side 40, padding 90, and cell 1 at x 130 to
     * 170.
     */
    private Rect calcButtonPosition(int i) {
        int width = getWidth();
        int height = getHeight();

        int side = height * 2 / 3;
        int padding = (width - count * side) / 2;
        int x = padding + i * side;
        return new Rect(x, 0, x + side, height);
    }

    private void drawButton(Canvas canvas, int i, boolean selected, boolean finished) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        Rect bounds = calcButtonPosition(i);

        if (finished)
            paint.setColor(theme.color.isSelectedColor);
        else
            paint.setColor(theme.color.sliderBackground);

        // The icon is a square of half the view height centred in its cell; for cell 90..130 with
        // height 60, side is 30 and the icon covers 95..125 by 15..45.
        int side = (bounds.bottom - bounds.top) / 2;

        int left = (bounds.left + bounds.right - side) / 2;
        int right = left + side;
        int top = (bounds.top + bounds.bottom - side) / 2;
        int bottom = top + side;

        Drawable d;
        // Four drawables cover the combinations of current page and completed.
        if (!selected) {
            if (finished)
                d = getResources().getDrawable(R.drawable.ic_tab_check, null);
            else
                d = getResources().getDrawable(R.drawable.ic_tab_unchecked, null);
        } else {
            if (finished)
                d = getResources().getDrawable(R.drawable.ic_tab_check_picked, null);
            else
                d = getResources().getDrawable(R.drawable.ic_tab_unchecked_picked, null);
        }


        d.setBounds(left, top, right, bottom);
        d.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point pos = new Point((int) event.getX(), (int) event.getY());

        switch (event.getAction()) {
            // DOWN must be consumed for the view to receive the later MOVE and UP events of the
            // gesture.
            case MotionEvent.ACTION_DOWN:
                return true;

            case MotionEvent.ACTION_MOVE:
                return true;

            case MotionEvent.ACTION_CANCEL:
                invalidate();
                return true;

            case MotionEvent.ACTION_UP: {
                // Selection happens only on release, at the first cell containing the lift point;
                // a release in the side padding selects nothing. Rect.contains excludes the right
                // edge, so a shared border belongs to the right-hand cell.
                for (int i = 0; i < count; ++i) {
                    Rect bounds = calcButtonPosition(i);
                    if (bounds.contains(pos.x, pos.y)) {
                        setSelectedPage(i);
                        break;
                    }
                }
            }
            return true;

        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        for (int i = 0; i < count; ++i) {
            drawButton(canvas, i, i == selectedIndex, finishedButtons.get(i));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator in step when the page changes by swiping or from code rather than by
        // a tap here.
        selectedIndex = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
        if ( oldAdapter != null && dataSetObserver != null ) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        // Listeners are removed before being added again, so this view stays registered once on
        // the pager passed in.
        if ( this.viewPager != null ) {
            this.viewPager.removeOnPageChangeListener(this);
            this.viewPager.removeOnAdapterChangeListener(this);
        }
        // Resets selection and completed marks; the existing observer instance is reused for the
        // new adapter.
        createDataSetObserver();
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
        this.viewPager.addOnAdapterChangeListener(this);
        if ( newAdapter != null ) {
            newAdapter.registerDataSetObserver(dataSetObserver);
        }
        updateButtons();
    }
}
