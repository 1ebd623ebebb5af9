/*
 * Builds a conversation record (id, name, sid, participants and an optional topic) from a JSON
 * object and carries it between Android components as a Parcelable. The JSON constructor and the
 * Parcel constructor fill the same fields. The Parcel constructor must read them in exactly the
 * order writeToParcel writes them. Participants and topic are parsed and parceled by their own
 * classes. A topic can itself hold conversations, so both parsing and parceling recurse through
 * the nested structure.
 */
package com.gartavex.gartavex.data.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityConversation implements Parcelable {
    public final int id;
    public final String name;
    public final String sid;
    public CommunityParticipant[] participants;
    public CommunityTopic topic;

    public CommunityConversation(JSONObject obj) {
        this.id = obj.optInt("id");
        this.name = JSONUtils.getStringWithNull(obj, "name");
        this.sid = JSONUtils.getStringWithNull(obj, "sid");

        ArrayList<CommunityParticipant> participants = new ArrayList<>();
        // A missing array and any entry that is not an object are skipped. For example, [{...}, 5,
        // {...}] yields two participants, and no array yields an empty array rather than null.
        JSONArray array = obj.optJSONArray("participants");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    participants.add(new CommunityParticipant(o));
                }
            }
        }
        this.participants = participants.toArray(new CommunityParticipant[0]);

        // obj is reused for the nested topic; every top-level field has already been read, so the
        // original object is no longer needed.
        obj = obj.optJSONObject("topic");
        if (obj != null) {
            this.topic = new CommunityTopic(obj);
        } else {
            this.topic = null;
        }
    }

    protected CommunityConversation(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.sid = in.readString();
        // The order is int, two strings, typed array, then parcelable, matching the writes below.
        this.participants = in.createTypedArray(CommunityParticipant.CREATOR);
        this.topic = in.readParcelable(CommunityTopic.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.sid);
        dest.writeTypedArray(this.participants, flags);
        dest.writeParcelable(this.topic, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommunityConversation> CREATOR = new Creator<CommunityConversation>() {
        @Override
        public CommunityConversation createFromParcel(Parcel in) {
            return new CommunityConversation(in);
        }

        @Override
        public CommunityConversation[] newArray(int size) {
            return new CommunityConversation[size];
        }
    };
}
