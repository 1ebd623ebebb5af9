/*
 * Loads the client's work order, its chat channel, the next upcoming booking and the host's
 * profile into LiveData. runNetworkRequest chains the client work order, then getWorkOrderDetails
 * (channel and work order fetched side by side), then getNextBooking, then getHostInformation, so
 * the host profile loads after the booking step whether that step succeeds or fails. A callback
 * registered with TimeService in the constructor calls refreshBookings, which reruns only the
 * booking and host steps; onCleared unregisters it. A null client work order goes to
 * handleInactiveClientError instead of the chain.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.BookingList;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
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

public class MyHostProfileViewModel extends AbstractViewModel {
    private MutableLiveData<UserProfile> hostProfileLiveData;
    private MutableLiveData<WorkOrderDetail> workOrderLiveData;
    private MutableLiveData<Booking> nextBookingLiveData;
    private MutableLiveData<IChatChannel> chatChannelViewData;
    /**
     * Holds the handle returned by registerCallback, so onCleared can unregister the same
     * callback.
     */
    private Runnable timerTask;

    public MyHostProfileViewModel() {
        this.hostProfileLiveData = new MutableLiveData<>();
        this.hostProfileLiveData.setValue(null);

        this.workOrderLiveData = new MutableLiveData<>();
        this.workOrderLiveData.setValue(null);

        this.nextBookingLiveData = new MutableLiveData<>();
        this.nextBookingLiveData.setValue(null);

        this.chatChannelViewData = new MutableLiveData<>();
        this.chatChannelViewData.setValue(null);

        this.timerTask = TimeService.shared.registerCallback(new Runnable() {
            @Override
            public void run() {
                refreshBookings();
            }
        });
    }

    @Override
    protected void onCleared() {
        // Without this, TimeService would keep calling refreshBookings on a cleared view model.
        TimeService.shared.unregisterCallback(this.timerTask);
        super.onCleared();
    }

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail data) {
                if (data == null) {
                    handleInactiveClientError();
                    return;
                }

                getWorkOrderDetails(data);
            }
        });
    }

    /**
     * Unlike runNetworkRequest, this does not update workOrderLiveData or the chat channel, and it
     * passes true rather than false to getWorkOrder.
     */
    public void refreshBookings() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail data) {
                if (data == null) {
                    handleInactiveClientError();
                    return;
                }

                ProfileStore.shared.getWorkOrder(data.getId(), true, new Callback<WorkOrderDetail>() {
                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }

                    @Override
                    public void success(WorkOrderDetail data) {
                        getNextBooking(data);
                    }
                });
            }
        });
    }

    private void getWorkOrderDetails(WorkOrderData data) {
        // The channel lookup runs alongside the work order fetch; its result is published on its
        // own and does not gate the booking steps.
        Chat.shared.getChannel(data.getChannelUID(), channel -> {
            chatChannelViewData.setValue(channel);
        });

        ProfileStore.shared.getWorkOrder(data.getId(), false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail updated) {
                workOrderLiveData.setValue(updated);
                getNextBooking(updated);
            }
        });
    }

    /**
     * now is captured once and used both as the start_date filter and in nextBooking(now), so the
     * pick matches the window requested. The ISO string is URL-encoded because it goes into a
     * query parameter. per_page=5 asks for at most five bookings.
     */
    private void getNextBooking(WorkOrderDetail workOrder) {
        Date now = new Date();
        String startDate = URLParser.urlEncode(DateTimeUtils.formatISODateTime(now));
        String url = "work-orders/" + workOrder.getId() + "/bookings?start_date=" + startDate + "&per_page=5";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object result) {
                BookingList bookings = new BookingList((JSONObject)result);
                // The fetched bookings are also handed to TimeService, the same service whose
                // callback drives refreshBookings.
                TimeService.shared.insertBookings(bookings);

                Booking booking = bookings.nextBooking(now);
                nextBookingLiveData.setValue(booking);
                getHostInformation(workOrder);
            }

            @Override
            public void failure(NetworkError error) {
                // A failed booking fetch clears the next booking without calling handleError and
                // still goes on to load the host.
                nextBookingLiveData.setValue(null);
                getHostInformation(workOrder);
            }
        });
    }

    /**
     * The last step of both chains. It looks up the work order's host and publishes the profile.
     */
    private void getHostInformation(WorkOrderDetail workOrder) {
        ProfileStore.shared.getDetail(workOrder.getHost(), false, new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(UserProfile data) {
                hostProfileLiveData.setValue(data);
            }
        });
    }

    public MutableLiveData<UserProfile> getHostProfileLiveData() {
        return hostProfileLiveData;
    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderLiveData() {
        return this.workOrderLiveData;
    }

    public MutableLiveData<Booking> getNextBookingLiveData() {
        return nextBookingLiveData;
    }

    public MutableLiveData<IChatChannel> getChatChannelViewData() {
        return this.chatChannelViewData;
    }
}
