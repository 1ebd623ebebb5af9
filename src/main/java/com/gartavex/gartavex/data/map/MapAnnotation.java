/*
 * Holds a named place with an optional description and coordinate, built from JSON and passed
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must keep the same order: three strings, a presence byte, then latitude and longitude when
 * present.
 */
package com.gartavex.gartavex.data.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class MapAnnotation implements Parcelable {
    private String name;
    private String place;
    private String description;
    private GSPosition coordinate;

    public MapAnnotation(JSONObject json) {
        this.name = JSONUtils.getStringWithNull(json, "name");
        this.place = JSONUtils.getStringWithNull(json, "place");
        this.description = JSONUtils.getStringWithNull(json, "description");

        // optJSONObject yields null when "coordinate" is absent or not an object, and that null is
        // handed to the GSPosition constructor as is.
        JSONObject jsonCoordinate = json.optJSONObject("coordinate");
        this.coordinate = new GSPosition(jsonCoordinate);
    }

    public String getName() {
        return this.name;
    }

    public String getPlace() {
        return this.place;
    }

    public String getDescription() {
        return this.description;
    }

    public GSPosition getCoordinate() {
        return coordinate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.place);
        dest.writeString(this.description);
        // A one-byte flag comes before the coordinate so the reader knows whether two doubles
        // follow; 0 means none were written.
        if (this.coordinate != null) {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.coordinate.getLatitude());
            dest.writeDouble(this.coordinate.getLongitude());
        }
        else {
            dest.writeByte((byte) 0);
        }
    }

    public static final Creator<MapAnnotation> CREATOR
            = new Creator<MapAnnotation>() {

        public MapAnnotation createFromParcel(Parcel in) {
            return new MapAnnotation(in);
        }

        public MapAnnotation[] newArray(int size) {
            return new MapAnnotation[size];
        }
    };

    private MapAnnotation(Parcel in) {
        this.name = in.readString();
        this.place = in.readString();
        this.description = in.readString();
        // Any nonzero flag means two doubles follow; with 0 the coordinate stays null.
        if (in.readByte() != 0) {
            double lat = in.readDouble();
            double lon = in.readDouble();
            this.coordinate = new GSPosition(lat, lon);
        }
    }
}
