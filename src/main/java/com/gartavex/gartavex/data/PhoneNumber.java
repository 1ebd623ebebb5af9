/*
 * Holds one phone number with its type and its default and readonly flags. It is built either from
 * a JSON object or directly from values, and it formats the number for display.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;

import org.json.JSONObject;

public class PhoneNumber {

    private int id;
    private String phoneNumber;
    private String type;
    private boolean defaultNumber;
    private boolean readonly;

    public PhoneNumber(JSONObject rawData) {
        this.id = rawData.optInt("id");
        // When "phone_number" is missing, optString yields an empty string rather than null. So
        // the null check in getUserFriendlyPhoneNumber only matters for numbers built by the value
        // constructor.
        this.phoneNumber = rawData.optString("phone_number");
        this.type = JSONUtils.getStringWithNull(rawData, "type");
        this.defaultNumber = rawData.optBoolean("default");
        this.readonly = rawData.optBoolean("readonly");
    }

    public PhoneNumber(String phoneNumber, String type, boolean defaultNumber) {
        // Numbers built from values get id -1 and are always readonly.
        this.id = -1;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.defaultNumber = defaultNumber;
        this.readonly = true;
    }

    public int getId() {
        return id;
    }

    public String getPhoneNumber() { return phoneNumber; }

    public String getType() {
        return type;
    }

    public boolean isDefaultNumber() { return defaultNumber; }

    public boolean isReadonly() {
        return readonly;
    }

    public String getUserFriendlyPhoneNumber() {
        if (phoneNumber == null)
            return null;

        return PhoneFormatUtils.formatE164(phoneNumber);
    }
}
