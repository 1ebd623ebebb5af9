/*
 * Holds the parameters of a housing request: from and to dates parsed as ISO dates, a property id,
 * and the "filters" and "properties" arrays kept as raw JSON. TempHousingRequest builds it from
 * its "params" object.
 */
package com.gartavex.gartavex.data.temphousing;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempHousingParams
{
    private GregorianDate dateFrom;
    private GregorianDate dateTo;
    /**
     * Kept as the raw JSON array rather than parsed into items; null when the key is absent or not
     * an array, as with properties.
     */
    private JSONArray filters;
    private String propertyID;
    private JSONArray properties;

    public TempHousingParams(JSONObject object)
    {
        dateFrom = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(object, "date_from"));
        dateTo = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(object, "date_to"));
        filters = object.optJSONArray("filters");
        propertyID = JSONUtils.getStringWithNull(object, "property_id");
        properties = object.optJSONArray("properties");
    }

    public GregorianDate getDateFrom()
    {
        return dateFrom;
    }

    public GregorianDate getDateTo()
    {
        return dateTo;
    }

    public JSONArray getFilters()
    {
        return filters;
    }

    public String getPropertyID()
    {
        return propertyID;
    }

    public JSONArray getProperties()
    {
        return properties;
    }
}
