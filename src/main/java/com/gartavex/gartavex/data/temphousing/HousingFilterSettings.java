/*
 * Turns a MapLayer's identity fields and its "filters" JSON into editable housing search settings,
 * and writes them back out with toJson. The constructor reads radius, dates, reference number,
 * selected filters, bedroom count and a list of locked field names. When the layer has no filters,
 * it fills in defaults instead. The locked names are then reduced to one boolean per field.
 * Setters change values after construction, and toJson serializes whatever the fields hold at call
 * time.
 */
package com.gartavex.gartavex.data.temphousing;

import com.gartavex.gartavex.data.map.MapLayer;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HousingFilterSettings
{
    /**
     * Bedroom count chosen in the filter; ANY means no restriction and is also the fallback for
     * unrecognized labels.
     */
    public enum BedroomType
    {
        ANY,
        STUDIO,
        BEDROOM_1,
        BEDROOM_2,
        BEDROOM_3
    }

    private String id;
    private String name;
    private String type;
    private int providerID;
    private boolean visible;
    private String icon;
    private double radius;
    private GregorianDate toDate;
    private GregorianDate fromDate;
    private BedroomType numBedrooms;
    private ArrayList<String> selectedFilters;
    private String referenceNumber;
    /**
     * Field names from the "locked" JSON array, kept as given; only the five names checked in the
     * constructor affect the flags below.
     */
    private ArrayList<String> locked;

    /**
     * Derived from locked in the constructor and never changed afterward; no setter consults them.
     */
    private boolean toDateLocked;
    private boolean fromDateLocked;
    private boolean numBedroomsLocked;
    private boolean selectedFiltersLocked;
    private boolean radiusLocked;

    public HousingFilterSettings(MapLayer layer)
    {
        id = layer.getId();
        name = layer.getName();
        type = layer.getType();
        providerID = layer.getProviderID();
        visible = layer.isVisible();
        icon = layer.getIcon();

        JSONObject filters = layer.getFilters();
        if(filters != null)
        {
            // optDouble gives NaN when "radius" is missing, unlike the default of 10 used when the
            // layer has no filters object at all.
            radius = filters.optDouble("radius");
            toDate = DateTimeUtils.parseISODate(filters.optString("to_date"));
            fromDate = DateTimeUtils.parseISODate(filters.optString("from_date"));
            referenceNumber = JSONUtils.getStringWithNull(filters, "reference_number");

            selectedFilters = new ArrayList<>();
            JSONArray filtersArray = filters.optJSONArray("selected_filters");
            if(filtersArray != null)
            {
                int count = filtersArray.length();
                for(int i = 0; i < count; ++i)
                {
                    String str = filtersArray.optString(i);
                    if(str != null)
                        selectedFilters.add(str);
                }
            }

            // Labels are matched ignoring case, so "two bedrooms" gives BEDROOM_2; null or any
            // other text gives ANY.
            String bedrooms = JSONUtils.getStringWithNull(filters, "num_bedrooms");
            if(bedrooms == null)
                numBedrooms = BedroomType.ANY;
            else if(bedrooms.equalsIgnoreCase("Studio"))
                numBedrooms = BedroomType.STUDIO;
            else if(bedrooms.equalsIgnoreCase("One Bedroom"))
                numBedrooms = BedroomType.BEDROOM_1;
            else if(bedrooms.equalsIgnoreCase("Two Bedrooms"))
                numBedrooms = BedroomType.BEDROOM_2;
            else if(bedrooms.equalsIgnoreCase("Three Bedrooms"))
                numBedrooms = BedroomType.BEDROOM_3;
            else
                numBedrooms = BedroomType.ANY;

            locked = new ArrayList<>();
            JSONArray lockedArray = filters.optJSONArray("locked");
            if(lockedArray != null)
            {
                int count = lockedArray.length();
                for(int i = 0; i < count; ++i)
                {
                    String str = lockedArray.optString(i);
                    if(str != null)
                        locked.add(str);
                }
            }
        }
        else
        {
            // Defaults when the layer carries no filters object: a radius of 10, a new
            // GregorianDate for each date, no bedroom restriction, an empty reference number and
            // empty lists.
            radius = 10;
            toDate = new GregorianDate();
            fromDate = new GregorianDate();
            numBedrooms = BedroomType.ANY;
            referenceNumber = "";
            selectedFilters = new ArrayList<>();
            locked = new ArrayList<>();
        }

        // All flags start false, then each name in locked sets its flag, compared ignoring case;
        // unknown names and repeats change nothing. locked is non-null here because both branches
        // above assign it.
        toDateLocked = false;
        fromDateLocked = false;
        numBedroomsLocked = false;
        selectedFiltersLocked = false;
        radiusLocked = false;

        for(String str : locked)
        {
            if(str.equalsIgnoreCase("to_date"))
                toDateLocked = true;
            else if(str.equalsIgnoreCase("from_date"))
                fromDateLocked = true;
            else if(str.equalsIgnoreCase("num_bedrooms"))
                numBedroomsLocked = true;
            else if(str.equalsIgnoreCase("selected_filters"))
                selectedFiltersLocked = true;
            else if(str.equalsIgnoreCase("radius"))
                radiusLocked = true;
        }
    }

    /**
     * Builds the layer JSON from the current field values; name, type and icon are left out when
     * null, while id is put without a check. The nested filters object holds radius, reference
     * number, bedroom label, both dates as ISO text and the selected filters; the locked list and
     * its flags are not written.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        if(name != null)
            json.put("name", name);
        if(type != null)
            json.put("type", type);
        json.put("provider_id", providerID);
        json.put("visible", visible);
        if(icon != null)
            json.put("icon", icon);

        JSONObject filtersJson = new JSONObject();
        filtersJson.put("radius", radius);
        filtersJson.put("referenceNumber", referenceNumber);

        String bedroomType;
        switch(numBedrooms)
        {
            case STUDIO:
                bedroomType = "Studio";
                break;

            case BEDROOM_1:
                bedroomType = "One Bedroom";
                break;

            case BEDROOM_2:
                bedroomType = "Two Bedrooms";
                break;

            case BEDROOM_3:
                bedroomType = "Three Bedrooms";
                break;

            // ANY is written as "Any", which the constructor reads back as ANY through its
            // fallback branch, so every BedroomType survives a round trip.
            default:
                bedroomType = "Any";
                break;
        }

        filtersJson.put("num_bedrooms", bedroomType);
        filtersJson.put("from_date", DateTimeUtils.formatISODate(fromDate));
        filtersJson.put("to_date", DateTimeUtils.formatISODate(toDate));

        // Copies whatever list is current, so edits made through getSelectedFilters or
        // setSelectedFilters appear in the output.
        JSONArray filtersArray = new JSONArray();
        for(String str : selectedFilters)
            filtersArray.put(str);
        filtersJson.put("selected_filters", filtersArray);

        json.put("filters", filtersJson);
        return json;
    }


    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public int getProviderID()
    {
        return providerID;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public String getIcon()
    {
        return icon;
    }

    public double getRadius()
    {
        return radius;
    }

    public GregorianDate getToDate()
    {
        return toDate;
    }

    public GregorianDate getFromDate()
    {
        return fromDate;
    }

    public BedroomType getNumBedrooms()
    {
        return numBedrooms;
    }

    /**
     * Returns the internal list, not a copy; changes made through it alter what toJson writes.
     */
    public ArrayList<String> getSelectedFilters()
    {
        return selectedFilters;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    public ArrayList<String> getLocked()
    {
        return locked;
    }

    public boolean isToDateLocked()
    {
        return toDateLocked;
    }

    public boolean isFromDateLocked()
    {
        return fromDateLocked;
    }

    public boolean isNumBedroomsLocked()
    {
        return numBedroomsLocked;
    }

    public boolean isSelectedFiltersLocked()
    {
        return selectedFiltersLocked;
    }

    public boolean isRadiusLocked()
    {
        return radiusLocked;
    }


    /**
     * Replaces the value without checking radiusLocked; the other setters likewise ignore their
     * lock flags.
     */
    public void setRadius(double radius)
    {
        this.radius = radius;
    }

    public void setToDate(GregorianDate toDate)
    {
        this.toDate = toDate;
    }

    public void setFromDate(GregorianDate fromDate)
    {
        this.fromDate = fromDate;
    }

    public void setNumBedrooms(BedroomType numBedrooms)
    {
        this.numBedrooms = numBedrooms;
    }

    public void setSelectedFilters(ArrayList<String> selectedFilters)
    {
        this.selectedFilters = selectedFilters;
    }
}
