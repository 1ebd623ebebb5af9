/*
 * Loads the free times of a work order's host for one chosen day and publishes the work order and
 * the free times as LiveData. networkState drives a chain of steps: find the client's current work
 * order, load the work order, load a booking's details if there is one, then query the host's
 * calendar between the day's midnight and the next. Each step's success sets the next state and
 * calls runNetworkRequest again. A failure leaves the state as it was, so a retry through
 * handleError resumes at the step that failed.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.BookingDetail;
import com.gartavex.gartavex.data.FreeTimes;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.URLParser;

import java.util.Date;

import org.json.JSONObject;

public class BookingDateViewModel extends AbstractViewModel {
    /**
     * Stages in the order runNetworkRequest walks them; STATE_NOTHING means no load is pending.
     */
    private static final int STATE_NOTHING          = 0;
    private static final int STATE_LOADINGCLIENT    = 1;
    private static final int STATE_LOADINGWORKORDER = 2;
    private static final int STATE_LOADBOOKINGDETAIL= 3;
    private static final int STATE_LOADINGFREEBUSY  = 4;

    private int networkState;
    private int workOrderID;
    private int bookingID;
    private GregorianDate date;
    private MutableLiveData<WorkOrderDetail> workOrderLiveData;
    private MutableLiveData<FreeTimes> freeTimesLiveData;
    /**
     * Loaded only when a booking id is set; getHostID falls back to it when the work order gives
     * no usable host id.
     */
    private BookingDetail bookingDetail;

    public BookingDateViewModel() {
        freeTimesLiveData = new MutableLiveData<FreeTimes>();
        freeTimesLiveData.setValue(null);

        workOrderLiveData = new MutableLiveData<WorkOrderDetail>();
        workOrderLiveData.setValue(null);

        networkState = STATE_NOTHING;
    }

    /**
     * Unlike setWorkOrderID, this does not start loading; the next runNetworkRequest call does.
     */
    public void setClientWorkOrderID() {
        bookingID = 0;
        bookingDetail = null;

        // we need to find the currently active
        // workorder to know the user for which
        // we have to load the free and busy times
        networkState = STATE_LOADINGCLIENT;
    }

    public void setWorkOrderID(int id) {
        workOrderID = id;
        bookingID = 0;
        bookingDetail = null;

        // workorder is set, so we also have to
        // load the workorder.
        networkState = STATE_LOADINGWORKORDER;
        // Loads the work order; the chain goes on past it only if a date is already set.
        runNetworkRequest();
    }

    /**
     * networkState is left as it is, so runNetworkRequest continues from the pending stage; at
     * STATE_NOTHING it does nothing.
     */
    public void setBookingID(int id) {
        bookingID = id;

        // as the bookingID changes, we have to reload the booking details
        // when a date changes, so we set bookingDetail to null.
        bookingDetail = null;

        runNetworkRequest();
    }

    public GregorianDate getDate() {
        return date;
    }

    public void setDate(GregorianDate date) {
        this.date = date;

        // Before the work order is loaded the date is only stored, and the work order step picks
        // it up when it finishes. After that, a new date skips the booking detail step and goes
        // straight to free times.
        if(workOrderLiveData.getValue() != null) {
            networkState = STATE_LOADINGFREEBUSY;
            runNetworkRequest();
        }
    }

    /**
     * Get the host id of the work order or booking
     * for which the free and busy times are going to
     * be loaded.
     *
     * @return the host id or null if it is not there
     */
    private String getHostID() {
        // first check if we have a workorder
        WorkOrderDetail workOrder = workOrderLiveData.getValue();

        // The work order's host id comes first; a null or empty id counts as missing.
        if(workOrder != null && workOrder.getHost() != null) {
            String id = workOrder.getHost().getId();

            if(id != null && !id.isEmpty())
                return id;
        }

        BookingDetail bookingDetail = this.bookingDetail;

        if(bookingDetail != null) {
            Booking.WorkOrder bookingWorkOrder = bookingDetail.getWorkOrder();

            if(bookingWorkOrder != null)
                return bookingWorkOrder.hostID();
        }

        return null;
    }

    @Override
    public void runNetworkRequest() {
        if(networkState == STATE_NOTHING)
            return;

        if(networkState == STATE_LOADINGCLIENT)
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void success(WorkOrderDetail entry) {
                    if(entry == null)
                        handleInactiveClientError();
                    else {
                        workOrderID = entry.getId();
                        networkState = STATE_LOADINGWORKORDER;
                        runNetworkRequest();
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });

        if(networkState == STATE_LOADINGWORKORDER)
            ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
                @Override
                public void success(WorkOrderDetail entry) {
                    workOrderLiveData.setValue(entry);

                    // Without a date there is nothing to query, so the chain stops once the work
                    // order is published.
                    if(date != null) {
                        networkState = STATE_LOADBOOKINGDETAIL;
                        runNetworkRequest();
                    } else {
                        networkState = STATE_NOTHING;
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });

        if(networkState == STATE_LOADBOOKINGDETAIL) {
            // With no booking, the state advances and the next if runs the free-times step within
            // this same call.
            if(bookingID == 0) {
                // If we don't have a booking id,
                // there is no booking details to
                // load, so we can just load the
                // free times.
                networkState = STATE_LOADINGFREEBUSY;
            } else {
                String urlString = "work-orders/";
                // Example: work order 12 and booking 34 give "work-orders/12/bookings/34".
                urlString += workOrderID;
                urlString += "/bookings/";
                urlString += bookingID;

                Network.shared.request("GET", urlString, true, false, new Network.Callback() {
                    @Override
                    public void success(int responseCode, Object data) {
                        bookingDetail = new BookingDetail((JSONObject)data);
                        networkState = STATE_LOADINGFREEBUSY;
                        runNetworkRequest();
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }
                });
            }
        }

        if(networkState == STATE_LOADINGFREEBUSY) {
            String hostID = getHostID();
            // The query spans dayStart to nextDayStart; both ISO date-times are URL-encoded
            // because they go in the query string.
            Date dayStart = date.midnight(0);
            Date nextDayStart = date.midnight(1);
            String startDate = DateTimeUtils.formatISODateTime(dayStart);
            String endDate = DateTimeUtils.formatISODateTime(nextDayStart);
            startDate = URLParser.urlEncode(startDate);
            endDate = URLParser.urlEncode(endDate);

            String urlString = "users/";
            urlString += hostID;
            urlString += "/calendar/free-times?start_date=";
            urlString += startDate;
            urlString += "&end_date=";
            urlString += endDate;

            Network.shared.request("GET", urlString, true, false, new Network.Callback() {
                @Override
                public void success(int responseCode, Object data) {
                    FreeTimes freeTimes = new FreeTimes((JSONObject)data);
                    // networkState stays STATE_LOADINGFREEBUSY afterwards, so a later
                    // runNetworkRequest reloads the free times for the current date.
                    freeTimesLiveData.setValue(freeTimes);
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        }
    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderLiveData() {
        return workOrderLiveData;
    }

    public MutableLiveData<FreeTimes> getFreeTimesLiveData() {
        return freeTimesLiveData;
    }
}
