package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.SelectableLabelView;

import java.util.ArrayList;

/**
 * Paged picker with one card per delegate item. Each card is 75% of the view width, and the
 * selected card is scrolled to the middle.
 */
public class FormHorizontalPickerView extends HorizontalScrollView {
    public interface Delegate {
        int formHorizontalPickerViewItemCount(FormHorizontalPickerView theView);
        String formHorizontalPickerViewText(FormHorizontalPickerView theView, int index);
        void formHorizontalPickerViewSelectedItem(FormHorizontalPickerView theView, int index);
    }

    /**
     * Holds one card; the click handler captures the item index, so the list must be rebuilt with
     * reloadData when items change.
     */
    private class Contained {
        private View root;
        private SelectableLabelView labelView;
        public Contained(final int itemIndex) {
            this.root = LayoutInflater.from(FormHorizontalPickerView.this.getContext()).inflate(R.layout.card_formsection, FormHorizontalPickerView.this, false);
            this.labelView = this.root.findViewById(R.id.label);
            this.root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickItem(itemIndex);
                }
            });
        }
        public View getView() {
            return this.root;
        }
        public void setLabel(String label) {
            this.labelView.setText(label);
        }
        public void setSelectState(boolean state) {
            this.labelView.setSelected(state);
        }
    }
    private ArrayList<Contained> contained;

    /**
     * Lays cards out side by side with no gaps, with a margin of half the leftover width at each
     * end, so the first and last cards can be centered.
     */
    private static class Container extends ViewGroup {
        // margins between child views
        private int margins;
        // width of child views
        private int childWidth = 0;
        // height of the view
        private int desiredHeight = 0;
        // parent width so we can check for changes
        private int parentWidth = 0;

        public Container(Context context) {
            super(context);
        }

        public Container(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public Container(Context context, AttributeSet attributeSet, int defStyleAttr) {
            super(context, attributeSet, defStyleAttr);
        }

        public Container(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
            super(context, attributeSet, defStyleAttr, defStyleRes);
        }

        public void setChildDimensions(int width, int height) {
            // Skips work when the size has not changed, which avoids an endless post and layout
            // cycle.
            if (width == this.parentWidth && height == this.desiredHeight) {
                // No need to update
                return;
            }
            // set the values for later recall
            this.parentWidth = width;
            this.desiredHeight = height;

            // determine width of child views; render them 75% wide
            this.childWidth = width * 3 / 4;
            // calculate offset that centers them
            this.margins = (width - this.childWidth) / 2;
            // force a layout with the new dimensions
            getHandler().post(new Runnable() {
                public void run() {
                    requestLayout();
                }
            });
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // use max dims + collapsed margins
            int totalMeasuredWidth = margins * 2;

            // measure every child here
            int count = getChildCount();
            for (int idx = 0; idx < count; ++idx) {
                View child = getChildAt(idx);
                if (child.getVisibility() == View.GONE) {
                    // no way am I measuring yer heights, the view is gone
                    continue;
                }
                // copy my width
                int childWidthMeasure = MeasureSpec.makeMeasureSpec(this.childWidth, MeasureSpec.EXACTLY);
                int childHeightMeasure = MeasureSpec.makeMeasureSpec(this.desiredHeight, MeasureSpec.EXACTLY);
                // do the actual measurement of the child and its margins, honoring our decisions to insist without padding
                measureChildWithMargins(
                        child,
                        childWidthMeasure,
                        0,
                        childHeightMeasure,
                        0
                );
                // update our calculations based on the child's measurements
                totalMeasuredWidth += child.getMeasuredWidth();
            }
            // measure ourselves the way we want
            setMeasuredDimension(totalMeasuredWidth, this.desiredHeight);
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = this.getChildCount();
            int offset = this.margins;
            for (int idx = 0; idx < count; ++idx) {
                View child = getChildAt(idx);
                if (child.getVisibility() == GONE) {
                    // skip
                    continue;
                }
                child.layout(
                        offset, // left
                        0, // top
                        offset + childWidth, // right
                        desiredHeight // bottom
                );
                // Cards touch one another; only the two end margins leave space.
                offset += childWidth;
            }
        }
    }

    private Container container;
    private int selectedItem;
    private Delegate delegate;

    public FormHorizontalPickerView(Context context) {
        super(context);
        internalInit();
    }

    public FormHorizontalPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.internalInit();
    }

    public FormHorizontalPickerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        internalInit();
    }

    public FormHorizontalPickerView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        internalInit();
    }

    private void internalInit() {
        // Fill viewport lets the container stretch to the view's height even when it has few
        // cards.
        this.setFillViewport(true);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        // add the custom container
        this.addView((this.container = new Container(this.getContext())));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // update child sizing so each child is 75% of the view width
        if (this.container != null) {
            // Cards are sized from the scroll view's size, which the container cannot see itself.
            this.container.setChildDimensions(w, h);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Needs reloadData to have run with a delegate; the index has to be within the card list or
     * get throws.
     */
    public void setSelectedItem(int selectedItem) {
        if (this.selectedItem != selectedItem) {
            // Select the new card first and clear the old one after, so a stale selectedItem from
            // before a reload still points at a card.
            this.contained.get(selectedItem).setSelectState(true);
            this.contained.get(this.selectedItem).setSelectState(false);
            this.selectedItem = selectedItem;
        }
        final int width = this.getWidth();
        int childWidth = width * 3 / 4;
        // Scroll to center card i: i*cw + cw/2 + margin - w/2. With w 400 and i 2, that is 600 +
        // 150 + 50 - 200 = 600.
        int offset = selectedItem * childWidth + (childWidth / 2 - width / 2);
        int margins = (width - childWidth) / 2;
        this.smoothScrollTo(offset + margins, 0);
    }

    // change by selection
    private void pickItem(int itemIndex) {
        Delegate delegate = this.delegate;
        if (delegate != null) {
            // The delegate hears about the pick before the view moves, so it sees the old
            // getSelectedItem.
            delegate.formHorizontalPickerViewSelectedItem(this, itemIndex);
        }
        this.setSelectedItem(itemIndex);
    }

    // reload data and reflect changes to the child views
    public void reloadData() {
        // Replaced before the early returns, so after a failed reload setSelectedItem finds no
        // cards.
        this.contained = new ArrayList<>();
        if (this.container == null) {
            // use of uninitialized data, so return
            return;
        }

        // remove all of the child views
        this.container.removeAllViews();
        if (this.delegate == null) {
            // reload data without a delegate just means an empty view
            return;
        }

        // update the container child views
        int itemCount = this.delegate.formHorizontalPickerViewItemCount(this);
        // Clamps a selection left out of range by a shorter list; an empty list leaves 0.
        if (this.selectedItem >= itemCount) {
            this.selectedItem = 0;
        }
        for (int i = 0; i < itemCount; ++i) {
            Contained contained = new Contained(i);
            // add to view list, or child layout, same thing
            this.contained.add(contained);
            this.container.addView(contained.getView());
            // set the label
            contained.setLabel(this.delegate.formHorizontalPickerViewText(this, i));
            // deselect everything but the selected item
            contained.setSelectState(i == this.selectedItem);
        }
        // relayout the container
        this.container.requestLayout();
    }
}
