/*
 * A vertical layout that stacks its visible children one below another, in an order given by each
 * child's stackOrder, and can pin chosen children to the top of the scrolled viewport. Measuring
 * sums the child heights. Layout and scroll updates both go through handleLayout, which works out
 * natural offsets, moves pinTop children down to the scroll offset, and then pulls pinTop+pushTop
 * children back up against the child after them. The scroll offset is read from a PinnedScrollView
 * parent during layout, and that parent passes it in through updateScrollWithOffset on each
 * scroll.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.gartavex.gartavex.R;

import java.util.TreeMap;

public class PinnedScrollViewContainer extends ViewGroup {

    /**
     * Per-child settings read from XML. A child without a stackOrder keeps Integer.MAX_VALUE, so
     * it sorts after every child that sets one; such children keep their index order among
     * themselves.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        /**
         * Copies only width and height; stackOrder, pinTop and pushTop take their defaults.
         */
        public LayoutParams(ViewGroup.LayoutParams src) {
            super(src);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            /* Styleable indices: 0 pinTop, 1 pushTop, 2 stackOrder */
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinnedScrollViewContainer);
            // Each read falls back to the current field value when the attribute is absent. Field
            // initializers run before this constructor body, so those defaults are already in
            // place.
            stackOrder = a.getInt(2, stackOrder);
            pinTop = a.getBoolean(0, pinTop);
            pushTop = a.getBoolean(1, pushTop);
            a.recycle();

        }

        public int stackOrder = Integer.MAX_VALUE;
        public boolean pinTop = false;
        public boolean pushTop = false;

    }

    public PinnedScrollViewContainer(Context context) {
        super(context);
        commonInit();
    }

    public PinnedScrollViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public PinnedScrollViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public PinnedScrollViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {

    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

    /**
     * Children added without params get full width and their content height.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) { return new LayoutParams(p); }

    /**
     * Rejecting other params types makes ViewGroup convert them through generateLayoutParams(p)
     * when children are added, which is what the LayoutParams casts further down depend on.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return (p instanceof LayoutParams); }

    /**
     * Width is the widest visible child and height is the sum of visible child heights, each
     * raised to the suggested minimum. Pinning only shifts children within this height and never
     * changes it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int count = getChildCount();
        int maxWidth = 0;
        int totalHeight = 0;
        int compoundState = 0;

        for (int iter = 0; iter < count; iter++)  {

            View child = getChildAt(iter);
            if (child.getVisibility() == GONE) continue;

            // Measure the child
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxWidth = maxWidth < child.getMeasuredWidth()
                    ? child.getMeasuredWidth() : maxWidth;

            // Keep track of the heights
            totalHeight += child.getMeasuredHeight();

            // Get the measure state
            compoundState = combineMeasuredStates(compoundState, child.getMeasuredState());

        }

        // Figure out the measured dimensions
        int measuredWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        int measuredHeight = Math.max(totalHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(
                resolveSizeAndState(measuredWidth, widthMeasureSpec, compoundState),
                resolveSizeAndState(measuredHeight, heightMeasureSpec, compoundState)
        );

    }

    /**
     * Returns the visible children sorted by stackOrder, with ties broken by child index. The key
     * includes the index, so children with the same order never collide in the TreeMap and none is
     * dropped.
     */
    private View [] sortChildren() {

        TreeMap<SortKey, View> children = new TreeMap<SortKey, View>();
        int count = getChildCount();

        for(int iter = 0; iter < count; iter++) {

            View view = getChildAt(iter);
            if(view.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            children.put(new SortKey(lp.stackOrder, iter), view);

        }

        return children.values().toArray(new View[children.size()]);

    }

    private int yScrollOffset() {
        ViewParent parentView = getParent();
        // Without a PinnedScrollView parent the offset is 0: the first pinned child's natural top
        // is already >= 0, so nothing gets pinned.
        if(!(parentView instanceof PinnedScrollView)) return 0;
        /* Return the amount scrolled */
        PinnedScrollView scrollView = (PinnedScrollView)parentView;
        return scrollView.getScrollY();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        /* Obtain the scroll offset from the parent */
        int yOffset = yScrollOffset();
        handleLayout(yOffset, true);

    }

    /**
     * The PinnedScrollView parent calls this on each scroll change with its new scrollY. Children
     * are moved only with setY and layout() is skipped, so scrolling does not force a layout pass.
     */
    protected void updateScrollWithOffset(int yOffset) {

        /* Update all the items with the new scroll offset */
        handleLayout(yOffset, false);

        /* Update the visibility clipping the frame */
        int count = getChildCount();

        for(int iter = 0; iter < count; iter++) {

            View child = getChildAt(iter);
            // Children that implement LayoutScrollView.ComplexLayoutChild are asked to recompute
            // their visibility after the move.
            if(!(child instanceof LayoutScrollView.ComplexLayoutChild)) continue;
            LayoutScrollView.ComplexLayoutChild complexChild = (LayoutScrollView.ComplexLayoutChild) child;
            complexChild.refreshVisibility();

        }

    }

    private void handleLayout(int yOffset, boolean doLayout) {

        /* Sort the children into layout order */
        View [] children = sortChildren();

        /* Construct the array of offsets */
        int [] offsets = new int[children.length];

        /* Generate the layout for each "child" */
        int count = children.length;

        /* Set the initial offsets with the progressive layout */
        int yPos = 0;

        /* Stack the children one below the other */
        for(int iter = 0; iter < count; iter++) {

            // Natural offsets: each child starts where the one before it ends; afterwards yPos is
            // the total content height.
            View child = children[iter];
            offsets[iter] = yPos;
            yPos += child.getMeasuredHeight();

        }

        /* Enumerate each of the children and check for locking */
        for(int iter = 0; iter < count; iter++) {

            View child = children[iter];
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // A pinned child above the pin line snaps to it. A plain pinned child then lowers the
            // line by its own height so the next one stacks under it, but a pushTop child leaves
            // the line where it is. With scroll 100 and pinned children at 0 (height 40) and at
            // 60, the first moves to 100, the line becomes 140, and the second moves to 140.
            if(lp.pinTop) {

                // Natural offsets only increase, so once a pinned child is already at or below the
                // line, every later one is too, and the loop stops.
                if(offsets[iter] >= yOffset) break;
                offsets[iter] = yOffset;

                if(lp.pushTop) continue;
                yOffset += child.getMeasuredHeight();

            }

        }

        /* Enumerate the offsets from the bottom, looking for pushes */
        int bottomLevel = yPos;

        // Walking up from the bottom, a pinTop+pushTop child is raised until its bottom does not
        // pass the bottom of the child after it, or the content end for the last child. A child
        // pinned at 300 with height 50 above a child at 250 with height 80 has budge 350 against
        // limit 330, so it moves to 280.
        for(int iter = count - 1; iter >= 0; iter--) {

            View child = children[iter];
            int measHeight = child.getMeasuredHeight();
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if(lp.pinTop && lp.pushTop) {
                int budge = offsets[iter] + measHeight;
                if(budge > bottomLevel) offsets[iter] -= (budge - bottomLevel);
            }

            // This child's bottom, after any push, becomes the limit for the child above it.
            bottomLevel = offsets[iter] + measHeight;

        }

        /* Enumerate the children and offset */
        yPos = 0;
        // layout() puts each child at its natural top, and setY sets translationY relative to that
        // top. This keeps the visual offset right both after a full layout and on scroll-only
        // passes that skip layout().
        for(int iter = 0; iter < count; iter++) {

            View child = children[iter];
            int measWidth = child.getMeasuredWidth();
            int measHeight = child.getMeasuredHeight();

            if (doLayout) child.layout(
                    0,
                    yPos,
                    measWidth,
                    yPos + measHeight
            );

            child.setY(offsets[iter]);
            yPos += measHeight;

        }

    }

    /**
     * TreeMap key that orders by stackOrder and then by child index; compareTo agrees with equals,
     * so distinct children never share a key.
     */
    private static class SortKey implements Comparable<SortKey> {

        public SortKey(int order, int index) {
            this.order = order;
            this.index = index;
        }

        @Override
        public boolean equals(Object key) {
            if(key == this) return true;
            if(!(key instanceof SortKey)) return false;
            SortKey keyTest = (SortKey) key;
            return order == keyTest.order && index == keyTest.index;
        }

        @Override
        public int hashCode() {
            return ( order * 31 ) + index;
        }

        public int getOrder() { return order; }

        public int getIndex() {
            return index;
        }

        @Override
        public int compareTo(SortKey key) {
            // Integer.compare avoids the overflow that subtraction could hit with the
            // Integer.MAX_VALUE default.
            if(order == key.order) return Integer.compare(index, key.index);
            return Integer.compare(order, key.order);
        }

        private int order;
        private int index;

    }

}
