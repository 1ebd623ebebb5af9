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

    // sku is always built; when "sku" is absent, OrderSku receives null and fails on its first
    // read.
    public OrderItem(JSONObject data) {
        this.id = data.optInt("id");
        this.quantity = data.optInt("quantity");
        this.status = JSONUtils.getStringWithNull(data, "status");
        this.type = JSONUtils.getStringWithNull(data, "type");
        this.sku = new OrderSku(data.optJSONObject("sku"));

        // options stays null when "options" is absent, so callers must check before use.
        JSONObject externalOptions = data.optJSONObject("options");
        if (externalOptions != null) {
            this.options = new OrderOptions(externalOptions);
        } else {
            this.options = null;
        }
    }
}
