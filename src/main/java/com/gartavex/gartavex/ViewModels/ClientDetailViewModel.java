/*
 * Loads everything the client-detail screen shows, as one chain of requests started by
 * setWorkOrderID. The chain fetches the logged-in user, then the work order by ID, then that work
 * order's bookings from now on, then the client's profile; the chat channel is fetched alongside
 * the bookings. Each step publishes its result to its own LiveData before the next step starts. A
 * failure in the user, work order or client step goes to handleError and ends the chain. A booking
 * failure does not end it: the client profile still loads.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.BookingList;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.TimeService;
import com.gartavex.gartavex.utils.URLParser;

import java.util.Date;

import org.json.JSONObject;

public class ClientDetailViewModel extends AbstractViewModel
{
    /**
     * Zero means no work order has been set yet; runNetworkRequest does nothing until
     * setWorkOrderID gives a non-zero value.
     */
    private int workOrderID;

    private MutableLiveData<WorkOrderDetail> workOrderViewData = new MutableLiveData<>();
    private MutableLiveData<UserProfile> userProfileViewData = new MutableLiveData<>();
    private MutableLiveData<IChatChannel> chatChannelViewData = new MutableLiveData<>();
    private MutableLiveData<Booking> nextBookingViewData = new MutableLiveData<>();
    private MutableLiveData<Boolean> hasBookingViewData = new MutableLiveData<>();
    private MutableLiveData<UserProfile> hostProfileViewData = new MutableLiveData<>();
    
    public ClientDetailViewModel()
    {
        // Every LiveData is given a value up front, so observers get null or false at once instead
        // of waiting for the first result.
        workOrderViewData.setValue(null);
        userProfileViewData.setValue(null);
        chatChannelViewData.setValue(null);
        nextBookingViewData.setValue(null);
        // Starts false and becomes true once the booking request finishes, whether it succeeds or
        // fails, so it marks that the lookup is done rather than that a booking exists.
        hasBookingViewData.setValue(false);
        hostProfileViewData.setValue(null);
    }
    
    @Override
    public void runNetworkRequest()
    {
        if (workOrderID == 0) return;
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }

            @Override
            public void success(UserProfile success) {
                // The work order request starts only after the host profile has loaded, so the
                // host is always published first.
                hostProfileViewData.setValue(success);
                loadWorkOrderData();
            }
        });
    }

    private void loadWorkOrderData()
    {
        ProfileStore.shared.getWorkOrder(workOrderID, true, new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail wodata)
            {
                workOrderViewData.setValue(wodata);
                // The channel lookup runs on its own and is not awaited, so the channel may arrive
                // before or after the booking and client results.
                Chat.shared.getChannel(wodata.getChannelUID(), channel -> {
                    chatChannelViewData.setValue(channel);
                });
                loadNextBooking(wodata);
            }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });
    }

    private void loadNextBooking(WorkOrderDetail wodata)
    {
        // The same instant is used for the query's start_date and for choosing the next booking,
        // so both agree on what "now" is.
        final Date now = new Date();
        final String currentTime = DateTimeUtils.formatISODateTime(now);
        // The formatted time is URL-encoded so any characters that are reserved in a query string
        // are escaped before the time goes into the path.
        final String encodedTime = URLParser.urlEncode(currentTime);
        // For work order 42 this gives "work-orders/42/bookings?start_date=<encoded
        // time>&per_page=5", which asks for at most five bookings.
        final String path = "work-orders/" + wodata.getId() + "/bookings?start_date=" + encodedTime + "&per_page=5";
        Network.shared.request("GET", path, true, false, new Network.Callback()
        {
            @Override
            public void success(final int code, final Object response)
            {
                final BookingList bookingList = new BookingList((JSONObject)response);
                // The bookings are handed to the shared TimeService before the next booking is
                // published.
                TimeService.shared.insertBookings(bookingList);
                hasBookingViewData.setValue(true);
                nextBookingViewData.setValue(bookingList.nextBooking(now));
                loadClientData(wodata.getClient());
            }

            @Override
            public void failure(NetworkError failure)
            {
                // A failure is treated as having no next booking: the lookup is marked done, no
                // error is shown, and the client profile still loads.
                hasBookingViewData.setValue(true);
                nextBookingViewData.setValue(null);
                loadClientData(wodata.getClient());
            }
        });
    }

    private void loadClientData(User client)
    {
        ProfileStore.shared.getDetail(client, true, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile success) {
                userProfileViewData.setValue(success);
            }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });
    }
    
    /**
     * Setting the ID starts the whole chain at once; calling this again with any non-zero ID runs
     * the chain again from the start.
     */
    public void setWorkOrderID(int workOrderID)
    {
        this.workOrderID = workOrderID;
        runNetworkRequest();
    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderViewData() { return workOrderViewData; }
    public MutableLiveData<UserProfile> getUserProfileViewData() { return userProfileViewData; }
    public MutableLiveData<IChatChannel> getChatChannelViewData() {return chatChannelViewData; }
    public MutableLiveData<Booking> getNextBookingViewData() { return nextBookingViewData; }
    public MutableLiveData<Boolean> getHasBookingViewData() { return hasBookingViewData; }
    public MutableLiveData<UserProfile> getHostProfileViewData() { return hostProfileViewData; }
}
