/*
 * Roots the search result types. Each result carries a Type fixed at construction, and
 * createFromJSON reads the JSON type string to pick the subclass that parses the rest.
 * getPluralTypeName turns the Type into a heading label.
 */
package com.gartavex.gartavex.data.searchresult;

import static com.gartavex.gartavex.utils.JSONUtils.getStringWithNull;

import com.gartavex.gartavex.data.homesupport.Result;

import org.json.JSONObject;

public abstract class DataResult implements Result {
    private Type type;

    protected DataResult(Type type) {
        this.type = type;
    }

    public enum Type {
        SERVICE_PROVIDER,
        GUIDE,
        GUIDE_LINK,
        MAP_LAYER,
        MAP_LAYER_ANNOTATION,
        CUSTOM_MAP
    }

    public Type getType() {
        return type;
    }

    public String getPluralTypeName() {
        // GUIDE and GUIDE_LINK share the "Guides" label; switching on a null type would throw
        // NullPointerException before any case runs.
        switch (type) {
            case SERVICE_PROVIDER:
                return "Service Providers";

            case GUIDE:
            case GUIDE_LINK:
                return "Guides";

            case MAP_LAYER:
                return "Map Layers";

            case MAP_LAYER_ANNOTATION:
                return "Places";

            case CUSTOM_MAP:
                return "Map";

            default:
                return "?";
        }
    }

    /**
     * Returns null when the type is missing, unknown, or names a custom map with no features, so
     * callers must check for null. Type names match regardless of case and some contain spaces;
     * for example, "Map Layer" gives a MapLayerResult.
     */
    public static DataResult createFromJSON(JSONObject o) {
        String rawType = getStringWithNull(o, "type");
        if (rawType == null)
            return null;

        if (rawType.equalsIgnoreCase("custom")) {
            CustomMapResult customMapResult = new CustomMapResult(o);

            // If the map's feature collection has no features, it's empty and we won't display it.
            if (customMapResult.isEmpty())
                return null;

            return customMapResult;
        } else if (rawType.equalsIgnoreCase("guide")) {
            return new GuideResult(o);
        } else if (rawType.equalsIgnoreCase("guide-link")) {
            return new GuideLinkResult(o);
        } else if (rawType.equalsIgnoreCase("service provider")) {
            return new ServiceProviderResult(o);
        } else if (rawType.equalsIgnoreCase("map layer")) {
            return new MapLayerResult(o);
        } else if (rawType.equalsIgnoreCase("map layer annotation")) {
            return new MapLayerAnnotationResult(o);
        }

        return null;
    }
}
