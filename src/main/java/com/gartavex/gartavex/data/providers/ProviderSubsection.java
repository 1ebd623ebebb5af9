/*
 * Parses one subsection row: id, icon colour, title, subtitle, link, link type, order, and an icon
 * built from a style and a name. The icon getters delegate to that FontAwesomeIcon, reading its
 * public style and icon fields or calling its getIconURL.
 */
package com.gartavex.gartavex.data.providers;

import com.gartavex.gartavex.data.FontAwesomeIcon;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ProviderSubsection {
    private int id;
    private int iconColor;
    private String title;
    private String subtitle;
    private String link;
    private String linkType;
    private int order;
    private FontAwesomeIcon icon;

    public ProviderSubsection(JSONObject json) {
        id = json.optInt("id");
        iconColor = ColorUtils.parseColor(json.optString("icon_color", "0xFF000000"), 1.0);
        title = JSONUtils.getStringWithNull(json, "title", "");
        subtitle = JSONUtils.getStringWithNull(json, "subtitle", "");
        link = JSONUtils.getStringWithNull(json, "link");
        // linkType and iconStyle use plain optString, so a missing key gives an empty string
        // rather than null.
        linkType = json.optString("link_type");
        order = json.optInt("order");

        String iconName = JSONUtils.getStringWithNull(json, "icon");
        String iconStyle = json.optString("icon_style");
        // An icon object is created for every subsection, even one with no icon keys, so the icon
        // getters always have an object to call.
        icon = new FontAwesomeIcon(iconStyle, iconName);
    }

    public String getIconURL() {
        return icon.getIconURL();
    }

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon.icon;
    }

    public String getIconStyle() {
        return icon.style;
    }

    public int getIconColor() {
        return iconColor;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLink() {
        return link;
    }

    public String getLinkType() {
        return linkType;
    }

    public int getOrder() {
        return order;
    }
}
