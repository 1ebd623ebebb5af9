/*
 * Books a requested booking for a chosen time window with one POST and reports the created result
 * through successLiveData. setService must supply the IDs and dates before runNetworkRequest,
 * which reads them.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.request.RequestResult;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.DateTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestServiceViewModel extends AbstractViewModel {
    /**
     * Wraps the outcome for observers. This model only creates it with success set to true,
     * because failures go to handleError instead.
     */
    public static class Success {
        private boolean success;
        private RequestResult result;

        public Success(boolean success, RequestResult result) {
            this.success = success;
            this.result = result;
        }

        public boolean isSuccess() {
            return success;
        }

        public RequestResult getResult() {
            return result;
        }
    }

    private boolean hasInitialized = false;
    private MutableLiveData<Success> successLiveData;
    private int requestBookingID;
    private int requestWorkOrderID;
    private Date startDate;
    private Date endDate;

    public RequestServiceViewModel() {
        successLiveData = new MutableLiveData<>();
        // Stays null until a booking succeeds.
        successLiveData.setValue(null);
    }

    /**
     * Becomes true as soon as the request starts, whether or not it succeeds, so callers can avoid
     * sending it twice.
     */
    public boolean hasInitialized() {
        return hasInitialized;
    }

    public void setService(int requestBookingID, int requestWorkOrderID, Date startDate, Date endDate) {
        this.requestBookingID = requestBookingID;
        this.requestWorkOrderID = requestWorkOrderID;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public void runNetworkRequest() {
        hasInitialized = true;

        // For example, work order 7 and booking 3 give work-orders/7/requested-bookings/3/booking.
        String path = "work-orders/" + requestWorkOrderID + "/requested-bookings/" + requestBookingID + "/booking";
        JSONObject bodyParameters = new JSONObject();
        try {
            // The IDs from the path are repeated in the body along with the window, and both dates
            // are sent as ISO date-time strings.
            bodyParameters.put("work_order_id", requestWorkOrderID);
            bodyParameters.put("requested_booking_id", requestBookingID);
            bodyParameters.put("start_date", DateTimeUtils.formatISODateTime(startDate));
            bodyParameters.put("end_date", DateTimeUtils.formatISODateTime(endDate));

        } catch (JSONException err) {}

        Network.shared.request("POST", path, true, bodyParameters, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                RequestResult result = new RequestResult((JSONObject) response);
                Success success = new Success(true, result);
                successLiveData.setValue(success);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<Success> getSuccessLiveData() {
        return successLiveData;
    }
}
