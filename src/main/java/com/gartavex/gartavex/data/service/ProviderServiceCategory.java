/*
 * Builds a tab entry for a provider service category from one JSON object. It reads the id, the
 * name and the nested "sub_categories" array, turning each array entry into a
 * ProviderServiceSubcategory. The subcategory array is fixed at construction. The URL-normalized
 * name is computed on first request and then cached.
 */
package com.gartavex.gartavex.data.service;

import com.gartavex.gartavex.data.homesupport.Tab;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderServiceCategory implements Tab
{
    private int ident;
    private String name;
    private String normalizedName;
    /**
     * Never null after construction: an empty array when "sub_categories" is absent or is not an
     * array.
     */
    private ProviderServiceSubcategory subcategories[];

    public ProviderServiceCategory(JSONObject object)
    {
        // optInt yields 0 when "id" is missing or not numeric.
        ident = object.optInt("id");
        name = JSONUtils.getStringWithNull(object, "name");
        JSONArray subcategoriesArray = object.optJSONArray("sub_categories");

        if(subcategoriesArray != null)
        {
            ArrayList<ProviderServiceSubcategory> subcategoriesList = new ArrayList<>();
            int count = subcategoriesArray.length();
            for(int i = 0; i < count; ++i)
            {
                JSONObject subcategoryObject = subcategoriesArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the result can be shorter than
                // the JSON array.
                if(subcategoryObject != null)
                    subcategoriesList.add(new ProviderServiceSubcategory(subcategoryObject));
            }

            subcategories = subcategoriesList.toArray(new ProviderServiceSubcategory[subcategoriesList.size()]);
        }
        else
            subcategories = new ProviderServiceSubcategory[0];
    }


    @Override
    public int getIdent()
    {
        return ident;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getNormalizedName()
    {
        // Cached after the first call; if normalizeUrl returns null, the normalization is repeated
        // on each call.
        if(normalizedName == null)
            normalizedName = StringUtils.normalizeUrl(name);
        return normalizedName;
    }

    public ProviderServiceSubcategory[] getSubcategories()
    {
        return subcategories;
    }
}
