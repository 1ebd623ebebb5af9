/*
 * Describes an icon by its style code and name, builds the SVG address for it, and can be passed
 * between Android components as a Parcelable. The JSON constructor accepts null, in which case
 * both fields are null and getIconURL returns null.
 */
package com.gartavex.gartavex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class FontAwesomeIcon implements Parcelable {

    public final String style;

    public final String icon;


    public FontAwesomeIcon(String style, String icon) {
        this.style = style;
        this.icon = icon;
    }

    /**
     * Reads "name" into icon and "style" into style; a null object leaves both null.
     */
    public FontAwesomeIcon(JSONObject json) {
        if (json == null) {
            icon = null;
            style = null;
        } else {
            icon = JSONUtils.getStringWithNull(json, "name");
            style = JSONUtils.getStringWithNull(json, "style");
        }
    }


    /**
     * Maps the short style code to a kit folder: fad to duotone, fas to solid, far to regular, fal
     * to light, fab to brands, and any other code to solid. For example, style "far" with icon
     * "bell" selects the regular folder.
     */
    public String getIconURL() {
        final String iconKit;
        if (icon == null || style == null) {
            return null;

        } else if (style.contentEquals("fad")) {
            iconKit = "duotone";

        } else if (style.contentEquals("fas")) {
            iconKit = "solid";

        } else if (style.contentEquals("far")) {
            iconKit = "regular";

        } else if (style.contentEquals("fal")) {
            iconKit = "light";

        } else if (style.contentEquals("fab")) {
            iconKit = "brands";

        } else {
            iconKit = "solid";
        }

        // The address joins the kit folder, the icon name with an .svg suffix, and a token taken
        // from the shared Secrets instance on each call.
        return "https://ka-p.fontawesome.com/releases/v6.4.0/svgs/" + iconKit + "/" + icon + ".svg?token=" + Secrets.shared().getFontAwesomeToken();
    }


    /**
     * Implement the Parcelable interface
     */

    protected FontAwesomeIcon(Parcel in) {
        // Reads style and then icon, the order writeToParcel writes them, and ColorIcon depends on
        // this order too.
        style = in.readString();
        icon = in.readString();
    }

    public static final Creator<FontAwesomeIcon> CREATOR = new Creator<FontAwesomeIcon>() {
        @Override
        public FontAwesomeIcon createFromParcel(Parcel in) {
            return new FontAwesomeIcon(in);
        }

        @Override
        public FontAwesomeIcon[] newArray(int size) {
            return new FontAwesomeIcon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(style);
        dest.writeString(icon);
    }

}
