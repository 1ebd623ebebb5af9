/*
 * Fills its bounds with the theme's dark background color by handing that color index to
 * ColorBackgroundDrawable.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.Paint;

import com.gartavex.gartavex.themes.Theme;

public class CardBackgroundDrawable extends ColorBackgroundDrawable {
    private Paint paint;

    public CardBackgroundDrawable() {
        super(Theme.THEME_COLOR_DARK_BACKGROUND);
    }
}
