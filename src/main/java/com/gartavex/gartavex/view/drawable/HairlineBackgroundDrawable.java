package com.gartavex.gartavex.view.drawable;

import android.graphics.Paint;

public class HairlineBackgroundDrawable extends ColorBackgroundDrawable {
    private Paint paint;

    public HairlineBackgroundDrawable() {
        // Fills with the current theme's color at index 11.
        super(11);
    }
}
