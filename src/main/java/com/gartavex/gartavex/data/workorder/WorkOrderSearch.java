/*
 * Models one work order as returned in a search list, parsed from a single list entry rather than
 * from a "data" wrapper. It implements Parcelable so instances can pass between Android
 * components. Only the eight scalar and string fields travel through the Parcel; client, host,
 * company, destination point and policy are set only by the JSON constructor. That constructor
 * always creates the client, host and company objects, even when their keys are missing.
 */
package com.gartavex.gartavex.data.workorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.utils.JSONUtils;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Example:
 * {
 * "data": [
 * {
 * "active": false,
 * "active_hours": 100.0,
 * "channel_uid": "5a259ac8139194d6fe9dca22e662f8d7",
 * "client": {
 * "id": 3789,
 * "picture": "/uploads/user/profile_picture/3789/profile.png",
 * "picture_thumb": "/uploads/user/profile_picture/3789/360x240_profile.png"
 * },
 * "client_destination": "Scarsdale",
 * "client_company": {
 * "id": 99
 * },
 * "host": {
 * "id": 2491,
 * "picture": "/uploads/user/profile_picture/2491/profile.png",
 * "picture_thumb": "/uploads/user/profile_picture/2491/360x240_profile.png"
 * },
 * "destination_center": {
 * "type": "Point",
 * "coordinates": [
 * -73.7963383,
 * 41.0042369
 * ]
 * },
 * "id": 1871,
 * "state": "Active",
 * "stage": "Active"
 * }
 */

@SuppressWarnings("unused")
public class WorkOrderSearch extends WorkOrderData implements Parcelable {
  private boolean                   active;
  /**
   * Read from the "active_hours" key, not "allocated_hours", and NaN when that key is missing.
   */
  private double                    allocatedHours;
  private String                    channelUID;
  private WorkOrderSearchUser       client;
  private String                    clientDestination;
  private String                    clientFromLocation;
  private WorkOrderSearchCompany    company;
  private WorkOrderSearchUser       host;
  private GSPosition                destinationPoint;
  private int                       id;
  private String                    stage;
  private String                    state;
  private WorkOrderPolicy           policy;

  /**
   * The argument must be non-null. clientDestination is read with optString, so a missing value
   * becomes an empty string.
   */
  public WorkOrderSearch(JSONObject workOrderJSON) {
    active             = workOrderJSON.optBoolean("active");
    allocatedHours     = workOrderJSON.optDouble("active_hours");
    channelUID         = JSONUtils.getStringWithNull(workOrderJSON, "channel_uid");
    clientDestination  = workOrderJSON.optString("client_destination");
    clientFromLocation = JSONUtils.getStringWithNull(workOrderJSON, "client_from_location");
    id                 = workOrderJSON.optInt("id");
    state              = JSONUtils.getStringWithNull(workOrderJSON, "state");
    stage              = JSONUtils.getStringWithNull(workOrderJSON, "stage");
    // The wrappers are built even when a key is absent, with null passed to their constructors;
    // company then has id 0 and a null name.
    client             = new WorkOrderSearchUser(workOrderJSON.optJSONObject("client"));
    host               = new WorkOrderSearchUser(workOrderJSON.optJSONObject("host"));
    company            = new WorkOrderSearchCompany(workOrderJSON.optJSONObject("client_company"));

    // destinationPoint stays null when there is no "destination_center" object.
    JSONObject dest = workOrderJSON.optJSONObject("destination_center");
    if (dest != null) {
      JSONArray coordinates = dest.optJSONArray("coordinates");
      destinationPoint   = new GSPosition(coordinates);
    }

    JSONObject policyJSON = workOrderJSON.optJSONObject("policy");
    if (policyJSON != null) {
      policy = new WorkOrderPolicy(policyJSON);
    } else {
      // policy may be null here, unlike WorkOrderDetail; isGartavexOne handles that case.
      policy = null;
    }
  }

  /**
   * Reads values in exactly the order writeToParcel writes them, and changing one without the
   * other corrupts every later field. Fields that are not written stay null, so on an unparcelled
   * object getClient, getHost, getCompany, getDestinationPoint and getPolicy return null, and
   * isGartavexOne returns false.
   */
  protected WorkOrderSearch(Parcel in) {
    active             = in.readByte() != 0;
    allocatedHours     = in.readDouble();
    channelUID         = in.readString();
    clientDestination  = in.readString();
    clientFromLocation = in.readString();
    id                 = in.readInt();
    stage              = in.readString();
    state              = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The flag is stored as a byte, 1 for true and 0 for false, and any nonzero byte reads back as
    // true.
    dest.writeByte((byte) (active ? 1 : 0));
    dest.writeDouble(allocatedHours);
    dest.writeString(channelUID);
    dest.writeString(clientDestination);
    dest.writeString(clientFromLocation);
    dest.writeInt(id);
    dest.writeString(stage);
    dest.writeString(state);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public boolean isActive() {
    return active;
  }

  public double getAllocatedHours() {
    return allocatedHours;
  }

  public String getChannelUID() {
    return channelUID;
  }

  public String getClientDestination() {
    return clientDestination;
  }

  @Nullable
  public String getClientFromLocation() {
    return clientFromLocation;
  }

  public int getId() {
    return id;
  }

  public String getStage() {
    return stage;
  }

  public String getState() {
    return state;
  }

  public WorkOrderSearchUser getClient() {
    return client;
  }

  public WorkOrderSearchUser getHost() {
    return host;
  }

  public WorkOrderSearchCompany getCompany() {
    return company;
  }

  public GSPosition getDestinationPoint() {
    return destinationPoint;
  }

  public WorkOrderPolicy getPolicy() {
    return policy;
  }

  /**
   * Matches the state case-insensitively, and a null state returns false.
   */
  public boolean requiresOnboarding() {
    return "New".equalsIgnoreCase(state);
  }

  /**
   * Android looks up this public static CREATOR field to rebuild instances from a Parcel. newArray
   * lets it create typed arrays of them.
   */
  public static final Parcelable.Creator<WorkOrderSearch> CREATOR = new Parcelable.Creator<WorkOrderSearch>() {
    @Override
    public WorkOrderSearch createFromParcel(Parcel in) {
      return new WorkOrderSearch(in);
    }

    @Override
    public WorkOrderSearch[] newArray(int size) {
      return new WorkOrderSearch[size];
    }
  };
}
