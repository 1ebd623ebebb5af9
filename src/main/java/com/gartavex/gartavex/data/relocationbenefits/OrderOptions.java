/*
 * Holds the optional settings of an order item. The only option read is a lump sum, parsed into
 * the nested LumpSum class when "lump_sum" is an object.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class OrderOptions {
    //NULL
    public final LumpSum lumpSum;

    public OrderOptions(JSONObject data) {
        JSONObject attributes = data.optJSONObject("lump_sum");
        if (attributes != null) {
            this.lumpSum = new LumpSum(attributes);
        } else {
            this.lumpSum = null;
        }
    }

    // Each LumpSum keeps an integer amount, read with optInt so it is 0 when absent, beside its
    // currency and display text.
    public static class LumpSum {
        public final int amount;
        public final String currency;
        public final String displayAmount;

        public LumpSum(JSONObject data) {
            this.amount = data.optInt("amount");
            this.currency = JSONUtils.getStringWithNull(data, "currency");
            this.displayAmount = JSONUtils.getStringWithNull(data, "display_amount");
        }
    }
}
