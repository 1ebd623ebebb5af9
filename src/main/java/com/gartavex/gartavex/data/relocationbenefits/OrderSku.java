/*
 * Parses the item description attached to an order line: an "attributes" array copied element by
 * element into an Object array, three string fields, and a ColorIcon from "icon".
 */
package com.gartavex.gartavex.data.relocationbenefits;

import com.gartavex.gartavex.data.ColorIcon;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class OrderSku {
    public final Object[] attributes;
    public final String name;
    public final String serviceProviderName;
    public final String type;
    public final ColorIcon icon;

    public OrderSku(JSONObject data) {
        ArrayList<Object> attributesList = new ArrayList<>();
        JSONArray externalAttributes = data.optJSONArray("attributes");
        if (externalAttributes != null) {
            for (int i = 0; i < externalAttributes.length(); i++) {
                // opt returns each element as org.json holds it, so entries may be strings,
                // numbers, JSONObjects, JSONArrays or JSONObject.NULL. No element is skipped or
                // converted.
                Object object = externalAttributes.opt(i);
                attributesList.add(object);
            }
        }
        this.attributes = attributesList.toArray(new Object[attributesList.size()]);
        this.name = JSONUtils.getStringWithNull(data, "name");
        this.serviceProviderName = JSONUtils.getStringWithNull(data, "service_provider_name");
        this.type = JSONUtils.getStringWithNull(data, "type");
        // ColorIcon receives null when "icon" is missing, as it is for the empty object OrderItem
        // passes when its sku is absent.
        this.icon = new ColorIcon(data.optJSONObject("icon"));
    }
}
