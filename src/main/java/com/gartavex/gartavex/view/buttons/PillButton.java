/*
 * A text button whose clip and outline path is a rounded rectangle covering the whole view, giving
 * a pill shape.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

public class PillButton extends AbstractTextButton {

    public PillButton(Context context) {
        super(context);
    }

    public PillButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PillButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PillButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public Path getButtonPath() {
        Path p = new Path();
        // Uses the full shorter side as the corner radius, twice what a semicircular end needs.
        // The rectangle is not inset, unlike DisclosureButton's.
        int radius = Math.min(getWidth(), getHeight());
        p.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        return p;
    }

}
