/*
 * Drives one support ticket conversation, either an existing ticket or a new one still being
 * written. setTicket stores the ticket, loads the client profile, and asks the shared ticket
 * community for that ticket's conversation channel. setNewTicket instead publishes a placeholder
 * closed channel. Its submit hook POSTs a new ticket built from the stored work order and provider
 * IDs, then swaps in the real conversation channel once it arrives. setClosedState changes a
 * ticket's status, and both new tickets and status changes post a refresh notification.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.data.inbox.InboxTicket;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.tickets.ITicketChannel;
import com.gartavex.gartavex.twilio.tickets.ITickets;
import com.gartavex.gartavex.twilio.tickets.Tickets;
import com.gartavex.gartavex.twilio.tickets.closedticket.ClosedTicketChannel;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxTicketViewModel extends AbstractViewModel {
    /**
     * Name of the notification posted after a ticket is created or its status changes.
     */
    public static final String NOTIFICATION_REFRESH_TICKETS = "refresh_tickets";

    /**
     * Null while a new ticket is being drafted; holds the ticket once it is set or created.
     */
    private MutableLiveData<InboxTicket> ticketData;
    private MutableLiveData<ITicketChannel> channelData;
    /**
     * Null after setTicket. After a successful status change it holds true for closed and false
     * for open.
     */
    private MutableLiveData<Boolean> ticketState;
    /**
     * True from just before the create POST until its conversation channel arrives or the POST
     * fails.
     */
    private MutableLiveData<Boolean> creatingTicket;
    private ITickets tickets;
    /**
     * Set from the client profile's ID each time a profile loads.
     */
    private String userID;
    private int workOrderID;
    private int providerID;


    public InboxTicketViewModel() {
        ticketData = new MutableLiveData<>();
        channelData = new MutableLiveData<>();
        ticketState = new MutableLiveData<>();
        creatingTicket = new MutableLiveData<>();
    }

    /**
     * Resets the status and creating flags before loading the channel, so values left from a
     * previous ticket are not shown.
     */
    public void setTicket(int workID, InboxTicket data) {
        workOrderID = workID;
        ticketData.setValue(data);
        ticketState.setValue(null);
        creatingTicket.setValue(false);
        refreshChannelData();
    }

    /**
     * Stores the IDs before the profile loads, because createNewTicket reads them later when the
     * first message is submitted.
     */
    public void setNewTicket(int workID, int providerId) {
        ticketData.setValue(null);
        providerID = providerId;
        workOrderID = workID;
        creatingTicket.setValue(false);

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {
                userID = data.getId();

                // The placeholder channel hands each submitted message, with the completion it
                // wants run, to createNewTicket.
                ClosedTicketChannel channel = new ClosedTicketChannel(userID, new ClosedTicketChannel.OnSubmitEvent() {
                    @Override
                    public void onSubmit(String msg, Runnable completion) {
                        // create a new ticket
                        createNewTicket(msg, completion);
                    }
                });
                channelData.setValue(channel);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void refreshChannelData() {
        // Without a ticket there is no ticket SID to look up, so nothing is loaded.
        InboxTicket data = ticketData.getValue();
        if (null == data)
            return;

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile profile) {
                userID = profile.getId();
                // The community is fetched on each load and kept in tickets; the channel then
                // arrives asynchronously through the callback.
                tickets = Tickets.shared.getCommunity();

                tickets.getConversation(data.getTicketSID(), iTicketChannel -> channelData.setValue(iTicketChannel));
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void createNewTicket(String message, Runnable completion) {
        // Worked: work order 42, provider 7 and "Hello" give
        // {"work_order_id":42,"service_provider_id":7,"message":"Hello"}.
        try {
            JSONObject packet = new JSONObject();
            packet.put("work_order_id", workOrderID);
            packet.put("service_provider_id", providerID);
            packet.put("message", message);
            // creatingTicket is raised only after the packet is complete, so a JSONException from
            // put leaves it unchanged while completion still runs.
            creatingTicket.setValue(true);

            Network.shared.request("POST", "tickets", true, packet, new Network.Callback() {
                @Override
                public void success(int statusCode, Object data) {
                    InboxSupportTicket ticket = InboxSupportTicket.parse((JSONObject) data);
                    // The parsed ticket replaces the draft's null, then its conversation is looked
                    // up by the ticket's SID.
                    ticketData.setValue(ticket);
                    tickets = Tickets.shared.getCommunity();
                    tickets.getConversation(ticket.ticketSID, iTicketChannel -> {
                        channelData.setValue(iTicketChannel);
                        // The creating flag is cleared only when the channel arrives, not when the
                        // POST returns.
                        creatingTicket.setValue(false);
                    });

                    // Here this is the anonymous Network.Callback, not the view model, so that
                    // object is the notification's sender.
                    NotificationCenter.shared.postNotification(NOTIFICATION_REFRESH_TICKETS, this);
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                    // On failure the submitter's completion runs and the creating flag drops back
                    // to false.
                    completion.run();
                    creatingTicket.setValue(false);
                }
            });

        } catch (JSONException e) {
            completion.run();
        }
    }

    /**
     * Nothing loads on a generic refresh; data comes only from setTicket and setNewTicket.
     */
    @Override
    public void runNetworkRequest() {

    }

    public MutableLiveData<ITicketChannel> getChannelData() {
        return channelData;
    }

    public MutableLiveData<Boolean> getTicketState() {
        return ticketState;
    }

    public MutableLiveData<InboxTicket> getTicketData() {
        return ticketData;
    }

    public MutableLiveData<Boolean> getCreatingTicket() {
        return creatingTicket;
    }

    /**
     * Sets the ticket status on the server to closed or open.
     *
     * @param isClosed - close ticket or open ticket.
     */
    public void setClosedState(boolean isClosed) {
        // Needs a loaded ticket; with none, no request is sent.
        InboxTicket ticket = ticketData.getValue();
        if (null == ticket)
            return;

        try {
            // Ticket 15 gives "tickets/15", with the body {"status":"closed"} when closing.
            String endpoint = "tickets/" + ticket.getTicketID();
            JSONObject packet = new JSONObject();
            packet.put("status", isClosed ? "closed" : "open");

            Network.shared.request("PATCH", endpoint, true, packet, new Network.Callback() {
                @Override
                public void success(int statusCode, Object data) {
                    // The sender is again the callback object. ticketState changes only after the
                    // server accepts the new status.
                    NotificationCenter.shared.postNotification(NOTIFICATION_REFRESH_TICKETS, this);
                    ticketState.setValue(isClosed);
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });

        } catch (JSONException e) {
            // if any conversion/packet errors occur... just fail silently
        }
    }

    public void createNewTicket(Callback<InboxSupportTicket> completionCallback) {

    }
}
