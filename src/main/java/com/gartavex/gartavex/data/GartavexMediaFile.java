/*
 * Wraps one media entry parsed from a JSON object: a numeric id, an order, a type and an optional
 * nested asset that supplies the URL. Equality and hashing cover all four fields.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.data.providers.ProviderMediaAsset;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class GartavexMediaFile {

    private int id;
    private int order;
    private String type;

    private ProviderMediaAsset asset;

    /**
     * Missing "id" or "order" keys become 0 through optInt. The asset stays null unless "asset"
     * holds a JSON object.
     */
    public GartavexMediaFile(JSONObject jsonObject) {
        this.id = jsonObject.optInt("id");
        this.order = jsonObject.optInt("order");

        this.type = JSONUtils.getStringWithNull(jsonObject, "type");

        JSONObject rawData = jsonObject.optJSONObject("asset");
        if (rawData != null)
            this.asset = new ProviderMediaAsset(rawData);
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public ProviderMediaAsset getAsset() {
        return asset;
    }

    // MARK: -Computed properties
    public String getUrl() {
        // Returns null when no asset was parsed; otherwise it returns the asset's own URL.
        if (this.asset != null)
            return this.asset.getUrl();

        return null;
    }

    // MARK: -Overridden
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GartavexMediaFile that = (GartavexMediaFile) o;

        if (id != that.id) return false;
        if (order != that.order) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return asset != null ? asset.equals(that.asset) : that.asset == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals checks, using the usual 31 multiplier. A null type
        // or asset adds 0, which keeps hashCode consistent with equals.
        int result = id;
        result = 31 * result + order;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (asset != null ? asset.hashCode() : 0);
        return result;
    }
}
