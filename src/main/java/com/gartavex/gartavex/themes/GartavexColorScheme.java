/*
 * Holds the nine base colors of a theme as final int colors. They are loaded either from JSON,
 * where each color name maps to an object with one entry per mode, or from a nine-element array in
 * fixed order. Subclasses derive further colors from these fields once this constructor has run.
 * equals and hashCode cover exactly these nine fields.
 */
package com.gartavex.gartavex.themes;

import com.gartavex.gartavex.utils.ColorUtils;

import org.json.JSONObject;

public class GartavexColorScheme {

    /**
     * Key strings used as the mode inside each color object.
     */
    public final static String DARK = "dark";
    public final static String LIGHT = "light";

    public final int primary;
    public final int secondary;
    public final int title;
    public final int subtitle;
    public final int body;
    public final int caption;
    public final int success;
    public final int danger;
    public final int background;

    /**
     * Reads root[name][mode]. A missing color object gives 0, which is fully transparent black.
     */
    private static int getColor(JSONObject root, String mode, String name) {
        // optJSONObject gives null when the name is missing or its value is not an object, and
        // that case yields 0 here.
        JSONObject colorRoot = root.optJSONObject(name);
        if (colorRoot == null) {
            return 0;
        }
        String hex = colorRoot.optString(mode);
        if (hex == null) {
            return 0;
        }
        return ColorUtils.parseColor(hex, 1.0);
    }

    /**
     * Each color object in root holds one entry per mode, selected by mode (DARK or LIGHT).
     */
    public GartavexColorScheme(JSONObject root, String mode) {
        // Each of the nine colors is looked up on its own, so a missing entry affects only that
        // color.
        background = getColor(root, mode, "background");
        body = getColor(root, mode, "body");
        caption = getColor(root, mode, "caption");
        danger = getColor(root, mode, "danger");
        primary = getColor(root, mode, "primary");
        secondary = getColor(root, mode, "secondary");
        subtitle = getColor(root, mode, "subtitle");
        success = getColor(root, mode, "success");
        title = getColor(root, mode, "title");
    }

    /**
     * colors must hold at least nine entries, or this throws ArrayIndexOutOfBoundsException; any
     * entries past the ninth are ignored.
     */
    public GartavexColorScheme(int[] colors) {
        primary = colors[0];
        secondary = colors[1];
        title = colors[2];
        subtitle = colors[3];
        body = colors[4];
        caption = colors[5];
        success = colors[6];
        danger = colors[7];
        background = colors[8];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GartavexColorScheme)) return false;

        GartavexColorScheme that = (GartavexColorScheme) o;

        if (primary != that.primary) return false;
        if (secondary != that.secondary) return false;
        if (title != that.title) return false;
        if (subtitle != that.subtitle) return false;
        if (body != that.body) return false;
        if (caption != that.caption) return false;
        if (success != that.success) return false;
        if (danger != that.danger) return false;
        return background == that.background;
    }

    @Override
    public int hashCode() {
        // The 31-based fold is order dependent, so swapping two colors, such as primary and
        // secondary, changes the hash.
        int result = primary;
        result = 31 * result + secondary;
        result = 31 * result + title;
        result = 31 * result + subtitle;
        result = 31 * result + body;
        result = 31 * result + caption;
        result = 31 * result + success;
        result = 31 * result + danger;
        result = 31 * result + background;
        return result;
    }

}
