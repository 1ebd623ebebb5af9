/*
 * Holds the id and name of one subcategory read from a JSON object; ProviderServiceCategory
 * creates one per object in its "sub_categories" array.
 */
package com.gartavex.gartavex.data.service;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ProviderServiceSubcategory
{
    private int ident;
    private String name;

    public ProviderServiceSubcategory(JSONObject object)
    {
        ident = object.optInt("id");
        name = JSONUtils.getStringWithNull(object, "name");
    }

    public int getIdent()
    {
        return ident;
    }

    public String getName()
    {
        return name;
    }
}
