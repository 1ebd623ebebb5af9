/*
 * Loads everything a provider card screen shows through a chain of asynchronous callbacks: the
 * client work order, then the work-order feature policy, then the client profile, then either the
 * provider page fetched from the server or a ProviderData the caller already holds, and finally
 * the support tickets for that provider and work order. Each step starts only from the success
 * callback of the step before it, and a failure goes to handleError and ends the chain. Ticket
 * conversations are tracked in ticketMap, whose entries observe each channel's unread count and
 * keep unreadCountData equal to their sum. A separate path toggles the provider's favorite state
 * on the server.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.data.providers.ProviderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.tickets.ITicketChannel;
import com.gartavex.gartavex.twilio.tickets.ITickets;
import com.gartavex.gartavex.twilio.tickets.Tickets;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderViewModel extends AbstractViewModel {
    /**
     * Posted through NotificationCenter after a favorite toggle succeeds, so that other screens
     * can refresh.
     */
    public static final String NOTIFICATION_FAVORITEUPDATED = "NOTIFICATION_FAVORITEUPDATED";

    private MutableLiveData<Boolean> favoriteData;
    private MutableLiveData<ProviderData> providerData;
    private MutableLiveData<UserProfile> userProfileData;
    private MutableLiveData<Boolean> hasSupportData;
    private MutableLiveData<Integer> unreadCountData;

    /**
     * Keyed by ticket SID. The map is rebuilt on each support load and emptied in onCleared, and
     * each entry that has received a channel observes that channel's unread count until it is
     * removed.
     */
    private HashMap<String, Ticket> ticketMap = new HashMap<>();

    /**
     * While false, setFavoriteState may overwrite favoriteData; once true, calls to it are
     * ignored.
     */
    private boolean hasUpdated = false;
    /**
     * Set while a favorite POST or DELETE is in flight so that a second tap cannot send an
     * overlapping request; both callbacks clear it.
     */
    private boolean inRequest = false;

    public ProviderViewModel() {
        // watched properties
        favoriteData = new MutableLiveData<>();
        // Starts as not favorite. unreadCountData starts at 0, while the other values stay null
        // until the load chain fills them.
        favoriteData.setValue(false);

        providerData = new MutableLiveData<>();
        providerData.setValue(null);

        userProfileData = new MutableLiveData<>();
        userProfileData.setValue(null);

        hasSupportData = new MutableLiveData<>();
        hasSupportData.setValue(null);

        unreadCountData = new MutableLiveData<>();
        unreadCountData.setValue(0);
    }

    /**
     * The work order ID is needed later to filter support tickets, so it is fetched first and
     * passed to the private overload together with the provider and page IDs.
     */
    public void loadProviderCard(String providerID, int pageID) {
        // first load the client work order, then the features, the profile and the provider card

        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail workOrder) {
                loadProviderCard(workOrder.getId(), providerID, pageID);
            }
        });
    }

    /**
     * hasSupportData is set before the profile request, so observers can see it before the
     * provider itself arrives.
     */
    private void loadProviderCard(int woid, String providerID, int pageID) {
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderPolicy data) {
                // does the the work order have support enabled
                boolean hasSupport = (data.getFeatureSet() & WorkOrderFeatures.hasInBox) != 0;
                // The feature set is a bit mask: support is on when the hasInBox bit is set,
                // whatever other bits are present.
                hasSupportData.setValue(hasSupport);

                ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }

                    @Override
                    public void success(UserProfile userProfile) {
                        userProfileData.setValue(userProfile);
                        // Builds the page path from the two IDs; for example, provider "abc" and
                        // page 3 give service-providers/abc/pages/3.
                        String path = "service-providers/" + providerID + "/pages/" + pageID;
                        Network.shared.request("GET", path, true, false, new Network.Callback() {
                            @Override
                            public void success(int code, Object response) {
                                // The response is read as a JSON object. providerData is published
                                // before tickets are requested, so the card can render without
                                // waiting for them.
                                ProviderData data = new ProviderData((JSONObject) response);
                                providerData.setValue(data);

                                // at this point we have everything we need to start
                                // loading up support tickets
                                if (data.hasSupportTab()) {
                                    // Tickets are requested only when the page has a support tab,
                                    // and they use the provider's internal numeric ID rather than
                                    // the string ID passed in.
                                    loadProviderSupport(woid, data.getServiceProvider().getInternalID());
                                }
                            }

                            @Override
                            public void failure(NetworkError error) {
                                handleError(error);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Follows the same chain as the ID-based loader but skips the provider page request, because
     * the caller already supplies the ProviderData.
     */
    public void loadProviderCard(ProviderData data) {
        // first load the client work order, then the features and the profile

        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail workOrder) {
                loadProviderCard(workOrder.getId(), data);
            }
        });
    }

    public void loadProviderCard(int woid, ProviderData data) {
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderPolicy policy) {
                // does the the work order have support enabled
                boolean hasSupport = (policy.getFeatureSet() & WorkOrderFeatures.hasInBox) != 0;
                hasSupportData.setValue(hasSupport);

                ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }

                    @Override
                    public void success(UserProfile userProfile) {
                        userProfileData.setValue(userProfile);
                        // Here providerData is set only after the profile arrives, so observers
                        // receive both together.
                        providerData.setValue(data);

                        // at this point we have everything we need to start
                        // loading up support tickets
                        if (data.hasSupportTab()) {
                            loadProviderSupport(woid, data.getServiceProvider().getInternalID());
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries tickets filtered by both provider and work order; for example, provider 12 and work
     * order 7 give tickets?filter[service_provider_id]=12&filter[work_order_id]=7. The parsed
     * result is then passed to the overload below.
     */
    public void loadProviderSupport(int workOrderID, int serviceProviderID) {
        String path = "tickets?filter[service_provider_id]=" + serviceProviderID + "&filter[work_order_id]=" + workOrderID;
        Network.shared.request("GET", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                InboxSupportProvider results = InboxSupportProvider.process((JSONObject) response);
                loadProviderSupport(results);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    /**
     * Replaces the tracked tickets with the given list. It may run again on a reload, so the old
     * entries must release their channels first.
     */
    public void loadProviderSupport(InboxSupportProvider results) {
        // detach the old tickets and clear the ticket map
        for (Ticket ticket: ticketMap.values()) {
            // Marking the old entry unused makes a late conversation callback for it do nothing,
            // and removing the observer stops its channel from changing the total.
            ticket.inuse = false;
            if (ticket.channel != null) {
                ticket.channel.getUnreadCount().removeObserver(ticket);
            }
        }
        ticketMap.clear();

        // Conversations are looked up through the shared community ticket client.
        ITickets tickets = Tickets.shared.getCommunity();

        for (InboxSupportTicket ticket: results.tickets) {
            final String ticketSID = ticket.ticketSID;
            final Ticket localTicket = new Ticket();
            localTicket.inuse = true;
            // If a SID appears twice in the results, the later entry replaces the earlier one in
            // the map, so only the later one is counted.
            ticketMap.put(ticketSID, localTicket);

            // load up the conversation
            tickets.getConversation(ticketSID, (iTicketChannel) -> {
                // Skips conversations that arrive after this ticket was dropped by a newer load or
                // by onCleared. Without this check, a stale channel would keep an observer
                // attached and add unread messages for tickets no longer shown.
                if (localTicket.inuse) {
                    localTicket.channel = iTicketChannel;
                    Integer unreadCount = iTicketChannel.getUnreadCount().getValue();
                    // A channel with no unread value yet counts as zero.
                    localTicket.unread = unreadCount == null ? 0 : unreadCount;

                    // observeForever is not tied to a lifecycle, so each observer must be removed
                    // explicitly on reload and in onCleared.
                    iTicketChannel.getUnreadCount().observeForever(localTicket);
                    // Recomputes the total so that the new ticket's initial count is included.
                    reloadCount();
                }
            });
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Detaches every channel observer when the view model is destroyed, since observeForever
        // observers would otherwise keep referencing this model.
        for (Ticket ticket: ticketMap.values()) {
            ticket.inuse = false;
            if (ticket.channel != null) {
                ticket.channel.getUnreadCount().removeObserver(ticket);
            }
        }
        ticketMap.clear();
    }

    /**
     * Sums unread over every tracked ticket, and entries whose conversation has not arrived yet
     * still hold 0. For example, tickets with 2 and 3 unread plus one still loading give 5.
     */
    private void reloadCount() {
        int total = 0;
        for (Ticket ticket: ticketMap.values()) {
            total += ticket.unread;
        }
        unreadCountData.setValue(total);
    }

    /**
     * Lets the screen seed the favorite flag, but only while hasUpdated is false.
     */
    public void setFavoriteState(boolean favorite) {
        if (!hasUpdated) {
            favoriteData.setValue(favorite);
        }
    }

    /**
     * Toggles the favorite on the server, sending a DELETE when the provider is currently a
     * favorite and a POST otherwise. It does nothing until both the profile and the provider have
     * loaded, or while a toggle is already running.
     */
    public void updateFavoriteState() {
        ProviderData data = getProviderData().getValue();
        UserProfile profile = getUserProfileData().getValue();
        if (profile == null)
            return;

        if (data == null)
            return;

        if (inRequest)
            return;

        inRequest = true;

        final Boolean storedFavorite = getFavoriteData().getValue();
        // A null stored value counts as not favorite, so the first toggle sends a POST.
        boolean wasFavorite = storedFavorite == null ? false : storedFavorite;

        JSONObject body = new JSONObject();
        try {
            body.put("resource_name", data.getResourceName());
            body.put("resource_id", data.getId());
        } catch (JSONException err) {}

        String method = wasFavorite ? "DELETE" : "POST";

        String path = "users/" + profile.getId() + "/favorites";
        Network.shared.request(method, path, true, body, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                inRequest = false;
                // The new state is the opposite of the value captured before the request; for
                // example, true before sends a DELETE and then becomes false. A failure leaves
                // favoriteData unchanged.
                favoriteData.setValue(!wasFavorite);
                NotificationCenter.shared.postNotification(NOTIFICATION_FAVORITEUPDATED, this);
            }

            @Override
            public void failure(NetworkError error) {
                inRequest = false;
                handleError(error);
            }
        });
    }

    /**
     * This model loads through the loadProviderCard methods instead, so the generic hook does
     * nothing.
     */
    @Override
    public void runNetworkRequest() {}

    /**
     * Observes one channel's unread count and mirrors it into unread. inuse becomes false once the
     * entry has been dropped.
     */
    private class Ticket implements Observer<Integer> {
        public ITicketChannel channel;
        public int unread;
        public boolean inuse;

        @Override
        public void onChanged(Integer integer) {
            // A null means there is no count yet, so it is stored as zero before the total is
            // rebuilt.
            unread = (integer == null) ? 0 : integer;
            reloadCount();
        }
    }

    public MutableLiveData<Boolean> getFavoriteData() {
        return favoriteData;
    }

    public MutableLiveData<ProviderData> getProviderData() {
        return providerData;
    }

    public MutableLiveData<UserProfile> getUserProfileData() {
        return userProfileData;
    }

    public MutableLiveData<Boolean> getHasSupportData() {
        return hasSupportData;
    }

    public MutableLiveData<Integer> getUnreadCountData() {
        return unreadCountData;
    }
}
