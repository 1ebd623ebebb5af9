/*
 * Describes one conversation participant with an id, a sid, and an optional user and service
 * provider. Each of the two optional parts is built from its own JSON object and left null when
 * that object is absent. The JSON constructor builds the user first, but the parcel carries the
 * service provider first. The Parcel constructor must keep matching writeToParcel, not the JSON
 * order.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class InboxTicketRecordParticipant implements Parcelable {

    public final int id;
    public final String sid;
    public final InboxTicketRecordServiceProvider serviceProvider;
    public final User user;

    public InboxTicketRecordParticipant(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        sid = JSONUtils.getStringWithNull(jsonObject, "sid");

        //region User

        JSONObject userJsonObject = jsonObject.optJSONObject("user");
        if (userJsonObject == null) {
            user = null;
        } else {
            user = new User(userJsonObject);
        }

        //endregion

        //region Service Provider

        JSONObject serviceProviderJsonObject = jsonObject.optJSONObject("service_provider");
        // A participant can have a user, a service provider, both or neither; nothing here
        // requires either.
        if (serviceProviderJsonObject == null) {
            serviceProvider = null;
        } else {
            serviceProvider = new InboxTicketRecordServiceProvider(serviceProviderJsonObject);
        }

        //endregion
    }

    //region Parcel

    protected InboxTicketRecordParticipant(Parcel in) {
        id = in.readInt();
        sid = in.readString();
        // Service provider precedes user here and in writeToParcel; changing the order on one side
        // alone would hand the user's bytes to the wrong CREATOR.
        serviceProvider = in.readParcelable(InboxTicketRecordServiceProvider.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(sid);
        dest.writeParcelable(serviceProvider, flags);
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InboxTicketRecordParticipant> CREATOR = new Creator<InboxTicketRecordParticipant>() {
        @Override
        public InboxTicketRecordParticipant createFromParcel(Parcel in) {
            return new InboxTicketRecordParticipant(in);
        }

        @Override
        public InboxTicketRecordParticipant[] newArray(int size) {
            return new InboxTicketRecordParticipant[size];
        }
    };

    //endregion
}
