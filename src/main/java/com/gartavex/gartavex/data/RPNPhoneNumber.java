/*
 * Parses an id and an external phone number from JSON; isValid and the display formatter both
 * depend on that number being non-null.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;

import org.json.JSONObject;

public class RPNPhoneNumber {

    private int id;
    private String externalPhoneNumber;

    public RPNPhoneNumber(JSONObject jsonObject) {
        this.id = jsonObject.optInt("id");
        this.externalPhoneNumber = JSONUtils.getStringWithNull(jsonObject, "external_phone_number");
    }

    public int getId() { return id; }

    public String getExternalPhoneNumber() {
        return externalPhoneNumber;
    }

    public String getUserFriendlyPhoneNumber() {

        // A null number returns null without reaching formatE164.
        if (externalPhoneNumber == null)
            return null;

        return PhoneFormatUtils.formatE164(externalPhoneNumber);
    }

    public boolean isValid() {
        return externalPhoneNumber != null;
    }
}
