/*
 * Parses one order from JSON, copying its scalar fields and turning the "items" array into an
 * OrderItem array.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Order {
    public final int id;
    public final String status;
    public final String type;
    public final String workOrderID;

    public final OrderItem[] items;

    public Order(JSONObject data) {
        this.id = data.optInt("id");
        this.status = JSONUtils.getStringWithNull(data, "status");
        this.type = JSONUtils.getStringWithNull(data, "type");
        this.workOrderID = JSONUtils.getStringWithNull(data, "work_order_id");

        // Items collect in a list first because the count of usable entries is known only after
        // skipping non-object elements. For example, an items array of [{...}, 5, {...}] yields
        // two OrderItems.
        ArrayList<OrderItem> itemList = new ArrayList<>();
        JSONArray externalItems = data.optJSONArray("items");
        if (externalItems != null) {
            for (int i = 0; i < externalItems.length(); i++) {
                JSONObject object = externalItems.optJSONObject(i);
                if (object != null) {
                    OrderItem orderItem = new OrderItem(object);
                    itemList.add(orderItem);
                }
            }
        }
        // items is never null: a missing or non-array "items" value gives an empty array.
        this.items = itemList.toArray(new OrderItem[itemList.size()]);
    }
}
