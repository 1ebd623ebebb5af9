/*
 * Builds the custom map search result from JSON: size, icon, background color, name, a parsed
 * GeoJSON object and the annotations object. It also keeps the whole source object for
 * getRawJson(). DataResult.createFromJSON discards the result when isEmpty() reports a feature
 * collection without features.
 */
package com.gartavex.gartavex.data.searchresult;

import static com.gartavex.gartavex.utils.JSONUtils.getStringWithNull;

import com.gartavex.gartavex.data.geojson.GSFeatureCollection;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.utils.ColorUtils;

import org.json.JSONObject;

public class CustomMapResult extends DataResult {
    private Size size;
    private String icon;
    private int backgroundColor;
    private String name;
    private GeoJSON geoJson;
    private JSONObject annotations;
    private JSONObject rawJson;

    public CustomMapResult(JSONObject o) {
        super(Type.CUSTOM_MAP);

        String rawSize = getStringWithNull(o, "size");
        // Unlike CommonResult, the fallback for null or unrecognized size text is fixed at
        // HALF_SIZE.
        if ("full".equalsIgnoreCase(rawSize))
            size = Size.FULL_SIZE;
        else if ("half".equalsIgnoreCase(rawSize))
            size = Size.HALF_SIZE;
        else if ("quarter".equalsIgnoreCase(rawSize))
            size = Size.QUARTER_SIZE;
        else
            size = Size.HALF_SIZE;

        icon = getStringWithNull(o, "icon");

        // Note: Background color defaults to transparent. we WANT to treat this
        //       as a default, so if it's missing we'll set it to '0;
        String rawBackgroundColor = getStringWithNull(o, "background_color");
        if (rawBackgroundColor != null)
            backgroundColor = ColorUtils.parseColor(rawBackgroundColor, 1.0);
        else
            backgroundColor = 0;

        name = getStringWithNull(o, "name");
        // optJSONObject passes null to GeoJSON.parse when the geoJson member is absent or is not
        // an object.
        geoJson = GeoJSON.parse(o.optJSONObject("geoJson"));
        annotations = o.optJSONObject("annotations");

        rawJson = o;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public GeoJSON getGeoJson() {
        return geoJson;
    }

    public JSONObject getAnnotations() {
        return annotations;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Size getSize() {
        return size;
    }

    public JSONObject getRawJson() {
        return rawJson;
    }

    /**
     * Only a feature collection with no features counts as empty; any other GeoJSON type, and a
     * null geoJson, gives false, because instanceof is false for null.
     */
    public boolean isEmpty() {
        if (geoJson instanceof GSFeatureCollection == false)
            return false;

        GSFeatureCollection gsFeatureCollection = (GSFeatureCollection) geoJson;

        return gsFeatureCollection.getFeatures().isEmpty();
    }
}
