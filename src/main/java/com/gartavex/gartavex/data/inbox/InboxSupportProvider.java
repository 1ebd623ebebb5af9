package com.gartavex.gartavex.data.inbox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the tickets of a single provider.
 */
public class InboxSupportProvider {

	public final int					id;
    public final String                 providerName;
    public final InboxSupportTicket[]   tickets;

    public InboxSupportProvider(int id, String providerName, InboxSupportTicket[] tickets) {
        this.id = id;
        this.providerName = providerName;
        this.tickets = tickets;
    }

    /**
     * The id and name are taken from the first valid record only. The id is the provider's
     * internalId, as InboxSupportData and the tickets filter use it. A missing or empty array
     * gives id 0, a null name and no tickets.
     */
    public static InboxSupportProvider process(JSONObject json) {
        final JSONArray ticketArray = json.optJSONArray("data");

        if (ticketArray != null && ticketArray.length() != 0) {
            ArrayList<InboxSupportTicket> list = new ArrayList<>();
            int length = ticketArray.length();
            int providerID = 0;
            String providerName = null;

            for(int ii = 0; ii < length; ii++) {
                JSONObject ticketObj = ticketArray.optJSONObject(ii);
                if (ticketObj != null) {
                    InboxTicketRecord record = new InboxTicketRecord(ticketObj);
                    // The name is used as the "seen first record" flag, so a null name makes a
                    // later record overwrite both values.
                    if (providerName == null && record.serviceProvider != null) {
                        providerID = record.serviceProvider.internalId;
                        providerName = record.serviceProvider.name;
                    }
                    InboxSupportTicket ticket = new InboxSupportTicket(record);
                    list.add(ticket);
                }
            }

            InboxSupportTicket[] array = list.toArray(new InboxSupportTicket[list.size()]);
            return new InboxSupportProvider(providerID, providerName, array);
        } else {
            return new InboxSupportProvider(0, null, new InboxSupportTicket[0]);
        }
    }
}
