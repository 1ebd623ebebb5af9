/*
 * Builds the list of service categories from the "data" array and, alongside it, an array of their
 * names.
 */
package com.gartavex.gartavex.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceList {

    private ArrayList<ServiceCategory> serviceCategories;
    private String[] categories;

    public ServiceList(JSONObject jsonObject) {
        serviceCategories = new ArrayList<ServiceCategory>();

        JSONArray data = jsonObject.optJSONArray("data");
        if (data != null) {
            int length = data.length();

            for (int i = 0; i < length; i++) {
                JSONObject rawData = data.optJSONObject(i);
                if (rawData == null)
                    continue;

                // create a valid ServiceCategory object
                ServiceCategory serviceCategory = new ServiceCategory(rawData);
                serviceCategories.add(serviceCategory);
            }
        }

        // This array is filled after the loop, so categories[i] is the name of
        // serviceCategories.get(i). With two parsed categories the array has length 2 in the same
        // order. If "data" is absent, the result is an empty array, not null.
        categories = new String[serviceCategories.size()];
        int i = 0;
        for (ServiceCategory category : serviceCategories) {
            categories[i] = category.getCategory();
            i++;
        }
    }

    public ArrayList<ServiceCategory> getServiceCategories() {
            return serviceCategories;
    }

    public String[] getCategories() { return categories;}
}
