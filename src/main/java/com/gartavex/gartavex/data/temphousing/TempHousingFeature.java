/*
 * Reads one temporary housing listing from JSON: its id, type label, name, rating and description,
 * plus amenities, images and an optional follow-up request. The type label is mapped to a
 * BedroomType, which getLongType uses to give the spelled-out label. Images become
 * TempHousingImage objects. The "request" object becomes a TempHousingRequest, whose params in
 * turn hold a TempHousingParams.
 */
package com.gartavex.gartavex.data.temphousing;

import com.gartavex.gartavex.data.temphousing.HousingFilterSettings.BedroomType;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempHousingFeature
{
    private String id;
    private String type;
    /**
     * Derived from type once in the constructor; it only drives getLongType.
     */
    private BedroomType typeValue;
    private String name;
    private double rating;
    private String description;
    private ArrayList<String> amenities;
    private ArrayList<TempHousingImage> images;
    private TempHousingRequest request;

    public TempHousingFeature(JSONObject object)
    {
        id = JSONUtils.getStringWithNull(object, "id");

        type = JSONUtils.getStringWithNull(object, "type");
        name = JSONUtils.getStringWithNull(object, "name");
        // NaN when "rating" is missing or not numeric.
        rating = object.optDouble("rating");
        description = JSONUtils.getStringWithNull(object, "description");

        // A missing "type" gives null from getStringWithNull and maps to ANY. Labels here are
        // numeric ("1 Bedroom"), unlike the spelled-out labels in
        // HousingFilterSettings.
        if(type == null)
            typeValue = BedroomType.ANY;
        else if(type.equalsIgnoreCase("Studio"))
            typeValue = BedroomType.STUDIO;
        else if(type.equalsIgnoreCase("1 Bedroom"))
            typeValue = BedroomType.BEDROOM_1;
        else if(type.equalsIgnoreCase("2 Bedrooms") || type.equalsIgnoreCase("2 Bedroom"))
            typeValue = BedroomType.BEDROOM_2;
        else if(type.equalsIgnoreCase("3 Bedrooms") || type.equalsIgnoreCase("3 Bedroom"))
            typeValue = BedroomType.BEDROOM_3;
        else
            typeValue = BedroomType.ANY;

        // amenities is always a list, empty when "amenities" is absent or not an array.
        JSONArray amenitiesArray = object.optJSONArray("amenities");
        amenities = new ArrayList<>();
        if(amenitiesArray != null)
        {
            int count = amenitiesArray.length();
            for(int i = 0; i < count; ++i)
            {
                String str = amenitiesArray.optString(i);
                if(str != null)
                    amenities.add(str);
            }
        }

        // The list is empty, never null, when "images" is absent; entries that are not JSON
        // objects are skipped.
        JSONArray imagesArray = object.optJSONArray("images");
        images = new ArrayList<>();
        if(imagesArray != null)
        {
            int count = imagesArray.length();
            for(int i = 0; i < count; ++i)
            {
                JSONObject imageObject = imagesArray.optJSONObject(i);
                if(imageObject != null)
                    images.add(new TempHousingImage(imageObject));
            }
        }

        // request stays null when the listing has no "request" object, so callers must check it
        // before use.
        JSONObject requestObject = object.optJSONObject("request");
        if(requestObject != null)
            request = new TempHousingRequest(requestObject);
        else
            request = null;
    }

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Maps the numeric type label to the spelled-out form used by HousingFilterSettings, for
     * example "2 Bedroom" gives BEDROOM_2 and then "Two Bedrooms". Unrecognized labels return the
     * raw type text, which is null when type was null.
     */
    public String getLongType()
    {
        switch(typeValue)
        {
            case STUDIO:
                return "Studio";

            case BEDROOM_1:
                return "One Bedroom";

            case BEDROOM_2:
                return "Two Bedrooms";

            case BEDROOM_3:
                return "Three Bedrooms";

            default:
                return type;
        }
    }

    public String getName()
    {
        return name;
    }

    public double getRating()
    {
        return rating;
    }

    public String getDescription()
    {
        return description;
    }

    public ArrayList<String> getAmenities()
    {
        return amenities;
    }

    public ArrayList<TempHousingImage> getImages()
    {
        return images;
    }

    public TempHousingRequest getRequest()
    {
        return request;
    }
}
