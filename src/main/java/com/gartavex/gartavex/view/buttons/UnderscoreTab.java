/*
 * Label, centred in its box, that can draw a bar along its bottom edge. setUnderscore toggles the
 * bar and requests a redraw. onDraw lets LabelView draw the text first and then paints the bar
 * with the label's own paint.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

import com.gartavex.gartavex.view.text.LabelView;

/**
 * TabView
 */
public class UnderscoreTab extends LabelView {
    /*********************************************************
     * Public Interface
     ********************************************************/

    public UnderscoreTab(Context context) {
        super(context);
        internalInit();
    }

    public UnderscoreTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public UnderscoreTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public UnderscoreTab(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    /** When set, we draw the underscore **/
    public void setUnderscore(boolean val) {
        // Invalidates so the bar appears or disappears right away.
        underscore = val;
        invalidate();
    }

    public boolean getUnderscore() {
        return underscore;
    }

    /*********************************************************
     * Private Helpers
     ********************************************************/

    private void internalInit() {
        // Centres the label text within the tab.
        setGravity(Gravity.CENTER);
    }

    /*********************************************************
     * Notifications
     ********************************************************/

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing the label first puts the bar on top of it.
        super.onDraw(canvas);

        if(underscore) {
            final int h = getHeight();
            final int w = getWidth();

            // Bar thickness is half the density, truncated, with a 1 px floor. Density 3 gives 1,
            // density 4 gives 2, and density 1 gives 0, raised to 1.
            int strokeThick = (int) (density / 2f);
            if (strokeThick < 1) strokeThick = 1;
            // Uses LabelView's paint, so the bar takes whatever colour and style that paint last
            // had.
            canvas.drawRect(0, h - strokeThick, w, h, paint);
        }
    }

    /*********************************************************
     * Private Data
     ********************************************************/

    private boolean underscore;
}
