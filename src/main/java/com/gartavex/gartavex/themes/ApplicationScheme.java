/*
 * Extends the nine base colors of GartavexColorScheme with colors derived from them: four button
 * color sets, background, navigation, badge and ring tints, plus a few fixed accent colors. Both
 * constructors let the superclass fill the base colors first, either from JSON for one mode or
 * from the built-in arrays. Only then do they call initializeSecondaryColors, which reads those
 * base fields. Most derived colors come from ColorUtils with a weight that differs between dark
 * and light mode. Equality and hashing look at the base colors only, so two schemes with the same
 * base colors but built for different modes compare equal.
 */
package com.gartavex.gartavex.themes;

import com.gartavex.gartavex.utils.ColorUtils;

import org.json.JSONObject;

public class ApplicationScheme extends GartavexColorScheme {
    /**
     * One color set per button kind. select and onNormal both hold the accent, while normal and
     * onSelect both hold the tinted fill, so a selected button swaps the pair used by a normal
     * one.
     */
    public static class ButtonColors {
        public int normal;
        public int onNormal;
        public int disabled;
        public int onDisabled;

        public int select;
        public int onSelect;

        public int normalText;
        public int selectText;
    }

    /**
     * Indexed by Theme.BUTTON_PRIMARY through Theme.BUTTON_DANGER (0 to 3). The length 4 must grow
     * with any new button id, or initializeSecondaryColors throws ArrayIndexOutOfBoundsException.
     */
    public ButtonColors[] buttonColors = new ButtonColors[4];

    /**
     * Transparent has no color
     * makes it easy to use transparent without worrying about if we are in dark or light mode
     */
    public int transparent;

    public int textOnPrimary;
    public int textOnSecondary;

    public int isLikedColor;
    public int isSelectedColor;
    public int isRecommendedColor;
    public int gartavexDotColor;
    public int selectBackground;
    public int glass;
    public int shadowColor;
    public int darkPrimaryColor;
    public int primaryBackgroundColor;
    public int primaryRingColor;
    public int secondaryBackgroundColor;
    public int secondaryRingColor;
    public int badgeColor;
    public int badgeTextColor;

    public int disabledPrimary;
    public int disabledBody;

    public int countBadgeColor;
    public int countBadgeTextColor;

    public int sliderBackground;

    public int backgroundSecondaryTransparent;

    public int navigationPrimaryDeslect;
    public int toolbarPrimaryDeselect;

    public int hairlineColor;

    public int backgroundSecondary;
    public int backgroundCard;
    public int backgroundNavigation;


    /**
     * The dark flag picks the DARK or LIGHT entry from each color object in root.
     */
    public ApplicationScheme(JSONObject root, boolean dark) {
        super(root, dark ? DARK : LIGHT);
        // Must come after super(...): the derived colors read background, primary, secondary,
        // success, danger and body, which are final fields set only by the superclass constructor.
        initializeSecondaryColors(dark);
    }

    //Uses the built-in fallback colors
    public ApplicationScheme(boolean dark) {
        super(constantColors(dark));
        initializeSecondaryColors(dark);
    }

    /**
     * GartavexColorScheme(int[]) reads these nine positions as primary, secondary, title,
     * subtitle, body, caption, success and danger, with background last, so the array length and
     * order must stay as they are.
     */
    private static int[] constantColors(boolean dark) {
        if (dark) {
            //Fallback colors used when no theme data is available
            final int DK_PRIMARY = 0xffffffff;
            final int DK_PRIMARY_DARK = 0xffadaeaf;
            final int DK_BODY = 0xffffffff;
            final int DK_1 = 0xff9b9b9b;
            final int DK_SECONDARY = 0xffffffff;
            final int DK_2 = 0xffe1e1e1;
            final int SUCCESS = 0xff23b899;
            final int DANGER = 0xffff7f7e;
            final int BACKGROUND = 0xff000000;
            return new int[]{DK_PRIMARY, DK_PRIMARY_DARK, DK_BODY, DK_1, DK_SECONDARY, DK_2,
                    SUCCESS, DANGER, BACKGROUND};

        } else { //Light is true
            final int LC_PRIMARY = 0xff000000;
            final int LC_PRIMARY_DARK = 0xff505152;
            final int LC_BODY = 0xff000000;
            final int LC_1 = 0xff9b9b9b;
            final int LC_SECONDARY = 0xff000000;
            final int LC_2 = 0xffe1e1e1;
            final int SUCCESS = 0xff23b899;
            final int DANGER = 0xffff7f7e;
            final int BACKGROUND = 0xffffffff;
            return new int[]{LC_PRIMARY, LC_PRIMARY_DARK, LC_BODY, LC_1, LC_SECONDARY, LC_2,
                    SUCCESS, DANGER, BACKGROUND};
        }
    }

