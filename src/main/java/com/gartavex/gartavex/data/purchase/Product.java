/*
 * Builds a product record from a JSON response whose fields sit inside a nested "data" object,
 * copying each into a public final field once in the constructor.
 */
package com.gartavex.gartavex.data.purchase;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class Product {
    public final boolean active;
    public final String description;
    public final int id;
    public final String externalID;
    public final String name;
    public final String provider;
    public final String purchaseURL;

    public Product(JSONObject data) {
        // The constructor expects an object under "data": optJSONObject gives null when that key
        // is missing or not an object, and every later read goes through it.
        JSONObject attributes = data.optJSONObject("data");

        this.active = attributes.optBoolean("active");
        this.description = JSONUtils.getStringWithNull(attributes, "description", null);
        this.id = attributes.optInt("id");
        this.externalID = JSONUtils.getStringWithNull(attributes, "externalID", null);
        this.name = JSONUtils.getStringWithNull(attributes, "name", null);
        this.provider = JSONUtils.getStringWithNull(attributes, "provider", null);
        this.purchaseURL = JSONUtils.getStringWithNull(attributes, "purchaseURL", null);
    }
}
