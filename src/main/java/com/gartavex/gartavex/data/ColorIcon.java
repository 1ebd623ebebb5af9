/*
 * Extends the icon with an integer color parsed from the "color" string at full opacity, and
 * carries that color through Parcel after the parent's fields.
 */
package com.gartavex.gartavex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ColorIcon extends FontAwesomeIcon {

    public final int color;

    public ColorIcon(JSONObject json) {
        super(json);
        // Passing 1.0 makes the parsed color fully opaque whatever the string holds.
        this.color = ColorUtils.parseColor(JSONUtils.getStringWithNull(json, "color"), 1.0);
    }


    /**
     * Implement the Parcelable interface
     */

    protected ColorIcon(Parcel in) {
        // Must read in the same order writeToParcel writes: the parent's style and icon first,
        // then the color.
        super(in);
        color = in.readInt();
    }

    /**
     * A separate CREATOR is needed so unparceling yields a ColorIcon instead of the parent type.
     */
    public static final Parcelable.Creator<ColorIcon> CREATOR = new Parcelable.Creator<ColorIcon>() {
        @Override
        public ColorIcon createFromParcel(Parcel in) {
            return new ColorIcon(in);
        }

        @Override
        public ColorIcon[] newArray(int size) {
            return new ColorIcon[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The color is written last to match the read order in the Parcel constructor.
        dest.writeInt(color);
    }

}
