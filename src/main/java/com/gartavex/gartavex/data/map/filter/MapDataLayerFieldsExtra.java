/*
 * Holds extra filter settings for a data-layer field: match and selection flags, a filter type,
 * helper text, a date range type, a placeholder of any JSON type, and three lists of option
 * strings for choices, maximums and minimums.
 */
package com.gartavex.gartavex.data.map.filter;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDataLayerFieldsExtra {
    private boolean exactMatch;
    /**
     * Kept as a plain Object because the placeholder may be a string, a number or another JSON
     * value; opt returns it unconverted.
     */
    private Object placeholder;
    private String[] maxOptions;
    private String[] minOptions;
    private boolean multiselect;
    private String filterType;
    private String[] filterOptions;
    private boolean password;
    private String filterHelperText;
    private boolean isGeocode;
    private String dateRangeType;

    public MapDataLayerFieldsExtra(JSONObject json) {
        this.exactMatch = json.optBoolean("exact_match");
        // Each of the three option lists becomes an empty array when its key is absent, so their
        // getters never return null.
        JSONArray jsonFilterOptions = json.optJSONArray("filter_options");
        int length;
        if (jsonFilterOptions != null) {
            length = jsonFilterOptions.length();
            this.filterOptions = new String[length];
            for (int i = 0; i < length; i++) {
                // optString turns entries that are not strings into their text, so a number 500000
                // is stored as "500000".
                this.filterOptions[i] = jsonFilterOptions.optString(i);
            }
        } else {
            this.filterOptions = new String[0];
        }
        this.filterType = JSONUtils.getStringWithNull(json, "filter_type");
        this.isGeocode = json.optBoolean("is_geocode");
        JSONArray jsonMaxOptions = json.optJSONArray("max_options");
        if (jsonMaxOptions != null) {
            length = jsonMaxOptions.length();
            this.maxOptions = new String[length];
            for (int i = 0; i < length; i++) {
                this.maxOptions[i] = jsonMaxOptions.optString(i);
            }
        } else {
            this.maxOptions = new String[0];
        }
        JSONArray jsonMinOptions = json.optJSONArray("min_options");
        if (jsonMinOptions != null) {
            length = jsonMinOptions.length();
            this.minOptions = new String[length];
            for (int i = 0; i < length; i++) {
                this.minOptions[i] = jsonMinOptions.optString(i);
            }
        } else {
            this.minOptions = new String[0];
        }
        // As with "exact_match" and "is_geocode", a missing flag here reads as false.
        this.multiselect = json.optBoolean("multiselect");
        this.password = json.optBoolean("password");
        // opt returns null when the key is missing.
        this.placeholder = json.opt("placeholder");
        this.filterHelperText = JSONUtils.getStringWithNull(json, "filter_helper_text");
        this.dateRangeType = JSONUtils.getStringWithNull(json, "date_range_type");
    }

    public boolean getExactMatch() {
        return exactMatch;
    }

    public String[] getFilterOptions() {
        return filterOptions;
    }

    public String getFilterType() {
        return filterType;
    }
    public boolean getIsGeocode() {
        return isGeocode;
    }

    public String[] getMaxOptions() {
        return maxOptions;
    }

    public String[] getMinOptions() {
        return minOptions;
    }

    public boolean getMultiselect() {
        return multiselect;
    }

    public boolean getPassword() {
        return password;
    }

    /**
     * Returns the stored JSON value or null, so callers must check its type before use.
     */
    public Object getPlaceholder() {
        return placeholder;
    }

    public String getDateRangeType() {
        return dateRangeType;
    }

    public String getFilterHelperText() {
        return filterHelperText;
    }

}
