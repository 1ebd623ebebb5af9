package com.gartavex.gartavex.view.drawable;

import android.graphics.Paint;

public class CardBackgroundDrawable extends ColorBackgroundDrawable {
    private Paint paint;

    public CardBackgroundDrawable() {
        // Fills with the current theme's color at index 12.
        super(12);
    }
}
