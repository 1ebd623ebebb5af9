/*
 * Wraps an inbox entry as the message data plus an optional resource, both read from the entry's
 * "data" object, and passes both through a Parcel as nested parcelables.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class InboxItem implements Parcelable {

    //region external members

    public final InboxDataItem item;

    public final InboxItemResource resource;

    //endregion

    //regions constructors

    public InboxItem(@NonNull JSONObject item) {

        // The payload sits under "data"; the resource is read from inside that same object, not
        // from the top level.
        final JSONObject json = item.optJSONObject("data");

        this.item = new InboxDataItem(json);

        final JSONObject json_resource = json.optJSONObject("resource");

        // Resource is null when "data" has no "resource" object.
        if (json_resource != null) {
            this.resource = new InboxItemResource(json_resource);
        }
        else {
            this.resource = null;
        }

    }

    //endregion

    //region Parcelable implementation


    protected InboxItem(Parcel in) {
        // Reads must follow the write order in writeToParcel: item first, then resource.
        item = in.readParcelable(InboxDataItem.class.getClassLoader());
        resource = in.readParcelable(InboxItemResource.class.getClassLoader());
    }

    public static final Creator<InboxItem> CREATOR = new Creator<InboxItem>() {
        @Override
        public InboxItem createFromParcel(Parcel in) {
            return new InboxItem(in);
        }

        @Override
        public InboxItem[] newArray(int size) {
            return new InboxItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(item, flags);
        dest.writeParcelable(resource, flags);
    }

    //endregion

}
