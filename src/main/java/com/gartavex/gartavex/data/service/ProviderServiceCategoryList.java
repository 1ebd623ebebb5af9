/*
 * Parses a response whose "data" array holds category objects into an array of
 * ProviderServiceCategory, skipping entries that are not objects.
 */
package com.gartavex.gartavex.data.service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of categories for provider's services.
 */
public class ProviderServiceCategoryList
{
    /**
     * Left null, not empty, when "data" is missing or not an array, so callers of getList must
     * handle null.
     */
    public ProviderServiceCategory list[];

    public ProviderServiceCategoryList(JSONObject object)
    {
        JSONArray array = object.optJSONArray("data");

        if(array != null)
        {
            ArrayList<ProviderServiceCategory> categories = new ArrayList<>();
            int count = array.length();
            for(int i = 0; i < count; ++i)
            {
                JSONObject categoryObject = array.optJSONObject(i);
                if(categoryObject != null)
                    categories.add(new ProviderServiceCategory(categoryObject));
            }

            this.list = categories.toArray(new ProviderServiceCategory[categories.size()]);
        }
    }

    public ProviderServiceCategory[] getList()
    {
        return list;
    }
}
