/*
 * Text button whose shape is a rectangle with 8 dp rounded corners. getButtonPath supplies that
 * outline to AbstractTextButton, and the edit-mode preview strokes the same rounded rectangle.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Button that looks like a submit button
 */
@SuppressWarnings("unused")
public class SubmitButton extends AbstractTextButton {
    public SubmitButton(Context context) {
        super(context);
    }

    public SubmitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubmitButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SubmitButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /*********************************************************
     * Override Methods
     ********************************************************/

    @Override
    public Path getButtonPath() {
        final float halfStroke = density / 2f;
        final float x = halfStroke;
        final float y = halfStroke;
        final float w = getWidth() - density;
        final float h = getHeight() - density;
        // Corner radius is 8 dp, e.g. 16 px at density 2; the rectangle is inset by half the
        // stroke so the border stays inside the view.
        final float r = 8f * density;

        final Path drawPath = new Path();
        drawPath.addRoundRect(x, y, w, h, r, r, Path.Direction.CW);

        return drawPath;
    }

    @Override
    protected void drawEditModeRepresentation(Canvas canvas) {
        final float halfStroke = density / 2f;
        final float x = halfStroke;
        final float y = halfStroke;
        final float w = getWidth() - density;
        final float h = getHeight() - density;
        final float r = 8f * density;

        // Only style and stroke width are set, so the preview uses whatever colour the paint
        // already holds.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);

        canvas.drawRoundRect(x, y, w, h, r, r, paint);
    }
}
