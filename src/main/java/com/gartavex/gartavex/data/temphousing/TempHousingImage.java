/*
 * Holds one listing image: its URL under the "imageURL" key and its order, which optInt sets to 0
 * when missing. TempHousingFeature builds one per image object.
 */
package com.gartavex.gartavex.data.temphousing;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class TempHousingImage
{
    private int order;
    private String imageURL;

    public TempHousingImage(JSONObject object)
    {
        order = object.optInt("order");
        imageURL = JSONUtils.getStringWithNull(object, "imageURL");
    }

    public int getOrder()
    {
        return order;
    }

    public String getImageURL()
    {
        return imageURL;
    }
}
