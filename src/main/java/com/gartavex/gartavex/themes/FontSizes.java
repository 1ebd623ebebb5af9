/*
 * Holds a scale of text sizes where each step is the previous one times TYPEOFFSET (1.2), anchored
 * at BASEFONT (17) and multiplied by a density given at construction. All sizes are computed once
 * in the constructor and kept in final fields. getFontSize maps a THEME_SIZE_* id to one of them.
 * Equality and hashing cover the density and all eight sizes.
 */
package com.gartavex.gartavex.themes;

import com.gartavex.gartavex.MainApplication;

public class FontSizes {
    public final float scaleDensity; //for converting between dp and sp
    public final float normalText; //body text
    public final float smallText; //slightly smaller than default
    public final float smallerText;
    public final float smallestText;    //for 11dp

    /**
     * Unscaled base size; Theme.themify passes it directly to setTextSize.
     */
    public final static float BASEFONT = 17.0f;
    public final float largeText;
    public final float captionText;
    public final float headerText;
    public final float titleText;
    public final static int THEME_SIZE_XX_SMALL = 0;
    public final static int THEME_SIZE_X_SMALL = 1;
    public final static int THEME_SIZE_SMALL = 2;
    public final static int THEME_SIZE_NORMAL = 3;
    public final static int THEME_SIZE_LARGE = 4;
    public final static int THEME_SIZE_CAPTION = 5;
    public final static int THEME_SIZE_HEADER = 6;
    public final static int THEME_SIZE_TITLE = 7;
    /**
     * MINFONTSIZE sets smallestText directly rather than through the 1.2 scale.
     */
    public final static float MINFONTSIZE = 11.0f;
    public final static float MAXFONTSIZE = 40.0f;

    //used to determine the difference between different sizes
    public final static float TYPEOFFSET = 1.2f;


    /**
     * With scaledDensity 2, normalText is 34, largeText 40.8 and titleText about 70.5. A density
     * of 0 makes every size 0.
     */
    public FontSizes(float scaledDensity) {
        MainApplication.getContext();
        this.scaleDensity = scaledDensity;
        normalText = BASEFONT * this.scaleDensity;
        smallText = BASEFONT / TYPEOFFSET * scaleDensity; //17dp/1.2= 14.166667dp
        smallerText = BASEFONT / TYPEOFFSET / TYPEOFFSET * scaleDensity; //14.166667dp/1.2= 11.8055556dp
        // Not a further 1.2 step: 17/1.2^3 would be about 9.84, so the smallest size is pinned to
        // 11 instead, which still sits just below smallerText at about 11.81.
        smallestText = MINFONTSIZE * scaleDensity;


        largeText = BASEFONT * TYPEOFFSET * scaleDensity; //17dp*1.2= 20.4dp
        captionText = BASEFONT * TYPEOFFSET * TYPEOFFSET * scaleDensity; //20.4dp*1.2= 24.48
        headerText = BASEFONT * TYPEOFFSET * TYPEOFFSET * TYPEOFFSET * scaleDensity; //24.48dp*1.2= 29.376
        titleText = BASEFONT * TYPEOFFSET * TYPEOFFSET * TYPEOFFSET * TYPEOFFSET * scaleDensity; //29.376dp*1.2= 35.2512

    }

    public float getFontSize(int themeFontSize) {
        switch (themeFontSize) {
            case THEME_SIZE_TITLE:
                return titleText;
            case THEME_SIZE_CAPTION:
                return captionText;
            case THEME_SIZE_HEADER:
                return headerText;
            case THEME_SIZE_LARGE:
                return largeText;
            case THEME_SIZE_NORMAL:
                return normalText;
            case THEME_SIZE_SMALL:
                return smallText;
            case THEME_SIZE_X_SMALL:
                return smallerText;
            case THEME_SIZE_XX_SMALL:
                return smallestText;
        }
        // Ids outside 0 to 7 fall through the switch and get normalText.
        return normalText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FontSizes)) return false;

        FontSizes fontSizes = (FontSizes) o;

        // Float.compare, unlike ==, treats NaN as equal to itself and tells 0.0 apart from -0.0.
        if (Float.compare(fontSizes.scaleDensity, scaleDensity) != 0) return false;
        if (Float.compare(fontSizes.normalText, normalText) != 0) return false;
        if (Float.compare(fontSizes.smallText, smallText) != 0) return false;
        if (Float.compare(fontSizes.smallerText, smallerText) != 0) return false;
        if (Float.compare(fontSizes.smallestText, smallestText) != 0) return false;
        if (Float.compare(fontSizes.largeText, largeText) != 0) return false;
        if (Float.compare(fontSizes.captionText, captionText) != 0) return false;
        if (Float.compare(fontSizes.headerText, headerText) != 0) return false;
        return Float.compare(fontSizes.titleText, titleText) == 0;
    }

    @Override
    public int hashCode() {
        // In Java -0.0f == +0.0f, so both zeros hash to 0, and any other value hashes by its bit
        // pattern. The fields are folded in a fixed order with the multiplier 31.
        int result = (scaleDensity != +0.0f ? Float.floatToIntBits(scaleDensity) : 0);
        result = 31 * result + (normalText != +0.0f ? Float.floatToIntBits(normalText) : 0);
        result = 31 * result + (smallText != +0.0f ? Float.floatToIntBits(smallText) : 0);
        result = 31 * result + (smallerText != +0.0f ? Float.floatToIntBits(smallerText) : 0);
        result = 31 * result + (smallestText != +0.0f ? Float.floatToIntBits(smallestText) : 0);
        result = 31 * result + (largeText != +0.0f ? Float.floatToIntBits(largeText) : 0);
        result = 31 * result + (captionText != +0.0f ? Float.floatToIntBits(captionText) : 0);
        result = 31 * result + (headerText != +0.0f ? Float.floatToIntBits(headerText) : 0);
        result = 31 * result + (titleText != +0.0f ? Float.floatToIntBits(titleText) : 0);
        return result;
    }
}
