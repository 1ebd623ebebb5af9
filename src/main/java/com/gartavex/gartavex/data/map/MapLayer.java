/*
 * Models one map layer read from JSON: its identity, type, optional GeoJSON geometry, annotations
 * and filter settings. The type string drives several yes-or-no checks (polygon, skip, editable,
 * data content, likeable, tilt) that callers use to decide how to show and treat the layer. The
 * layer is Parcelable: writeToParcel and the private Parcel constructor must keep the same field
 * order, and GeoJSON and filters travel as JSON text that is parsed again on read.
 */
package com.gartavex.gartavex.data.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MapLayer implements Parcelable {
    /**
     * Shared by all layers in the process. Each constructor call from JSON raises it by one to
     * form an "IX"-prefixed id candidate.
     */
    private static int globalIndex = 0;

    private String id;
    private String name;
    private String type;

    private String icon;
    private String fieldsURL;

    private boolean visible;
    private String url;
    private MapAnnotation[] annotations;

    private int providerID;
    private JSONObject filters;

    private JSONObject geoJsonData;
    private GeoJSON geoJson;
    private JSONObject rawJSON;

    public MapLayer(JSONObject json) {
        this.rawJSON = json;
        // The fallback argument is evaluated before the call, so the counter advances even when
        // "id" is present. The first layer built yields "IX1", the second "IX2", and so on.
        this.id = JSONUtils.getStringWithNull(json, "id", "IX" + (++MapLayer.globalIndex));
        this.icon = JSONUtils.getStringWithNull(json, "icon");
        this.name = JSONUtils.getStringWithNull(json, "name");
        this.type = JSONUtils.getStringWithNull(json, "type");
        this.fieldsURL = JSONUtils.getStringWithNull(json, "fields_url");
        // Visibility is not read from JSON, so each layer built here starts visible.
        this.visible = true;
        this.url = JSONUtils.getStringWithNull(json, "url");

        this.geoJsonData = json.optJSONObject("geoJson");
        this.geoJson = GeoJSON.parse(this.geoJsonData);

        // Without an "annotations" array the field stays null, not empty; entries inside it that
        // are not objects are left out.
        JSONArray jsonAnnotations = json.optJSONArray("annotations");
        if (jsonAnnotations != null) {
            List<MapAnnotation> annotations = new ArrayList<>();
            int length = jsonAnnotations.length();
            for (int i = 0; i < length; i++) {
                JSONObject annotationJSON = jsonAnnotations.optJSONObject(i);
                if (annotationJSON != null) {
                    MapAnnotation annotation = new MapAnnotation(annotationJSON);
                    annotations.add(annotation);
                }
            }

            this.annotations = annotations.toArray(new MapAnnotation[annotations.size()]);
        }

        this.filters = json.optJSONObject("filters");
        // optInt yields 0 when "provider_id" is absent or cannot be read as a number.
        this.providerID = json.optInt("provider_id");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getIcon() {
        return this.icon;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getUrl() {
        return this.url;
    }

    public MapAnnotation[] getAnnotations() {
        return this.annotations;
    }

    public GeoJSON getGeoJson() {
        return this.geoJson;
    }

    public void setGeoJSON(GeoJSON geoJSON) {
        this.geoJson = geoJSON;
    }

    public int getProviderID() { return providerID; }

    public JSONObject getFilters() {
        return filters;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilters(JSONObject filters) {
        this.filters = filters;
    }

    public String getFieldsURL() {
        return fieldsURL;
    }

    public JSONObject getRawJSON() { return rawJSON; }

    public boolean isPolygon() {
        return this.type.contentEquals("commute_radius");
    }

    /**
     * MapData drops layers for which this holds, so "schools" and "temp_housing" layers never
     * reach its layer list, even though isEditable names both.
     */
    public boolean shouldSkip() {
        return this.type.contentEquals("schools")
                ||
                this.type.contentEquals("temp_housing");
    }

    public boolean isEditable() {
        return this.type.contentEquals("temp_housing")
                ||
                this.type.contentEquals("schools")
                ||
                this.type.contentEquals("commute_radius")
                ||
                this.type.contentEquals("data_content");
    }

    public boolean isDataContent() {
        return this.type.contentEquals("data_content")
                ||
                this.type.contentEquals("category-layer");
    }

    public boolean isLikeable() {
        return this.type.contentEquals("area_tour")
                ||
                this.type.contentEquals("data_content")
                ||
                this.type.contentEquals("custom");
    }

    public boolean shouldTiltMap() {
        return this.type.contentEquals("area_tour");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.icon);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.id);

        // Visibility travels as one byte, and any nonzero byte is read back as true.
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);

        dest.writeString(this.url);
        dest.writeParcelableArray(this.annotations, flags);
        // Only the raw GeoJSON object is written, as text, and the parsed GeoJSON is rebuilt from
        // it on read. A null is written as a null string so the reader can tell the two cases
        // apart.
        if (this.geoJsonData == null) {
            dest.writeString(null);
        } else {
            dest.writeString(this.geoJsonData.toString());
        }
        dest.writeInt(this.providerID);
        if (this.filters != null) {
            dest.writeString(this.filters.toString());
        } else {
            dest.writeString(null);
        }
    }

    public static final Creator<MapLayer> CREATOR
            = new Creator<MapLayer>() {

        public MapLayer createFromParcel(Parcel in) {
            return new MapLayer(in);
        }

        public MapLayer[] newArray(int size) {
            return new MapLayer[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. fieldsURL and rawJSON are not
     * part of the parcel, so they are null on a layer rebuilt here, and the id counter is not
     * touched.
     */
    private MapLayer(Parcel in) {
        this.icon = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.id = in.readString();
        this.visible = in.readByte() != 0;
        this.url = in.readString();
        // The array comes back typed as Parcelable[], so it is copied into a MapAnnotation array.
        // MapLayer's class loader is used to locate MapAnnotation.
        Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
        if (parcelables != null) {
            this.annotations = new MapAnnotation[parcelables.length];
            System.arraycopy(parcelables, 0, this.annotations, 0, parcelables.length);
        }
        String geoJSONString = in.readString();
        if (geoJSONString != null) {
            try {
                // Text that does not parse, or that is not a JSON object, throws here and is
                // ignored, leaving the GeoJSON fields unset.
                this.geoJsonData = (JSONObject) new JSONTokener(geoJSONString).nextValue();
                this.geoJson = GeoJSON.parse(this.geoJsonData);
            } catch (Exception ex) {
            }
        }
        this.providerID = in.readInt();
        String filtersString = in.readString();
        if (filtersString != null) {
            try {
                // Handled like the GeoJSON text: unreadable filters leave the field null.
                this.filters = (JSONObject) new JSONTokener(filtersString).nextValue();
            } catch (Exception ex) {
            }
        }
    }
}
