/*
 * Text button with a plain rectangular outline, supplied to AbstractTextButton through
 * getButtonPath, and with border drawing turned off.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

public class TestButton extends AbstractTextButton {
    public TestButton(Context context) {
        super(context);
    }

    public TestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TestButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /*********************************************************
     * Implement Button
     ********************************************************/

    /** Returns a standard rectangular button path */
    @Override
    public Path getButtonPath() {
        // Inset by half the stroke width; at density 2 and width 100 the rectangle spans 1 to 98.
        final float halfStroke = density / 2f;
        final float x = halfStroke;
        final float y = halfStroke;
        final float w = getWidth() - density;
        final float h = getHeight() - density;

        final Path drawPath = new Path();
        drawPath.addRect(x, y, w, h, Path.Direction.CW);

        return drawPath;
    }

    /**
     * The empty override suppresses the border stroke, so only the base class's other layers are
     * drawn.
     */
    @Override
    protected void drawBorder(Canvas canvas) {
        // Do nothing
    }
}
