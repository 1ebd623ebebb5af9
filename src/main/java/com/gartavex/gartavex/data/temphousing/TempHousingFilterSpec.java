/*
 * Turns a provider's filter response into one TempHousingFilterItem per JSON object under "data",
 * keeping the order the response lists them in.
 */
package com.gartavex.gartavex.data.temphousing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filters a temporary housing provider offers, read from the "data" array of a response.
 */
public class TempHousingFilterSpec
{
    public final TempHousingFilterItem[] filters;

    public TempHousingFilterSpec(JSONObject json)
    {
        ArrayList<TempHousingFilterItem> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if(array != null)
        {
            int count = array.length();
            for(int i = 0; i < count; ++i)
            {
                JSONObject object = array.optJSONObject(i);
                // Entries that are not objects are skipped, and a missing "data" array leaves
                // filters as an empty array, never null.
                if(object != null)
                    items.add(new TempHousingFilterItem(object));
            }
        }
        filters = items.toArray(new TempHousingFilterItem[0]);
    }
}
