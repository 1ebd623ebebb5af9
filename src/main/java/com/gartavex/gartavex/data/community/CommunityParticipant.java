/*
 * Holds one conversation participant parsed from JSON: its mute and temporary flags plus an
 * optional nested community user. It round-trips through a Parcel, with writeToParcel writing
 * fields in the same order the Parcel constructor reads them.
 */
package com.gartavex.gartavex.data.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class CommunityParticipant implements Parcelable {
    public final int id;
    public final boolean muted;
    public final String sid;
    public final boolean temporary;
    public CommunityUser communityUser;

    public CommunityParticipant(JSONObject obj) {
        this.id = obj.optInt("id");
        // optBoolean yields false when the key is missing or not a boolean, so absent flags read
        // as not muted and not temporary.
        this.muted = obj.optBoolean("muted");
        this.sid = JSONUtils.getStringWithNull(obj,"sid");
        this.temporary = obj.optBoolean("temporary");

        obj = obj.optJSONObject("community_user");
        if (obj != null) {
            this.communityUser = new CommunityUser(obj);
        } else {
            this.communityUser = null;
        }
    }

    protected CommunityParticipant(Parcel in) {
        this.id = in.readInt();
        // Each flag travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        this.muted = in.readByte() != 0;
        this.sid = in.readString();
        this.temporary = in.readByte() != 0;
        this.communityUser = in.readParcelable(CommunityUser.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeByte((byte) (this.muted ? 1 : 0));
        dest.writeString(this.sid);
        dest.writeByte((byte) (this.temporary ? 1 : 0));
        dest.writeParcelable(this.communityUser, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommunityParticipant> CREATOR = new Creator<CommunityParticipant>() {
        @Override
        public CommunityParticipant createFromParcel(Parcel in) {
            return new CommunityParticipant(in);
        }

        @Override
        public CommunityParticipant[] newArray(int size) {
            return new CommunityParticipant[size];
        }
    };
}
