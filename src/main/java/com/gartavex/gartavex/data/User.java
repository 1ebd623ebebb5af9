package com.gartavex.gartavex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * A user as embedded in work orders, bookings and tickets; every field stays null when its key is
 * missing. The id is read as a string, so a numeric id such as 3789 becomes "3789".
 */
public class User extends UserData implements Parcelable {
    private String id;
    private String firstName;
    private String lastName;
    private String preferredName;
    private String email;
    private String avatar;
    private String intercomUserHash;

    /**
     * An empty user, for a work order with no host or client object.
     */
    public User() {
    }

    public User(JSONObject json) {
        id = JSONUtils.getStringWithNull(json, "id");
        firstName = JSONUtils.getStringWithNull(json, "first_name");
        lastName = JSONUtils.getStringWithNull(json, "last_name");
        preferredName = JSONUtils.getStringWithNull(json, "preferred_name");
        email = JSONUtils.getStringWithNull(json, "email");
        avatar = JSONUtils.getStringWithNull(json, "avatar");
        intercomUserHash = JSONUtils.getStringWithNull(json, "intercom_user_hash");
    }

    @Override
    public String getId() { return id; }

    @Override
    public String getFirstName() { return firstName; }

    @Override
    public String getLastName() { return lastName; }

    public String getPreferredName() { return preferredName; }

    public String getEmail() { return email; }

    public String getAvatar() { return avatar; }

    public String getIntercomUserHash() { return intercomUserHash; }

    //region Parcel

    protected User(Parcel in) {
        // Read in exactly the order writeToParcel writes. A field added to one but not at the same
        // place in the other shifts every later field.
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        preferredName = in.readString();
        email = in.readString();
        avatar = in.readString();
        intercomUserHash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match User(Parcel). writeString carries null, so missing fields stay null
        // across the parcel.
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(preferredName);
        dest.writeString(email);
        dest.writeString(avatar);
        dest.writeString(intercomUserHash);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    //endregion
}
