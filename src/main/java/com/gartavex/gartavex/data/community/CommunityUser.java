/*
 * Parses a community user (id, sid, online flag and an optional user profile) from JSON and
 * parcels it. Only id, sid and the online flag are written to the Parcel. The Parcel constructor
 * therefore sets user to null, and a copy passed through a Parcel carries no profile.
 */
package com.gartavex.gartavex.data.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class CommunityUser implements Parcelable {
    public final int id;
    public final String sid;
    public final boolean isOnline;
    public final UserProfile user;

    public CommunityUser(JSONObject obj) {
        this.id = obj.optInt("id");
        this.sid = JSONUtils.getStringWithNull(obj, "sid");
        // A missing "is_online" key reads as false.
        this.isOnline = obj.optBoolean("is_online");

        JSONObject u = obj.optJSONObject("user");
        if (u != null) {
            this.user = new UserProfile(u, false);
        } else {
            this.user = null;
        }
    }

    protected CommunityUser(Parcel in) {
        this.id = in.readInt();
        this.sid = in.readString();
        // The online flag is a single byte, with nonzero meaning true, mirroring the write in
        // writeToParcel.
        this.isOnline = in.readByte() != 0;
        this.user = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.sid);
        dest.writeByte((byte) (this.isOnline ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommunityUser> CREATOR = new Creator<CommunityUser>() {
        @Override
        public CommunityUser createFromParcel(Parcel in) {
            return new CommunityUser(in);
        }

        @Override
        public CommunityUser[] newArray(int size) {
            return new CommunityUser[size];
        }
    };
}
