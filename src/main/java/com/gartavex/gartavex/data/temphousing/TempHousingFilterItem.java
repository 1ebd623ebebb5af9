/*
 * Holds the name and type of one housing filter option read from a JSON object; both keep the
 * values read and have no setters.
 */
package com.gartavex.gartavex.data.temphousing;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * A single temporary housing filter item.
 */
public class TempHousingFilterItem
{
    private String name;
    private String type;

    public TempHousingFilterItem(JSONObject object)
    {
        name = JSONUtils.getStringWithNull(object, "name");
        type = JSONUtils.getStringWithNull(object, "type");
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }
}
