/*
 * Turns a JSON inbox ticket into an immutable record that Android can pass between components as a
 * Parcelable. The JSON constructor reads three scalar fields and builds a nested record for each
 * of five optional child objects. A field is left null when its child is absent. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so adding or moving
 * a field means changing both methods.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class InboxTicketRecord implements Parcelable {

    public final int id;
    public final String status;
    public final String referenceNumber;

    public final InboxTicketRecordCompany company;
    public final InboxTicketRecordConversation conversation;
    public final InboxTicketRecordServiceProvider serviceProvider;
    public final InboxTicketRecordTransferree transferree;
    public final InboxTicketRecordWorkOrder workOrder;

    public InboxTicketRecord(JSONObject jsonObject) {
        // optInt gives 0 when "id" is missing or not numeric.
        id = jsonObject.optInt("id");
        status = JSONUtils.getStringWithNull(jsonObject, "status");
        referenceNumber = JSONUtils.getStringWithNull(jsonObject, "reference_number");

        //region Company

        JSONObject companyJsonObject = jsonObject.optJSONObject("company");
        // optJSONObject returns null both for a missing key and for a value that is not an object,
        // such as JSON null or a string; each child below follows the same pattern.
        if (companyJsonObject == null) {
            company = null;
        } else {
            company = new InboxTicketRecordCompany(companyJsonObject);
        }

        //endregion

        //region Conversation

        JSONObject conversationJsonObject = jsonObject.optJSONObject("conversation");
        if (conversationJsonObject == null) {
            conversation = null;
        } else {
            conversation = new InboxTicketRecordConversation(conversationJsonObject);
        }

        //endregion

        //region Service Provider

        JSONObject serviceProviderJsonObject = jsonObject.optJSONObject("service_provider");
        if (serviceProviderJsonObject == null) {
            serviceProvider = null;
        } else {
            serviceProvider = new InboxTicketRecordServiceProvider(serviceProviderJsonObject);
        }

        //endregion

        //region Transferree

        JSONObject transferreeJsonObject = jsonObject.optJSONObject("transferee");
        if (transferreeJsonObject == null) {
            transferree = null;
        } else {
            transferree = new InboxTicketRecordTransferree(transferreeJsonObject);
        }

        //endregion

        //region Work Order

        JSONObject workOrderJsonObject = jsonObject.optJSONObject("work_order");
        if (workOrderJsonObject == null) {
            workOrder = null;
        } else {
            workOrder = new InboxTicketRecordWorkOrder(workOrderJsonObject);
        }

        //endregion
    }

    //region Parcel

    protected InboxTicketRecord(Parcel in) {
        // Order must mirror writeToParcel: id, status, reference number, then the five children; a
        // mismatch misreads every later field.
        id = in.readInt();
        status = in.readString();
        referenceNumber = in.readString();
        // Each child is read with its own class loader so the framework can find that class's
        // CREATOR; a child written as null reads back as null.
        company = in.readParcelable(InboxTicketRecordCompany.class.getClassLoader());
        conversation = in.readParcelable(InboxTicketRecordConversation.class.getClassLoader());
        serviceProvider = in.readParcelable(InboxTicketRecordServiceProvider.class.getClassLoader());
        transferree = in.readParcelable(InboxTicketRecordTransferree.class.getClassLoader());
        workOrder = in.readParcelable(InboxTicketRecordWorkOrder.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(status);
        dest.writeString(referenceNumber);
        dest.writeParcelable(company, flags);
        dest.writeParcelable(conversation, flags);
        dest.writeParcelable(serviceProvider, flags);
        dest.writeParcelable(transferree, flags);
        dest.writeParcelable(workOrder, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this public static field by name when rebuilding a ticket from a Parcel.
     */
    public static final Creator<InboxTicketRecord> CREATOR = new Creator<InboxTicketRecord>() {
        @Override
        public InboxTicketRecord createFromParcel(Parcel in) {
            return new InboxTicketRecord(in);
        }

        @Override
        public InboxTicketRecord[] newArray(int size) {
            return new InboxTicketRecord[size];
        }
    };

    //endregion
}
