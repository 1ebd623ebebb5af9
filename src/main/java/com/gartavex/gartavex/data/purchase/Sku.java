/*
 * Reads an item record from the object nested under "data" of a JSON response into public final
 * fields, including a ColorIcon built from its "icon" entry.
 */
package com.gartavex.gartavex.data.purchase;

import com.gartavex.gartavex.data.ColorIcon;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class Sku {
    public final ColorIcon icon;

    public final int id;

    public final String name;

    public final int productID;

    public final String serviceProviderName;

    public final String specialInstructions;

    public final String type;

    public Sku(JSONObject data) {
        JSONObject attributes = data.optJSONObject("data");

        // optInt yields 0 when "id" or "product_id" is absent or not numeric, so a missing id
        // reads as 0.
        this.id = attributes.optInt("id");
        this.productID = attributes.optInt("product_id");
        // optJSONObject passes null to ColorIcon when "icon" is missing or not an object.
        this.icon = new ColorIcon(attributes.optJSONObject("icon"));
        this.name = JSONUtils.getStringWithNull(attributes, "name");
        this.serviceProviderName = JSONUtils.getStringWithNull(attributes, "service_provider_name");
        this.specialInstructions = JSONUtils.getStringWithNull(attributes, "special_instructions");
        this.type = JSONUtils.getStringWithNull(attributes, "type");
    }
}
