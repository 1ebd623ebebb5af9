/*
 * Books a service on a work order in one of three ways: a requested booking with a preferred date
 * and time of day, an edit of an existing booking, or a new booking with start and end times and
 * attendees. Setters store the inputs and choose the work order. runNetworkRequest then resolves
 * the work order, publishes it and sends the one request that matches the mode. Success is
 * reported through successLiveData as an analytics event name plus properties. Failures go to
 * handleError, which may re-run the whole sequence.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.segment.analytics.Properties;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookServiceViewModel extends AbstractViewModel {
    /**
     * Event name and Segment properties for the screen to report after a booking call succeeds;
     * properties are null for a new booking whose id was not returned.
     */
    public static class Success {
        private Properties properties;
        private String event;

        public Success(Properties properties, String event) {
            this.properties = properties;
            this.event = event;
        }

        public Properties getProperties() {
            return properties;
        }

        public String getEvent() {
            return event;
        }
    }

    /**
     * Turned on by the first runNetworkRequest, even if its calls later fail, so the screen can
     * tell whether loading has already been started.
     */
    private boolean hasInitialized = false;
    private MutableLiveData<WorkOrderDetail> workOrderDetail;
    /**
     * True means the client's current work order is looked up first; false uses workOrderID
     * directly.
     */
    private boolean clientWorkOrder;
    private int workOrderID;

    /**
     * setService clears it and setRequest sets it, so whichever was called last decides the mode;
     * both overwrite the shared serviceID.
     */
    private boolean requestBooking;
    private int serviceID;
    private String serviceTitle;
    private String serviceDescription;
    private boolean serviceNotify;
    private Date serviceStartDate;
    private Date serviceEndDate;
    private MutableLiveData<Success> successLiveData;
    private GregorianDate requestDate;
    private String requestTime;
    private String requestTimeZone;
    /**
     * Set only by setBookingID and never cleared here, so once set, service data goes to an edit
     * instead of a new booking unless requestBooking wins.
     */
    private boolean updateBooking;
    private int bookingID;

    public BookServiceViewModel() {
        workOrderDetail = new MutableLiveData<WorkOrderDetail>();
        workOrderDetail.setValue(null);

        successLiveData = new MutableLiveData<Success>();
        successLiveData.setValue(null);

        updateBooking = false;
    }

    public boolean hasInitialized() {
        return hasInitialized;
    }

    public void setClientWorkOrderID() {
        clientWorkOrder = true;
    }

    public void setWorkOrderID(int id) {
        clientWorkOrder = false;
        workOrderID = id;
    }

    public void setService(int id, String title, String description, boolean notify, Date startDate, Date endDate) {
        requestBooking = false;
        serviceID = id;
        serviceTitle = title;
        serviceDescription = description;
        serviceNotify = notify;
        serviceStartDate = startDate;
        serviceEndDate = endDate;
    }

    public void setRequest(int id, GregorianDate date, String time, String tz) {
        requestBooking = true;
        serviceID = id;
        requestDate = date;
        requestTime = time;
        requestTimeZone = tz;
    }

    public void setBookingID(int id) {
        bookingID = id;
        updateBooking = true;
    }

    @Override
    public void runNetworkRequest() {
        hasInitialized = true;

        if(clientWorkOrder)
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void success(WorkOrderDetail entry) {
                    // A null entry means the client has no active work order; it is reported
                    // through the inactive-client flag rather than as a network error.
                    if(entry == null)
                        handleInactiveClientError();
                    else
                        loadWorkOrderByID(entry.getId());
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        else
            loadWorkOrderByID(workOrderID);
    }

    private void loadWorkOrderByID(int id) {
        ProfileStore.shared.getWorkOrder(id, true, new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail entry) {
                workOrderDetail.setValue(entry);

                // Precedence: a requested booking wins over an edit, and an edit over a new
                // booking.
                if(requestBooking)
                    requestBooking(entry);
                else if(updateBooking)
                    updateBooking(entry);
                else
                    createNewBooking(entry);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void requestBooking(final WorkOrderDetail workOrder) {
        // Example: work order 12 posts to "work-orders/12/requested-bookings".
        String urlString = "work-orders/";
        urlString += workOrder.getId();
        urlString += "/requested-bookings";

        try {
            JSONObject json = new JSONObject();
            // The service id is sent as a string, so 7 becomes "7".
            json.put("service_id", Integer.toString(serviceID));
            json.put("preferred_date", DateTimeUtils.formatISODate(requestDate));
            json.put("preferred_time_of_day", requestTime);
            json.put("preferred_timezone", requestTimeZone);

            Network.shared.request("POST", urlString, true, json, new Network.Callback() {
                @Override
                public void success(int responseCode, Object data) {
                    Properties properties = new Properties();
                    properties.put("workorder_id", workOrder.getId());
                    Success success = new Success(properties, "Booking Requested");
                    successLiveData.setValue(success);
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } catch(JSONException e) {
        }
    }

    private void updateBooking(final WorkOrderDetail workOrder) {
        String urlString = "work-orders/";
        urlString += workOrder.getId();
        // Example: work order 12 and booking 34 give "work-orders/12/bookings/34", sent with PUT.
        urlString += "/bookings/" + bookingID;

        try {
            JSONObject json = new JSONObject();
            json.put("title", serviceTitle);

            if(serviceDescription != null)
                json.put("description", serviceDescription);

            json.put("service_id", Integer.toString(serviceID));
            json.put("start_date", DateTimeUtils.formatISODateTime(serviceStartDate));
            json.put("end_date", DateTimeUtils.formatISODateTime(serviceEndDate));
            // The notify flag is sent as the string "1" or "0", not as a JSON boolean.
            json.put("notify_attendees", serviceNotify ? "1" : "0");

            User hostUser = workOrder.getHost();
            User clientUser = workOrder.getClient();

            // Attendees are the client and then the host, each as an object holding only an email.
            JSONArray array = new JSONArray();
            JSONObject jClient = new JSONObject();
            jClient.put("email", clientUser.getEmail());
            array.put(jClient);

            JSONObject jHost = new JSONObject();
            jHost.put("email", hostUser.getEmail());
            array.put(jHost);

            json.put("attendees", array);

            // The body matches the one createNewBooking posts; only the method and the booking id
            // in the path differ.
            Network.shared.request("PUT", urlString, true, json, new Network.Callback() {
                @Override
                public void success(int responseCode, Object data) {
                    Properties properties = new Properties();
                    // Properties come from the stored ids, not from the response.
                    properties.put("booking_id", bookingID);
                    properties.put("workorder_id", workOrder.getId());
                    Success success = new Success(properties, "Booking Edited");
                    successLiveData.setValue(success);
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } catch(JSONException e) {
        }
    }

    private void createNewBooking(final WorkOrderDetail workOrder) {
        String urlString = "work-orders/";
        urlString += workOrder.getId();
        urlString += "/bookings";

        try {
            JSONObject json = new JSONObject();
            json.put("title", serviceTitle);

            if(serviceDescription != null)
                json.put("description", serviceDescription);

            json.put("service_id", Integer.toString(serviceID));
            json.put("start_date", DateTimeUtils.formatISODateTime(serviceStartDate));
            json.put("end_date", DateTimeUtils.formatISODateTime(serviceEndDate));
            json.put("notify_attendees", serviceNotify ? "1" : "0");

            User hostUser = workOrder.getHost();
            User clientUser = workOrder.getClient();

            JSONArray array = new JSONArray();
            JSONObject jClient = new JSONObject();
            jClient.put("email", clientUser.getEmail());
            array.put(jClient);

            JSONObject jHost = new JSONObject();
            jHost.put("email", hostUser.getEmail());
            array.put(jHost);

            json.put("attendees", array);

            Network.shared.request("POST", urlString, true, json, new Network.Callback() {
                @Override
                public void success(int responseCode, Object data) {
                    // Properties stay null unless the response is a JSONObject whose data object
                    // has a nonzero id; {"data":{"id":88}} yields booking_id 88, while a missing
                    // data object leaves id at 0 and properties null.
                    Properties properties = null;

                    if(data instanceof JSONObject) {
                        JSONObject json = (JSONObject) data;
                        JSONObject dataObject = json.optJSONObject("data");

                        int id = 0;

                        if (dataObject != null)
                            id = dataObject.optInt("id");

                        if (id != 0) {
                            properties = new Properties();
                            properties.put("booking_id", id);
                            properties.put("workorder_id", workOrder.getId());
                        }
                    }

                    // Success is published even when no booking id could be read.
                    Success success = new Success(properties, "Booking Added");
                    successLiveData.setValue(success);
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } catch(JSONException e) {
        }
    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderDetail() {
        return workOrderDetail;
    }

    public MutableLiveData<Success> getSuccessLiveData() {
        return successLiveData;
    }
}
