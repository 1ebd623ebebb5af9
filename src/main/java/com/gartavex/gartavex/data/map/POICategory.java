/*
 * Reads a point-of-interest category from JSON into final public fields: a numeric id, an
 * endpoint, a title, a parsed icon color, and a Font Awesome icon built from its style family and
 * class.
 */
package com.gartavex.gartavex.data.map;

import com.gartavex.gartavex.data.FontAwesomeIcon;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class POICategory {
    public final int id;
    public final String endpoint;
    public final String title;
    public final int iconColor;
    public final FontAwesomeIcon icon;

    public POICategory(JSONObject json) {
        // optInt gives 0 when "id" is missing.
        this.id = json.optInt("id");
        this.endpoint = JSONUtils.getStringWithNull(json, "endpoint");
        this.title = JSONUtils.getStringWithNull(json, "title");
        this.iconColor = ColorUtils.parseColor(JSONUtils.getStringWithNull(json, "icon_color"), 1.0);
        String iconFamily = JSONUtils.getStringWithNull(json, "icon_style");
        String iconClass = JSONUtils.getStringWithNull(json, "icon");
        this.icon = new FontAwesomeIcon(iconFamily, iconClass);
    }
}
