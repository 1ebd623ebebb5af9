/*
 * Draws a numbered pin through the shared PinFactory over the whole view, labelled with the
 * decimal text of an index in a given colour. The defaults, 42 and opaque dark red, show until
 * setIndex stores new values and invalidates.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gartavex.gartavex.utils.PinFactory;

public class NumberPinView extends View {

    private int     color;
    private int     index;

    public NumberPinView(Context context) {
        super(context);
        commonInit();
    }

    public NumberPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public NumberPinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public NumberPinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {

        index = 42;
        color = 0xff880000;

    }

    public void setIndex(int index, int color) {


        this.index = index;
        this.color = color;

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Negative indices keep their sign, so -3 is drawn as "-3".
        String numText = Integer.toString(index);

        // Bounds are rebuilt from the current size on each draw, so the pin follows resizes.
        RectF bounds = new RectF(0.0f, 0.0f, getWidth(), getHeight());
        PinFactory.shared.drawPin(canvas, getContext(), bounds, numText, color);

    }

}
