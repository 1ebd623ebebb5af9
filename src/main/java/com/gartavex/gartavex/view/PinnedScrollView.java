package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PinnedScrollView extends ScrollView {

    public PinnedScrollView(Context context) {
        super(context);
    }

    public PinnedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PinnedScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Passes every scroll change to a sole PinnedScrollViewContainer child, so pinned children can
     * be repositioned without a full layout pass.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        /* If there is not exactly one child, ignore */
        if(getChildCount() != 1) return;

        /* Obtain the reference to the child view */
        View child = getChildAt(0);

        /* Only a PinnedScrollViewContainer child is updated */
        boolean isLayoutScroll = ( child instanceof PinnedScrollViewContainer );
        if(!isLayoutScroll) return;

        /* For the container child, perform a vertical offset update */
        PinnedScrollViewContainer container = (PinnedScrollViewContainer) child;
        container.updateScrollWithOffset(t);

    }

}
