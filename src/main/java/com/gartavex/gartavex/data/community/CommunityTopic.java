/*
 * Parses a topic, a name and id plus an array of conversations, from JSON and parcels it. The
 * Parcel form writes the conversation count followed by each conversation via writeParcelable. The
 * Parcel constructor reads the count first to size the array, then reads the elements back in the
 * same order. Each conversation may carry a topic of its own, so a nested tree of topics and
 * conversations is written and read depth-first.
 */
package com.gartavex.gartavex.data.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Topic holding a list of conversations.
 */
public class CommunityTopic implements Parcelable {
    public final String name;
    public final int id;
    public final CommunityConversation[] conversations;

    public CommunityTopic(JSONObject obj) {
        this.name = JSONUtils.getStringWithNull(obj,"name");
        this.id = obj.optInt("id");

        ArrayList<CommunityConversation> topics = new ArrayList<>();
        // A missing array or non-object entries are skipped, so conversations is empty but never
        // null; writeToParcel depends on this when it writes the array length.
        JSONArray array = obj.optJSONArray("conversations");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    topics.add(new CommunityConversation(o));
                }
            }
        }
        this.conversations = topics.toArray(new CommunityConversation[0]);
    }

    protected CommunityTopic(Parcel in) {
        this.name = in.readString();
        this.id = in.readInt();
        // The count prefix comes first; a value of 3 means three parcelable records follow.
        int len = in.readInt();
        this.conversations = new CommunityConversation[len];
        for (int i = 0; i < len; i++) {
            conversations[i] = in.readParcelable(CommunityConversation.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.id);
        dest.writeInt(this.conversations.length);
        for (int i=0; i < this.conversations.length; i++) {
            dest.writeParcelable(this.conversations[i], flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommunityTopic> CREATOR = new Creator<CommunityTopic>() {
        @Override
        public CommunityTopic createFromParcel(Parcel in) {
            return new CommunityTopic(in);
        }

        @Override
        public CommunityTopic[] newArray(int size) {
            return new CommunityTopic[size];
        }
    };
}
