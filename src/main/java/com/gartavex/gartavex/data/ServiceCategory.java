/*
 * Parses one named category and the services listed under it, skipping array entries that are not
 * JSON objects.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategory {
    private String category;
    /**
     * The list is set up at declaration, so when the "services" array is missing and the
     * constructor returns early, the list is still empty rather than null.
     */
    private ArrayList<Service> services = new ArrayList<>();

    public ServiceCategory(JSONObject jsonObject) {
        this.category = JSONUtils.getStringWithNull(jsonObject, "category");

        JSONArray data = jsonObject.optJSONArray("services");
        if (data == null)
            return;

        int length = data.length();
        for (int i = 0; i < length; i++) {
            JSONObject rawData = data.optJSONObject(i);
            if (rawData == null)
                continue;

            // create a valid Service object
            Service serviceData = new Service(rawData);
            services.add(serviceData);
        }
    }

    // getters/setters
    public String getCategory() {
            return this.category;
    }

    public ArrayList<Service> getServices() {
            return this.services;
    }
}
