/*
 * Fills its bounds with the theme's hairline color by handing that color index to
 * ColorBackgroundDrawable.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.Paint;

import com.gartavex.gartavex.themes.Theme;

public class HairlineBackgroundDrawable extends ColorBackgroundDrawable {
    private Paint paint;

    public HairlineBackgroundDrawable() {
        super(Theme.THEME_COLOR_HAIRLINE);
    }
}
