/*
 * Parses one support link, turning its color string into a color int and, when both icon name and
 * style are present, building a FontAwesomeIcon from them.
 */
package com.gartavex.gartavex.data.homesupport;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.gartavex.gartavex.data.FontAwesomeIcon;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class SupportLink {

    //region internal members

    public final int id;

    public final String icon;

    public final @ColorInt int iconColor;

    public final String iconStyle;

    public final FontAwesomeIcon faIcon;

    public final String title;

    public final String subtitle;

    public final String url;

    public final String urlType;

    //endregion

    //regions constructors

    public SupportLink(@NonNull JSONObject link) {

        this.id = link.optInt("id");

        this.icon = JSONUtils.getStringWithNull(link, "icon");

        // The color is converted once here through ColorUtils.parseColor with 1.0 as its second
        // argument, so the field holds an int rather than the JSON string.
        this.iconColor = ColorUtils.parseColor(JSONUtils.getStringWithNull(link, "icon_color"), 1.0);

        this.iconStyle = JSONUtils.getStringWithNull(link, "icon_style");

        // The icon needs both parts; if either is missing, faIcon is null while icon and iconStyle
        // keep whatever was read.
        if (this.icon != null && this.iconStyle != null) {
            this.faIcon = new FontAwesomeIcon(this.iconStyle, this.icon);
        }
        else {
            this.faIcon = null;
        }

        this.title = JSONUtils.getStringWithNull(link, "title");

        this.subtitle = JSONUtils.getStringWithNull(link, "subtitle");

        this.url = JSONUtils.getStringWithNull(link, "url");

        this.urlType = JSONUtils.getStringWithNull(link, "url_type");

    }

    //endregion

}
