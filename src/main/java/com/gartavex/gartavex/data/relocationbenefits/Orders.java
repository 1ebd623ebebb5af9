/*
 * Parses a list of orders from the "data" array of a JSON response. It offers lookups of the first
 * order with status "open" and of that order's items.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Orders {
    public final Order[] orders;

    public Orders(JSONObject data) {
        ArrayList<Order> orderList = new ArrayList<>();

        JSONArray attributesList = data.optJSONArray("data");

        if (attributesList != null) {
            for (int i = 0; i < attributesList.length(); i++) {
                JSONObject attributes = attributesList.optJSONObject(i);
                if (attributes != null) {
                    Order order = new Order(attributes);
                    orderList.add(order);
                }
            }
        }
        this.orders = orderList.toArray(new Order[orderList.size()]);
    }

    public Order getOpenOrder() {
        // The scan follows array order and stops at the first match, so with several open orders
        // only the earliest is returned. A null result means none is open.
        for (Order order : orders) {
            if (order.status.contentEquals("open")) {
                return order;
            }
        }
        return null;
    }

    public OrderItem[] getOpenItems() {
        Order openOrder = getOpenOrder();
        if (openOrder != null) {
            // Returns the order's own items array, not a copy, so changes to its elements are seen
            // through that Order. With no open order the caller gets an empty array.
            return openOrder.items;
        }
        return new OrderItem[0];
    }
}
