/*
 * Describes one field of a data layer's schema, read from JSON: its type, slug, title, order,
 * section, flags for filtering, sorting, table display and geocoding, plus optional nested extra
 * settings, filter settings, validation rules and selectable options. Each nested object is built
 * only when its JSON object is present.
 */
package com.gartavex.gartavex.data.map.filter;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDataLayerFields {
    private String createdAt;
    private boolean isTableColumn;
    private String updatedAt;
    private String fieldType;
    private MapDataLayerFieldsFilters filters;
    private String formatter;
    private int id;
    private boolean isFilterable;
    private MapDataLayerFieldsOptions[] options;
    private String title;
    private int order;
    private boolean isMultiselect;
    private int sectionId;
    private String slug;
    private String valueType;
    private MapDataLayerFieldsRules rules;
    private boolean isGeoCode;
    private boolean isSortable;
    private MapDataLayerFieldsExtra extra;

    /**
     * Values are read with org.json's opt methods, so missing keys never throw: booleans default
     * to false and numbers to 0.
     */
    public MapDataLayerFields(JSONObject rawJSON) {
        this.createdAt = JSONUtils.getStringWithNull(rawJSON, "created_at");
        JSONObject jsonExtra = rawJSON.optJSONObject("extra");
        // extra, filters and rules each stay null when their key is absent or not an object, so
        // callers must check them before use.
        if (jsonExtra != null) {
            this.extra = new MapDataLayerFieldsExtra(jsonExtra);
        } else {
            this.extra = null;
        }
        this.fieldType = JSONUtils.getStringWithNull(rawJSON, "field_type");
        JSONObject jsonFilters = rawJSON.optJSONObject("filters");
        if (jsonFilters != null) {
            this.filters = new MapDataLayerFieldsFilters(jsonFilters);
        } else {
            this.filters = null;
        }
        this.formatter = JSONUtils.getStringWithNull(rawJSON, "formatter");
        this.id = rawJSON.optInt("id");
        // A missing flag reads as false, so a field counts as filterable only when the JSON gives
        // a true value.
        this.isFilterable = rawJSON.optBoolean("is_filterable");
        this.isGeoCode = rawJSON.optBoolean("is_geo_code");
        this.isMultiselect = rawJSON.optBoolean("is_multiselect");
        this.isSortable = rawJSON.optBoolean("is_sortable");
        this.isTableColumn = rawJSON.optBoolean("is_table_column");
        // "options" : [MapDataLayerFieldsOptions]
        JSONArray jsonOptions = rawJSON.optJSONArray("options");
        int length;
        // A missing array yields an empty one, and an entry that is not an object becomes null at
        // its index. For example [{"label":"A","value":"a"}, 3] gives one option followed by a
        // null.
        if (jsonOptions != null) {
            length = jsonOptions.length();
            this.options = new MapDataLayerFieldsOptions[length];
            for (int i = 0; i < length; i++) {
                JSONObject jsonOption = jsonOptions.optJSONObject(i);
                this.options[i] = (jsonOption != null) ? new MapDataLayerFieldsOptions(jsonOption) : null;
            }
        } else {
            this.options = new MapDataLayerFieldsOptions[0];
        }

        // A missing "order" or "section_id" reads as 0, the same as an explicit 0.
        this.order = rawJSON.optInt("order");
        JSONObject jsonRules = rawJSON.optJSONObject("rules");
        if (jsonRules != null) {
            this.rules = new MapDataLayerFieldsRules(jsonRules);
        } else {
            this.rules = null;
        }
        this.sectionId = rawJSON.optInt("section_id");
        this.slug = JSONUtils.getStringWithNull(rawJSON, "slug");
        this.title = JSONUtils.getStringWithNull(rawJSON, "title");
        this.updatedAt = JSONUtils.getStringWithNull(rawJSON, "updated_at");
        this.valueType = JSONUtils.getStringWithNull(rawJSON, "value_type");
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Null when the JSON had no "extra" object.
     */
    public MapDataLayerFieldsExtra getExtra() {
        return extra;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * Null when the JSON had no "filters" object.
     */
    public MapDataLayerFieldsFilters getFilters() {
        return filters;
    }

    public String getFormatter() {
        return formatter;
    }

    public int getId() {
        return id;
    }

    public boolean getIsFilterable() {
        return isFilterable;
    }

    public boolean getIsGeoCode() {
        return isGeoCode;
    }

    public boolean getIsMultiselect() {
        return isMultiselect;
    }

    public boolean getIsSortable() {
        return isSortable;
    }

    public boolean getIsTableColumn() {
        return isTableColumn;
    }

    /**
     * Never null, though it may hold null entries.
     */
    public MapDataLayerFieldsOptions[] getOptions() {
        return options;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Null when the JSON had no "rules" object.
     */
    public MapDataLayerFieldsRules getRules() {
        return rules;
    }

    public int getSectionId() {
        return sectionId;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getValueType() {
        return valueType;
    }
}
