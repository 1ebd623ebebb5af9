/*
 * Parses one order line from JSON, always building an OrderSku but building OrderOptions only when
 * an "options" object is present.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class OrderItem {
    public final int id;
    public final int quantity;
    public final String status;
    public final String type;
    public final OrderSku sku;

    //NULL
    public final OrderOptions options;

    // When "sku" is absent, sku is built from an empty object, so its fields are null.
    public OrderItem(JSONObject data) {
        this.id = data.optInt("id");
        // quantity reads as 0 when missing or not numeric, the same value optInt gives for a
        // missing id.
        this.quantity = data.optInt("quantity");
        this.status = JSONUtils.getStringWithNull(data, "status");
        this.type = JSONUtils.getStringWithNull(data, "type");
        JSONObject externalSku = data.optJSONObject("sku");
        this.sku = new OrderSku(externalSku != null ? externalSku : new JSONObject());

        // A value under "options" that is not an object is treated the same as a missing one.
        JSONObject externalOptions = data.optJSONObject("options");
        if (externalOptions != null) {
            this.options = new OrderOptions(externalOptions);
        } else {
            this.options = null;
        }
    }
}
