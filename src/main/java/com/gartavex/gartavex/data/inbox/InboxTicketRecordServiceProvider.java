/*
 * Holds a service provider's active flag, ids, name, avatar and category from JSON and carries
 * them through a Parcel. Unlike the optional children elsewhere in this package, the category is
 * never null after JSON parsing. A missing or non-object "service_category" yields the fallback
 * category instead.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class InboxTicketRecordServiceProvider implements Parcelable {

    public final boolean active;
    /**
     * The public id is kept as a string read with optString, while internal_id is a separate
     * integer.
     */
    public final String id;
    public final int internalId;
    public final String name;
    public final String avatar;

    public final InboxTicketRecordServiceCategory category;

    public InboxTicketRecordServiceProvider(JSONObject jsonObject) {
        // optBoolean gives false when "active" is missing.
        active = jsonObject.optBoolean("active");
        id = jsonObject.optString("id");
        internalId = jsonObject.optInt("internal_id");
        name = JSONUtils.getStringWithNull(jsonObject, "name");
        avatar = JSONUtils.getStringWithNull(jsonObject, "avatar");

        //region Category

        JSONObject categoryJsonObject = jsonObject.optJSONObject("service_category");
        // Example: {"name":"A"} with no category yields a category with id -1 and name "Service
        // Company".
        if (categoryJsonObject == null) {
            category = new InboxTicketRecordServiceCategory();
        } else {
            category = new InboxTicketRecordServiceCategory(categoryJsonObject);
        }

        //endregion
    }

    //region Parcel

    protected InboxTicketRecordServiceProvider(Parcel in) {
        // The boolean travels as a single byte; any nonzero byte reads back as true.
        active = in.readByte() != 0;
        id = in.readString();
        internalId = in.readInt();
        name = in.readString();
        avatar = in.readString();
        // The category is read last, after the avatar, matching writeToParcel.
        category = in.readParcelable(InboxTicketRecordServiceCategory.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(id);
        dest.writeInt(internalId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeParcelable(category, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InboxTicketRecordServiceProvider> CREATOR = new Creator<InboxTicketRecordServiceProvider>() {
        @Override
        public InboxTicketRecordServiceProvider createFromParcel(Parcel in) {
            return new InboxTicketRecordServiceProvider(in);
        }

        @Override
        public InboxTicketRecordServiceProvider[] newArray(int size) {
            return new InboxTicketRecordServiceProvider[size];
        }
    };

    //endregion
}
