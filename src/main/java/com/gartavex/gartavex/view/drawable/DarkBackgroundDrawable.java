/*
 * A textured background with the light variant's colors swapped: a darkPrimaryColor fill with a
 * pattern in the background color, both taken once from the current theme.
 */
package com.gartavex.gartavex.view.drawable;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class DarkBackgroundDrawable extends LightBackgroundDrawable {
    public DarkBackgroundDrawable() {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        backgroundColor = theme.color.darkPrimaryColor;
        textureColor = theme.color.background;
    }
}
