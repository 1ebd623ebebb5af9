/*
 * Lays out child views as vertically stacked sections, each with an optional header strip and rows
 * of full, half or quarter blocks, and keeps attached only the blocks that intersect the visible
 * area. computeLayout asks the DataSource for the structure and stores a Rect per header and per
 * (section, row) Key, plus the total height. refreshViews then compares those rects with
 * getLocalVisibleRect, inflating and initializing views on demand and hiding ones that leave the
 * visible area. Hidden item views go into a bounded backlog that detaches and releases the oldest
 * ones. Changes to width, data source or halfSize go through refreshContents, which recomputes the
 * rects before placing views.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class ComplexLayoutView extends ViewGroup implements LayoutScrollView.ComplexLayoutChild {
    private int margin;
    private int headerHeight;
    private int totalHeight;
    private DataSource dataSource;
    private HashMap<Integer, Rect> cachedHeaders;
    /**
     * Rect of each item block keyed by section and row, rebuilt by every computeLayout call;
     * cachedHeaders holds the same for headers keyed by section index.
     */
    private HashMap<Key, Rect> cachedPosition;
    /**
     * Attached item views keyed by the DataSource's viewID rather than by position, so a row whose
     * id stays the same keeps its view across recomputes.
     */
    private HashMap<Object, View> cachedViews;
    private HashMap<Integer, View> cachedTitles;
    private LayoutInflater inflater;
    private float displayDensity, scaleDensity;
    private Rect tempRect;
    /**
     * Set by computeLayout so the next refreshViews gives every visible view fresh LayoutParams
     * even if it already existed; cleared at the end of refreshViews.
     */
    private boolean relayout;

    private Cache<Object> backlog;
    /**
     * The backlog evicts as soon as its list reaches this size, so at most 19 hidden views are
     * held at once.
     */
    private static final int MAXBACKLOG = 20;

    public ComplexLayoutView(Context context) {
        super(context);
        tempRect = new Rect();
        internalInit();
    }

    public ComplexLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tempRect = new Rect();
        internalInit();
        extractAttributeSet(context, attrs);
    }

    public ComplexLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tempRect = new Rect();
        internalInit();
        extractAttributeSet(context, attrs);
    }

    public ComplexLayoutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        tempRect = new Rect();
        internalInit();
        extractAttributeSet(context, attrs);
    }

    private void internalInit() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT converts dp to pixels. For example, 480dpi gives 3, and the 40dp header
        // becomes 120px.
        displayDensity = metrics.densityDpi/ (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        margin = (int)(0*displayDensity);
        headerHeight = (int)(40*displayDensity);
        cachedViews = new HashMap<>();
        cachedTitles = new HashMap<>();

        // Runs with no data source yet, so it only creates the empty rect maps that refreshViews,
        // reached from onSizeChanged, needs to iterate.
        computeLayout();

        // Eviction detaches the view, forgets its id and hands it to the data source's releaseView
        // hook.
        backlog = new Cache<Object>(MAXBACKLOG) {
            @Override
            void delete(Object id) {
                View view = cachedViews.get(id);
                removeView(view);
                cachedViews.remove(id);
                dataSource.releaseView(view);
            }
        };

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Height reported by onMeasure until computeLayout runs with a data source.
        totalHeight = 200;

        // Column widths and block heights derive from getWidth, so any change in size recomputes
        // the whole layout; a pure move keeps the same size and is ignored.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                refreshContents();
        });
    }

    private boolean halfSize = false;
    public boolean isHalfSize() {
        return halfSize;
    }

    public void setHalfSize(boolean halfSize) {
        this.halfSize = halfSize;
        refreshContents();
    }

    private void extractAttributeSet(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ComplexLayoutView);

        // Styleable index 1 is the margin and index 0 the header height, both read as dp and
        // converted to pixels; the header defaults to 40 dp as in internalInit.
        margin = (int)(array.getInt(1, 0) * displayDensity);
        headerHeight = (int)(array.getInt(0, 40) * displayDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured to exactly the size in their LayoutParams; this view's width is
        // the spec size, or the parent's width when the spec gives 0, and its height is always
        // totalHeight.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams)child.getLayoutParams();
                measureChild(child, MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
        }

        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w == 0 ? ((ViewGroup)getParent()).getWidth() : w, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed at the absolute coordinates stored in their LayoutParams, already
        // relative to this view, so l, t, r and b are not used.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams)child.getLayoutParams();
                child.layout(lp.left, lp.top, lp.right, lp.bottom);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only re-checks visibility against the existing rects; recomputing them is left to the
        // layout-change listener.
        refreshViews();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        refreshContents();
    }

    @Override
    public void refreshVisibility() {
        // Only re-checks which precomputed rects are visible, without recomputing them.
        refreshViews();
    }

    public void refreshContents() {
        // Headers are removed outright, while item views are hidden and parked in the backlog;
        // refreshViews takes back those still visible and the final clear deletes and releases the
        // rest.
        computeLayout();
        for (Map.Entry<Integer, View> kv : cachedTitles.entrySet()) {
            removeView(kv.getValue());
        }
        cachedTitles.clear();
        // Iterates over a copy because backlog.add can evict, and eviction removes entries from
        // cachedViews; with more than 19 cached views the oldest added are deleted here, before
        // refreshViews runs.
        for (Object id : new ArrayList<>(cachedViews.keySet())) {
            View view = cachedViews.get(id);
            if (view == null) continue;
            view.setVisibility(View.GONE);
            backlog.add(id);
        }
        refreshViews();
        backlog.clear();
    }

    public enum ViewLayout {
        VIEWLAYOUT_FULL,
        VIEWLAYOUT_HALF,
        VIEWLAYOUT_QUARTER
    }

    private void computeLayout() {
        cachedPosition = new HashMap<>();
        cachedHeaders = new HashMap<>();

        // With no data source the maps stay empty and totalHeight keeps its previous value.
        if (dataSource == null) return;

        // Block heights reuse these widths: for width 1080 and margin 0, rightEdge is 1080, the
        // center 540, bigWidth 1080 and smallWidth 540.
        int rightEdge = getWidth()-margin;
        int halfspaceCenter = rightEdge/2;

        int columnStart1 = margin;  // Left
        int columnStart2 = halfspaceCenter + margin; // right
        int columnEnd1 = rightEdge - margin;
        int columnEnd2 = halfspaceCenter - margin;
        int bigWidth = columnEnd1;
        int smallWidth = columnEnd2;

        // Only block heights are halved; the rects keep their full horizontal extent.
        if (halfSize) {
            bigWidth = bigWidth/2;
            smallWidth = smallWidth/2;
        }

        int top = margin;
        int sectionCount = dataSource.numberSections();
        for (int s = 0 ; s < sectionCount ; s++) {
            int rowCount = dataSource.numberRows(s);
            String header = dataSource.sectionHeader(s);
            // True while a quarter block sits in the left column waiting for a partner; top is not
            // advanced until the pair closes.
            boolean singlePort = false;

            if (header != null) {
                Rect rect = new Rect(columnStart1, top, rightEdge, top+headerHeight);
                cachedHeaders.put(s, rect);
                top += headerHeight + margin;
            }

            for (int r = 0 ; r < rowCount ; r++) {
                ViewLayout layout = dataSource.layoutSize(s, r);

                // Two consecutive quarters share a row. With width 1080 and margin 0, rows Q, Q,
                // Q, FULL give a left rect at top 0, a right rect at top 0, a left rect at top
                // 540, then the full block from 1080 to 2160.
                if (layout == ViewLayout.VIEWLAYOUT_QUARTER) {
                    Rect rect;

                    if (!singlePort) {
                        rect = new Rect(columnStart1, top, halfspaceCenter, top + smallWidth);
                        cachedPosition.put(new Key(s,r), rect);
                        singlePort = true;
                    } else {
                        rect = new Rect(columnStart2, top, rightEdge, top + smallWidth);
                        cachedPosition.put(new Key(s,r), rect);
                        top += margin + smallWidth;
                        singlePort = false;
                    }
                } else {
                    // A non-quarter block after an unpaired quarter first closes that row, leaving
                    // its right half empty.
                    if (singlePort) {
                        top += smallWidth + margin;
                        singlePort = false;
                    }

                    // Single full-width block
                    if (layout == ViewLayout.VIEWLAYOUT_HALF) {
                        Rect rect = new Rect(columnStart1, top, rightEdge, top + smallWidth);
                        cachedPosition.put(new Key(s, r), rect);
                        top += smallWidth + margin;

                    } else {
                        Rect rect = new Rect(columnStart1, top, rightEdge, top + bigWidth);
                        cachedPosition.put(new Key(s,r), rect);
                        top += bigWidth + margin;
                    }
                }
            }

            // An unpaired quarter at the end of a section still takes its row height, so the next
            // section starts below it.
            if (singlePort) {
                top += smallWidth + margin;
            }
        }

        // Adds 15 dp of bottom padding; in the example above at density 3, 2160 + 45 gives 2205.
        totalHeight = (int) (top + 15*displayDensity);
        relayout = true;

        // A new layout pass is requested only when a real height already exists and differs;
        // posting defers it out of the current call, which can come from the layout-change
        // listener.
        int h = getHeight();
        if (h != totalHeight && h != 0) {
            post(() -> requestLayout());

        }
    }

    /**
     * Absolute child rectangle in this view's coordinates; the width and height passed to super
     * are its size, which onMeasure uses as exact specs.
     */
    private static class LayoutParams extends ViewGroup.LayoutParams {
        /** The left position of the child in pixels. */
        private int left;

        /** The top position of the child in pixels. */
        private int top;

        /** The right position of the child in pixels. */
        private int right;

        /** The bottom position of the child in pixels. */
        private int bottom;

        /**
         * Positions stay 0 for params built from XML attributes.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int left, int top, int right, int bottom) {
            super(right-left, bottom-top);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Equal when section and row both match; the hash 31*section+row can collide, as (1, 0) and
     * (0, 31) both give 31, which equals then separates.
     */
    private static class Key {
        private int section, row;

        public Key(int section, int row) {
            this.section = section;
            this.row = row;
        }

        public int getSection() {
            return section;
        }

        public int getRow() {
            return row;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            if (getSection() != key.getSection()) return false;
            return getRow() == key.getRow();

        }

        @Override
        public int hashCode() {
            return getSection() * 31 + getRow();
        }
    }

    /**
     * Supplies counts, each row's block size, the layout resource to inflate, an id that decides
     * view reuse, and initialization of each newly inflated view.
     */
    public static abstract class DataSource {
        public int numberSections() {
            return 1;
        }

        public abstract int numberRows(int section);
        public abstract ViewLayout layoutSize(int section, int row);
        public abstract int layoutResource(int section, int row);
        public abstract Object viewID(int section, int row);
        public abstract void initialize(View view, int section, int row);

        /**
         * A null header means the section gets no header rect and no header spacing.
         */
        public String sectionHeader(int section) {
            return null;
        }

        /**
         * Called with each view evicted from the backlog, after it has been detached.
         */
        public void releaseView(View view) {
        }
    }

    private View createHeader(String text) {
        // Inflated without a parent; its placement comes from the LayoutParams set in
        // refreshViews.
        View view = inflater.inflate(R.layout.card_category, null);
        ((LabelView)view.findViewById(R.id.textView)).setText(text);
        return view;
    }

    private View createView(Key key) {
        int layout = dataSource.layoutResource(key.getSection(), key.getRow());
        View view = inflater.inflate(layout, null);
        // Runs once per inflated view; a view reused from the backlog is shown again without it.
        dataSource.initialize(view, key.getSection(), key.getRow());
        return view;
    }

    private void refreshViews() {
        // Visible part of this view in its own coordinates, the same space as the cached rects.
        getLocalVisibleRect(tempRect);

        for (Map.Entry<Integer, Rect> kv : cachedHeaders.entrySet()) {
            View view = cachedTitles.get(kv.getKey());
            // Starts as relayout so existing views pick up new rects after a recompute.
            boolean needLayoutUpdate = relayout;
            if (Rect.intersects(tempRect, kv.getValue())) {
                if (view == null) {
                    view = createHeader(dataSource.sectionHeader(kv.getKey()));
                    needLayoutUpdate = true;
                    cachedTitles.put(kv.getKey(), view);
                    addView(view);
                }

                if (needLayoutUpdate) {
                    Rect rect = kv.getValue();
                    view.setLayoutParams(new LayoutParams(rect.left, rect.top, rect.right, rect.bottom));
                }
            } else {
                // Headers are detached outright rather than backlogged, and are inflated again
                // when they come back into view.
                if (view != null) {
                    removeView(view);
                    cachedTitles.remove(kv.getKey());
                }
            }
        }

        for (Map.Entry<Key, Rect> kv : cachedPosition.entrySet()) {
            // The id, not the Key, finds an existing view.
            Object id = dataSource.viewID(kv.getKey().getSection(), kv.getKey().getRow());
            View view = cachedViews.get(id);
            boolean needLayoutUpdate = relayout;
            if (Rect.intersects(tempRect, kv.getValue())) {
                if (view == null) {
                    view = createView(kv.getKey());
                    needLayoutUpdate = true;
                    cachedViews.put(id, view);
                    addView(view);
                } else {
                    // Taken out of the backlog so a later eviction or clear cannot delete a view
                    // that is showing again.
                    backlog.remove(id);
                    view.setVisibility(View.VISIBLE);
                }

                if (needLayoutUpdate) {
                    Rect rect = kv.getValue();
                    view.setLayoutParams(new LayoutParams(rect.left, rect.top, rect.right, rect.bottom));
                }
            } else {
                if (view != null) {
                    // Hidden rather than removed, so it can be shown again without inflating until
                    // the backlog evicts it.
                    view.setVisibility(View.GONE);
                    backlog.add(id);
                }
            }
        }

        relayout = false;
    }

    @Override
    public long getDrawingTime() {
        return super.getDrawingTime();
    }

    /**
     * Bounded ordered set: the set rejects duplicates and the list keeps newest first, so eviction
     * takes the oldest id.
     */
    private static abstract class Cache<T> {
        private HashSet<T> set = new HashSet<>();
        private LinkedList<T> list = new LinkedList<>();
        private int maxSize;

        Cache(int maxBacklog) {
            maxSize = maxBacklog;
        }

        void add(T key) {
            if (!set.contains(key)) {
                set.add(key);
                list.addFirst(key);
            }

            // Checked after each add, duplicates included; adding the 20th distinct id deletes the
            // first and leaves 19.
            if (list.size() >= maxSize) {
                T expired = list.removeLast();
                set.remove(expired);
                delete(expired);
            }
        }

        /**
         * Dropping an id here does not call delete, so its view stays attached.
         */
        void remove(T key) {
            set.remove(key);
            list.remove(key);
        }

        void clear() {
            // Deletes every remaining id through the subclass, then empties both collections.
            for (T id : list)
                delete(id);

            list.clear();
            set.clear();
        }

        abstract void delete(T key);
    }
}
