/*
 * Reports every scroll position change of a ScrollView to one optional listener, passing the new x
 * and y and dropping the old ones. Setting a listener replaces the previous one, and null turns
 * reporting off.
 */
package com.gartavex.gartavex.view.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class Scroller extends ScrollView {

    public interface OnScrollUpdate {
        public void scrollUpdate(int x, int y);
    }

    private OnScrollUpdate onScrollUpdate;

    public Scroller(final Context context) {
        super(context);
    }

    public Scroller(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public Scroller(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Scroller(
            final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // ScrollView's own handling runs before the listener is told.
        super.onScrollChanged(x, y, oldx, oldy);

        // Without a listener, scroll changes are not reported.
        if (onScrollUpdate != null) {
            onScrollUpdate.scrollUpdate(x, y);
        }
    }

    public OnScrollUpdate getOnScrollUpdate() {
        return onScrollUpdate;
    }

    public void setOnScrollUpdate(OnScrollUpdate onScrollUpdate) {
        this.onScrollUpdate = onScrollUpdate;
    }
}
