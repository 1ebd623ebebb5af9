package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView that tells every ComplexLayoutChild inside it, however deep, to recompute which of
 * its items are visible whenever the scroll position changes.
 */
public class LayoutScrollView extends ScrollView {

    /**
     * A view that creates only the items in its visible part, so it must hear of every scroll.
     */
    public interface ComplexLayoutChild {
        void refreshVisibility();
    }

    public LayoutScrollView(Context context) {
        super(context);
    }

    public LayoutScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // After super, so the new scroll position is in place when children ask for it.
        refreshVisibility(this);
    }

    private static void refreshVisibility(ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            // The search stops at a ComplexLayoutChild; any nested inside it are not reached from
            // here.
            if (child instanceof ComplexLayoutChild) {
                ((ComplexLayoutChild) child).refreshVisibility();
            } else if (child instanceof ViewGroup) {
                // Every nested ViewGroup is walked on each scroll step, so cost grows with the
                // size of the tree.
                refreshVisibility((ViewGroup) child);
            }
        }
    }
}
