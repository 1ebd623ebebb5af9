/*
 * Holds the work order ID and the client's id and name for a chat channel, built either from a
 * channel JSON object or from a WorkOrderData. It stands in for a UserData by overriding its id
 * and name getters.
 */
package com.gartavex.gartavex.twilio.chat;

import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ChannelData extends UserData {

    /**
     * Set only when the data names both a client and a work order.
     */
    private boolean hasValidData = false;

    private int workOrderID = -1;
    private String id = "";
    private String firstName = "";
    private String lastName = "";

    public ChannelData(JSONObject jsonObject) {
        // For example, JSON with "work_order_id": 42 but no "client" object keeps 42 here, while
        // the id and names stay "" and hasValidData stays false.
        workOrderID = jsonObject.optInt("work_order_id", -1);
        JSONObject client = jsonObject.optJSONObject("client");
        if (client != null) {
            hasValidData = workOrderID != -1;
            id = JSONUtils.getStringWithNull(client, "id");
            firstName = JSONUtils.getStringWithNull(client, "first_name");
            lastName = JSONUtils.getStringWithNull(client, "last_name");
        }
    }

    /**
     * Empty instance: work order -1, blank strings, not valid.
     */
    public ChannelData() {
    }

    /**
     * Always valid. The work order must have a client, because its getters are called without a
     * null check.
     */
    public ChannelData(WorkOrderData workOrderData) {
        hasValidData = true;
        workOrderID = workOrderData.getId();
        id = workOrderData.getClient().getId();
        firstName = workOrderData.getClient().getFirstName();
        lastName = workOrderData.getClient().getLastName();
    }

    public int getWorkOrderID() {
        return workOrderID;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public boolean hasValidData() {
        return hasValidData;
    }
}
