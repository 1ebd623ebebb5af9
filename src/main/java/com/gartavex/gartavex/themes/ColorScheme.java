/*
 * Holds the nine colors of one theme as ints. They are built either from a JSON object, where each
 * color name maps to an object of per-mode strings, or from a fixed-order int array. Equality and
 * hashing cover all nine values, so two schemes with identical colors behave as the same key.
 */
package com.gartavex.gartavex.themes;

import com.gartavex.gartavex.utils.ColorUtils;

import org.json.JSONObject;

public class ColorScheme {

    public final int primary;
    public final int secondary;
    public final int title;
    public final int subtitle;
    public final int body;
    public final int caption;
    public final int success;
    public final int danger;
    public final int background;

    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    /**
     * Reads json[name][mode] and parses it with ColorUtils.parseColor. For example, with
     * {"primary":{"dark":"…"}} and mode "dark", it parses that dark string. A missing color object
     * yields 0 instead of throwing.
     */
    static private int getColor(JSONObject json, String mode, String name) {
        JSONObject color = json.optJSONObject(name);
        if (color == null) {
            return 0x0;
        }
        String str = color.optString(mode);
        if (str == null) {
            return 0x0;
        }
        return ColorUtils.parseColor(str, 1.0);
    }

    public ColorScheme(JSONObject json, String mode) {
        this.background = getColor(json, mode, "background");
        this.body = getColor(json, mode, "body");
        this.caption = getColor(json, mode, "caption");
        this.danger = getColor(json, mode, "danger");
        this.primary = getColor(json, mode, "primary");
        this.secondary = getColor(json, mode, "secondary");
        this.subtitle = getColor(json, mode, "subtitle");
        this.success = getColor(json, mode, "success");
        this.title = getColor(json, mode, "title");
    }

    /**
     * The array must hold at least nine entries, in this order: primary, secondary, title,
     * subtitle, body, caption, success, danger, background. A shorter array throws
     * ArrayIndexOutOfBoundsException, and any extra entries are ignored.
     */
    public ColorScheme(int[] styleColors) {
        this.primary = styleColors[0];
        this.secondary = styleColors[1];
        this.title = styleColors[2];
        this.subtitle = styleColors[3];
        this.body = styleColors[4];
        this.caption = styleColors[5];
        this.success = styleColors[6];
        this.danger = styleColors[7];
        this.background = styleColors[8];
    }

    @Override
    public boolean equals(Object other) {
        // This must compare exactly the fields that hashCode mixes in, so equal schemes always
        // hash alike.
        if (this == other) return true;
        if (!(other instanceof ColorScheme)) return false;

        ColorScheme scheme = (ColorScheme)other;

        if (this.primary != scheme.primary) return false;
        if (this.secondary != scheme.secondary) return false;
        if (this.title != scheme.title) return false;
        if (this.subtitle != scheme.subtitle) return false;
        if (this.body != scheme.body) return false;
        if (this.caption != scheme.caption) return false;
        if (this.success != scheme.success) return false;
        if (this.danger != scheme.danger) return false;
        if (this.background != scheme.background) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This uses the usual 31-multiplier mix in field order. Int overflow simply wraps, which
        // is fine for a hash.
        int result = this.primary;
        result = 31 * result + this.secondary;
        result = 31 * result + this.title;
        result = 31 * result + this.subtitle;
        result = 31 * result + this.body;
        result = 31 * result + this.caption;
        result = 31 * result + this.success;
        result = 31 * result + this.danger;
        result = 31 * result + this.background;
        return result;
    }
}
