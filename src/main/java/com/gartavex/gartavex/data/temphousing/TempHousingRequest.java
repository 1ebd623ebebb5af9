/*
 * Describes a follow-up request attached to a housing listing: its type, URL, method and optional
 * parameters, all read from JSON.
 */
package com.gartavex.gartavex.data.temphousing;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class TempHousingRequest
{
    private String type;
    private String url;
    private String method;
    private TempHousingParams params;

    public TempHousingRequest(JSONObject object)
    {
        type = JSONUtils.getStringWithNull(object, "type");
        url = JSONUtils.getStringWithNull(object, "url");
        method = JSONUtils.getStringWithNull(object, "method");

        JSONObject paramsObject = object.optJSONObject("params");
        // params is null when there is no "params" object; otherwise it is parsed into
        // TempHousingParams right away.
        if(paramsObject != null)
            params = new TempHousingParams(paramsObject);
        else
            params = null;
    }

    public String getType()
    {
        return type;
    }

    public String getUrl()
    {
        return url;
    }

    public String getMethod()
    {
        return method;
    }

    public TempHousingParams getParams()
    {
        return params;
    }
}
