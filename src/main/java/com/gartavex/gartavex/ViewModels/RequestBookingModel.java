/*
 * Fetches one requested booking once, then fetches the host's free times for each chosen day and
 * publishes them sorted. setup must run first, because loadFreeTimes needs the booking to get the
 * host's user ID.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.FreeTimes;
import com.gartavex.gartavex.data.request.RequestBooking;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

public class RequestBookingModel extends AbstractViewModel {
    /**
     * Guards setup so that only the first call stores the IDs and starts the request; later calls
     * are ignored, even with other IDs.
     */
    private boolean alreadyInitialized = false;
    private MutableLiveData<RequestBooking> requestBookingData;
    /**
     * Holds null while free times are loading or not yet requested, an empty array after a
     * failure, and the sorted times otherwise.
     */
    private MutableLiveData<Date[]> freeTimesData;
    private Date selectedDate;
    private int requestBookingID;
    private int requestWorkOrderID;
    private GregorianDate date;

    public RequestBookingModel() {
        requestBookingData = new MutableLiveData<>();
        requestBookingData.setValue(null);

        freeTimesData = new MutableLiveData<>();
        freeTimesData.setValue(null);
    }

    public void setup(int requestBookingID, int requestWorkOrderID) {
        if (alreadyInitialized)
            return;

        this.requestBookingID = requestBookingID;
        this.requestWorkOrderID = requestWorkOrderID;
        alreadyInitialized = true;
        runNetworkRequest();
    }

    public GregorianDate getDate() {
        return date;
    }

    public void setDate(GregorianDate date) {
        // If the booking has not arrived yet, the date is only stored and no request is made.
        this.date = date;
        loadFreeTimes();
    }

    @Override
    public void runNetworkRequest() {
        // For example, work order 7 and booking 3 give work-orders/7/requested-bookings/3.
        String path = "work-orders/" + requestWorkOrderID + "/requested-bookings/" + requestBookingID;
        Network.shared.request("GET", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                RequestBooking booking = new RequestBooking((JSONObject) response);
                requestBookingData.setValue(booking);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void loadFreeTimes() {
        if (requestBookingData.getValue() == null) {
            return;
        }

        // When no date has been chosen, a new GregorianDate is used.
        if (date == null)
            date = new GregorianDate();

        // Clearing the value first lets observers show a loading state that differs from the empty
        // array set on failure.
        freeTimesData.setValue(null);

        // The request covers the range from date.midnight(0) to date.midnight(1), and both ends
        // are sent as ISO date-time strings.
        Date startDate = date.midnight(0);
        Date endDate = date.midnight(1);

        String startDateString = DateTimeUtils.formatISODateTime(startDate);
        String endDateString = DateTimeUtils.formatISODateTime(endDate);

        String path = "users/" + requestBookingData.getValue().getHost().getId() + "/calendar/free-times?start_date=" + startDateString + "&end_date=" + endDateString;
        Network.shared.request("GET", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                FreeTimes freeTimes = new FreeTimes((JSONObject) response);
                // The TreeSet sorts the dates in ascending order and drops duplicates before they
                // are published as an array.
                TreeSet<Date> dates = new TreeSet<>(freeTimes.getFreeTimes());
                // A time picked for an earlier day is discarded once the new list arrives.
                selectedDate = null;
                freeTimesData.setValue(dates.toArray(new Date[dates.size()]));
            }

            @Override
            public void failure(NetworkError error) {
                freeTimesData.setValue(new Date[0]);
                handleError(error);
            }
        });
    }

    public MutableLiveData<RequestBooking> getRequestBookingData() {
        return requestBookingData;
    }

    public MutableLiveData<Date[]> getFreeTimesData() {
        return freeTimesData;
    }

    public void setSelectedDate(Date date) {
        this.selectedDate = date;
    }

    public Date getSelectedDate() {
        return selectedDate;
    }
}
