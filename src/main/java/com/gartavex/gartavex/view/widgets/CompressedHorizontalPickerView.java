/*
 * Shows a horizontally scrolling row of selectable labels, one per item a Delegate supplies.
 * reloadData asks the delegate for the count and texts, inflates one card per item into an inner
 * Container and marks the selected one. A tap reports the index to the delegate, then selects the
 * item and scrolls it to the center. Container splits the picker's width, minus margins, evenly
 * among the items with a 100 dp minimum, so a few items fill the width and many items scroll.
 * reloadData must run after setDelegate, because it alone creates the list that setSelectedItem
 * indexes.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.SelectableLabelView;

import java.util.ArrayList;

public class CompressedHorizontalPickerView extends HorizontalScrollView {
    /**
     * Supplies item count and labels, and receives the tapped index.
     */
    public interface Delegate {
        String compressedHorizontalPickerViewText(CompressedHorizontalPickerView view, int index);
        void compressedHorizontalPickerViewSelectedItem(CompressedHorizontalPickerView view, int selectedItem);
        int compressedHorizontalPickerViewItemCount(CompressedHorizontalPickerView view);
    }

    private Delegate delegate;
    private ArrayList<Contained> contained;
    /**
     * Starts at 0; reloadData resets it to 0 when it falls outside the new count.
     */
    private int selectedItem;
    private Container container;

    public CompressedHorizontalPickerView(Context context) {
        super(context);
        internalInit();
    }

    public CompressedHorizontalPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public CompressedHorizontalPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public CompressedHorizontalPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    private void internalInit() {
        // Fill-viewport stretches the container to at least the visible width.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        container = new Container(getContext());
        addView(container);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (container != null) {
            // Passes every size change down, so child widths follow the picker's width.
            container.setChildDimensions(w, h);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    //State getters / setters

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        // Selection states swap only on a real change, but the scroll below always runs, so
        // reselecting an item still centers it.
        if (this.selectedItem != selectedItem) {
            contained.get(selectedItem).setSelectState(true);
            contained.get(this.selectedItem).setSelectState(false);
            this.selectedItem = selectedItem;
        }
        int screenWidth = getWidth();
        // Scroll target puts the item's center at the view's center: with 40 px margins, 200 px
        // children, item 3 and width 600, itemLeft is 640, adjustment is -200 and scrollX is 440.
        // HorizontalScrollView clamps the target to its scroll range.
        int itemLeft = container.childWidth * selectedItem + container.margins;
        int adjustment = (container.childWidth / 2) - (screenWidth / 2);
        smoothScrollTo(itemLeft + adjustment, 0);
    }

    //Internal Locals

    private void pickItem(int index) {
        // The delegate is told before the state changes, so getSelectedItem inside the callback
        // still returns the old index.
        if (delegate != null) {
            delegate.compressedHorizontalPickerViewSelectedItem(this, index);
        }
        setSelectedItem(index);
    }

    //User / exposed functions

    public void reloadData() {
        contained = new ArrayList<>();

        // Returns with an empty list, so setSelectedItem has nothing to index until a later reload
        // succeeds.
        if (container == null) return;
        container.removeAllViews();

        if (delegate == null) return;
        int itemCount = delegate.compressedHorizontalPickerViewItemCount(this);
        // An earlier selection is kept while it is still in range.
        if (selectedItem >= itemCount) {
            selectedItem = 0;
        }

        for (int i = 0; i < itemCount; i += 1) {
            Contained pc = new Contained(i);
            contained.add(pc);
            container.addView(pc.getView());
            pc.setLabel(delegate.compressedHorizontalPickerViewText(this, i));
            pc.setSelectState(i == selectedItem);
        }

        // A container that is already sized computes the child width again for this count.
        container.setChildCount(contained.size());
    }

    //CompressedHorizontalPickerView.Contained

    private class Contained {
        private SelectableLabelView labelView;
        private View root;

        /**
         * position is captured per card, so each click listener reports its own index.
         */
        public Contained(final int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated against the picker but not attached, so the root gets the picker's
            // margin-capable layout params, which Container's measureChildWithMargins uses when
            // the card is added there.
            root = layoutInflater.inflate(R.layout.card_formsection, CompressedHorizontalPickerView.this, false);
            labelView = (SelectableLabelView)root.findViewById(R.id.label);
            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickItem(position);
                }
            });
        }

        public View getView() {
            return root;
        }

        public void setLabel(String text) {
            labelView.setText(text);
        }

        public void setSelectState(boolean state) {
            labelView.setSelected(state);
        }
    }

    //CompressedHorizontalPickerView.Container

    private static class Container extends ViewGroup {
        /**
         * Last width handed in from onSizeChanged; 0 means not sized yet.
         */
        private int parentWidth;
        private int desiredHeight;

        private int childWidth;
        private int margins;
        private float density;

        private int childCount;

        public Container(Context context) {
            super(context);
        }

        public Container(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public Container(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public Container(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public void setChildCount(int items) {
            childCount = items;
            // Before the first size arrives the count is only stored, and onSizeChanged computes
            // the widths with it later.
            if (parentWidth > 0) {
                int width = parentWidth;
                parentWidth = 0;
                setChildDimensions(width, desiredHeight);
            }
            requestLayout();
        }

        public void setChildDimensions(int width, int height) {
            // Skips the work when the size is unchanged; setChildCount forces it for a new count.
            if (width == parentWidth && height == desiredHeight) return;
            density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            parentWidth = width;
            desiredHeight = height;
            // 20 dp margins on each side and a 100 dp floor per child, in pixels.
            margins = (int)(20 * density);

            int minimumChild = (int)(100 * density);

            if (childCount <= 0) {
                childWidth = minimumChild;
            } else {
                // With width 1080 at density 3, margins are 60 and the floor is 300: 3 items give
                // 320 each, and 5 items give 192, raised to 300, so the content (1620) scrolls.
                childWidth = (width - margins * 2) / childCount;
                if (childWidth < minimumChild) {
                    childWidth = minimumChild;
                }
            }

            //ensure that we lay out again
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the incoming specs: each visible child is forced to childWidth by
            // desiredHeight, and the width adds both margins.
            int count = getChildCount();
            int desiredWidth = 2 * margins;

            int desiredChildWidth = childWidth;

            for (int i = 0; i < count; i += 1) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    int childWidthSpec = MeasureSpec.makeMeasureSpec(desiredChildWidth, MeasureSpec.EXACTLY);
                    int childHeightSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
                    measureChildWithMargins(child, childWidthSpec, 0, childHeightSpec, 0);
                    desiredWidth += child.getMeasuredWidth();
                }
            }

            int desiredHeight = this.desiredHeight;

            setMeasuredDimension(desiredWidth, desiredHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int count = getChildCount();
            // Places visible children left to right from the left margin at full height; GONE
            // children take no space.
            int currentX = margins;
            for (int i = 0; i < count; i += 1) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    int left = currentX;
                    int right = left + childWidth;
                    child.layout(left, 0, right, desiredHeight);
                    currentX += childWidth;
                }
            }
        }
    }
}