    /**
     * Builds one button set from a single accent. The fill comes from ColorUtils.blend(background,
     * accent, w), with w 0.2 in dark mode and 0.1 in light. disabled is that fill desaturated by
     * 0.5, and onDisabled blends disabled with the half-desaturated accent at 0.3. normalText uses
     * a fixed 0.5 weight in both modes.
     */
    private static ButtonColors deriveButtonColors(int background, int accent, boolean dark) {
        ButtonColors colors = new ButtonColors();
        colors.select = accent;
        colors.onSelect = ColorUtils.blend(background, accent, dark ? 0.2f : 0.1f);
        colors.normal = colors.onSelect;
        colors.onNormal = colors.select;
        colors.disabled = ColorUtils.desaturateColor(colors.normal, 0.5f);
        // Local only; colors.onNormal itself keeps the full accent.
        int onNormal = ColorUtils.desaturateColor(colors.onNormal, 0.5f);
        colors.onDisabled = ColorUtils.blend(colors.disabled, onNormal, 0.3f);
        colors.selectText = colors.select;
        colors.normalText = ColorUtils.blend(background, accent, 0.5f);
        return colors;
    }

    /**
     * initializeSecondaryColors: Derives the button and secondary colors used throughout the app
     * from the base colors of this scheme.
     *
     * @param dark: true when in dark theme
     */

    private void initializeSecondaryColors(boolean dark) {
        transparent = 0x00000000;  //this is a special color that is always transparent
        // All four sets get the same background, so they differ only in their accent.
        buttonColors[Theme.BUTTON_PRIMARY] = deriveButtonColors(background, primary, dark);
        buttonColors[Theme.BUTTON_SECONDARY] = deriveButtonColors(background, secondary, dark);
        buttonColors[Theme.BUTTON_SUCCESS] = deriveButtonColors(background, success, dark);
        buttonColors[Theme.BUTTON_DANGER] = deriveButtonColors(background, danger, dark);

        // Text on a primary fill is the primary button's onSelect, the same value as its normal
        // fill.
        textOnPrimary = buttonColors[Theme.BUTTON_PRIMARY].onSelect;
        textOnSecondary = buttonColors[Theme.BUTTON_SECONDARY].onSelect;
        disabledBody = ColorUtils.blend(background, body, 0.5f);
        disabledPrimary = ColorUtils.blend(background, primary, 0.5f);

        backgroundSecondary = ColorUtils.blend(background, body, dark ? 0.1f : 0.05f);
        backgroundCard = ColorUtils.blend(background, body, dark ? 0.03f : 0.01f);

        selectBackground = ColorUtils.blend(background, primary,dark ? 0.2f : 0.1f);
        sliderBackground = ColorUtils.blend(background, body, dark ? 0.2f : 0.1f);
        backgroundSecondaryTransparent = ColorUtils.blend(background, body, dark ? 0.4f : 0.2f, 0.25f);

        // Navigation shares the card color, so changing the card weight also changes navigation.
        backgroundNavigation = backgroundCard;
        navigationPrimaryDeslect = ColorUtils.blend(background, primary, dark ? 0.5f : 0.4f);
        // In dark mode the toolbar weight of 0.9 sits well above the 0.5 used for navigation,
        // while light mode uses 0.4 for both.
        toolbarPrimaryDeselect = ColorUtils.blend(background, primary, dark ? 0.9f : 0.4f);


        shadowColor = ColorUtils.blend(background, body, 0.25f);
        hairlineColor = ColorUtils.blend(background, body, 0.50f);

        badgeColor = secondary;
        badgeTextColor = ColorUtils.blend(background, secondary, 0.2f);
        darkPrimaryColor = ColorUtils.blend(background, primary, 0.75f);
        primaryBackgroundColor = ColorUtils.blend(background, primary, dark ? 0.10f : 0.05f);
        primaryRingColor = ColorUtils.blend(background, primary, 0.20f);
        secondaryBackgroundColor = ColorUtils.blend(background, secondary, dark ? 0.10f : 0.05f);
        secondaryRingColor = ColorUtils.blend(background, secondary, 0.20f);


        // The AND keeps the RGB bits and limits alpha to 0x80 at most. An opaque 0xffffffff
        // background gives 0x80ffffff, while a background whose alpha has its top bit clear ends
        // up with alpha 0.
        glass = background & 0x80FFFFFF;  //50% transparency of the background
        // These accents are fixed and do not follow the theme or the mode.
        isLikedColor = 0xFFFF7F7E;
        isRecommendedColor = 0xFF83B5BB;
        gartavexDotColor = 0xFFCB8365;
        isSelectedColor = 0xFF06A98B;
        countBadgeColor = 0xFFFF7F7E;
        countBadgeTextColor = 0xFFFFFFFF;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplicationScheme)) return false;
        if (!super.equals(o)) return false;
        return true; //only the base colors are compared
    }

    @Override
    public int hashCode() {
        return super.hashCode(); //only the base colors are hashed
    }
}
