package com.gartavex.gartavex.themes;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;

import java.util.Objects;

/**
 * One active color scheme with its font and logo media. Instances are built and cached by
 * ThemeStore.
 */
public class Theme {
    public final ApplicationScheme color;
    public final String font;
    /**
     * May be null when the theme data has no media or no logo for this mode.
     */
    public final String mediaURI;

    /**
     * defaultTheme: true when this theme was built from the default theme data
     */
    public final boolean defaultTheme;

    public final static int THEME_WEIGHT_NORMAL = 0;
    public final static int THEME_WEIGHT_BOLD = 1;

    public final static int THEME_COLOR_BACKGROUND = 0;
    public final static int THEME_COLOR_PRIMARY = 1;
    public final static int THEME_COLOR_SECONDARY = 2;
    public final static int THEME_COLOR_TITLE = 3;
    public final static int THEME_COLOR_SUBTITLE = 4;
    public final static int THEME_COLOR_BODY = 5;
    public final static int THEME_COLOR_CAPTION = 6;
    public final static int THEME_COLOR_SUCCESS = 7;
    public final static int THEME_COLOR_DANGER = 8;
    public final static int THEME_COLOR_ON_PRIMARY = 9;
    public final static int THEME_COLOR_ON_SECONDARY = 10;
    public final static int THEME_COLOR_HAIRLINE = 11;
    public final static int THEME_COLOR_DARK_BACKGROUND = 12;
    public final static int THEME_COLOR_CARD_BACKGROUND = 13;
    //button colors
    public final static int BUTTON_PRIMARY = 0;
    public final static int BUTTON_SECONDARY = 1;
    public final static int BUTTON_SUCCESS = 2;
    public final static int BUTTON_DANGER = 3;


    public Theme(ApplicationScheme color, String font, String mediaURI, boolean defaultTheme) {
        this.color = color;
        this.font = font;
        this.mediaURI = mediaURI;
        this.defaultTheme = defaultTheme;
    }

    /**
     * Every font name currently resolves to the same font. Returns null before a context is
     * available; a null font uses the default font.
     */
    public Typeface getFontTypeface() {
        Context context = MainApplication.getContext();
        if (context == null) return null;
        if ("system".equalsIgnoreCase(font)) {
            return ResourcesCompat.getFont(context, R.font.avenirbook);

        } else if ("gartavex".equalsIgnoreCase(font)) {
            return ResourcesCompat.getFont(context, R.font.avenirbook);
        }
        return ResourcesCompat.getFont(context, R.font.avenirbook);
    }

    /**
     * Same null rules as getFontTypeface.
     */
    public Typeface getBoldFontTypeface() {
        Context context = MainApplication.getContext();
        if (context == null) return null;
        if ("system".equalsIgnoreCase(font)) {
            return ResourcesCompat.getFont(context, R.font.avenirmedium);

        } else if ("gartavex".equalsIgnoreCase(font)) {
            return ResourcesCompat.getFont(context, R.font.avenirmedium);
        }
        return ResourcesCompat.getFont(context, R.font.avenirmedium);
    }

    /**
     * Unknown weights use the normal face.
     */
    public Typeface getFontTypeface(int weight) {
        switch (weight) {
            case THEME_WEIGHT_BOLD:
                return getBoldFontTypeface();
            case THEME_WEIGHT_NORMAL:
            default:
                return getFontTypeface();
        }
    }

    /***
     * Translates a THEME_COLOR_* id into the matching color of this theme
     *
     * @param colorID: one of the THEME_COLOR_* ids
     * @return the color value, body for unknown ids
     */

    public int getColorByID(int colorID) {
        switch (colorID) {
            case THEME_COLOR_BACKGROUND:
                return this.color.background;   // Background
            case THEME_COLOR_BODY:
                return this.color.body; // Body
            case THEME_COLOR_CAPTION:
                return this.color.caption;  //Captions
            case THEME_COLOR_CARD_BACKGROUND:
                return this.color.backgroundCard; //very similar to background, but slightly off
            case THEME_COLOR_DANGER:
                return this.color.danger;   //Danger
            case THEME_COLOR_DARK_BACKGROUND:
                return this.color.backgroundSecondary;
            case THEME_COLOR_HAIRLINE:
                return this.color.hairlineColor;
            case THEME_COLOR_ON_PRIMARY:
                return this.color.textOnPrimary;
            case THEME_COLOR_ON_SECONDARY:
                return this.color.textOnSecondary;
            case THEME_COLOR_PRIMARY:
                return this.color.primary; // Primary color
            case THEME_COLOR_SECONDARY:
                return this.color.secondary; // Secondary color
            case THEME_COLOR_SUBTITLE:
                return this.color.subtitle;  // Subtitle
            case THEME_COLOR_SUCCESS:
                return this.color.success;   // Success
            case THEME_COLOR_TITLE:
                return this.color.title;  // Titles
        }
        return this.color.body;   //body is our base color
    }



    /**
     * themify : sets the default font, size, text color and a transparent background on the view.
     * @param view: the textview that we need to set the default colors, font size, etc for
     */
    public void themify(TextView view) {
        if (view == null) return;
        view.setTypeface(getFontTypeface());
        // BASEFONT is passed as a raw size, not one scaled by FontSizes.
        view.setTextSize(FontSizes.BASEFONT);
        view.setTextColor(color.body);
        // Clears any drawable first, then sets a background color of 0, which is fully
        // transparent.
        view.setBackground(null);
        view.setBackgroundColor(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Theme)) return false;
        Theme theme = (Theme) o;
        if (!color.equals(theme.color)) return false;
        if (!Objects.equals(font, theme.font)) return false;
        return Objects.equals(mediaURI, theme.mediaURI);
    }

    @Override
    public int hashCode() {
        int result = color.hashCode();
        result = 31 * result + (font != null ? font.hashCode() : 0);
        result = 31 * result + (mediaURI != null ? mediaURI.hashCode() : 0);
        return result;
    }
}
