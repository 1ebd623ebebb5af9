/*
 * Loads one work order and then its bookings, and publishes both through LiveData for observers.
 * Setting the ID starts a chain: the work order is fetched from the profile store, and the
 * bookings list is requested only after that succeeds. The bookings are wrapped in a BookingResult
 * and also handed to the time service. Cancelling a booking deletes it on the server, broadcasts a
 * refresh intent, and reruns the same chain so both records update. A failure at any step goes to
 * handleError and leaves the earlier values in place.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.Intent;

import androidx.lifecycle.MutableLiveData;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.BookingList;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.TimeService;

import org.json.JSONObject;

public class SelectBookingViewModel extends AbstractViewModel {
    /**
     * Starts null, so observers see a non-null value only after a bookings request succeeds.
     */
    private MutableLiveData<BookingResult> bookingResultRecord;

    private MutableLiveData<WorkOrderDetail> workOrderRecord;

    private int workOrderID;

    public SelectBookingViewModel() {
        bookingResultRecord = new MutableLiveData<>();
        bookingResultRecord.setValue(null);

        workOrderRecord = new MutableLiveData<>();
        workOrderRecord.setValue(null);
    }

    public void setWorkOrderID(int workOrderID) {
        this.workOrderID = workOrderID;

        // The constructor does not load anything, so this call is what starts the first fetch.
        runNetworkRequest();
    }


    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail workOrder) {
                // The work order is published before the bookings request goes out, so observers
                // can briefly see a new work order alongside older or null bookings.
                workOrderRecord.setValue(workOrder);

                // One page of up to 200 bookings is requested, and no further pages are fetched.
                String request = "work-orders/" + workOrderID + "/bookings?per_page=200";

                Network.shared.request("GET", request, true, false, new Network.Callback() {
                    @Override
                    public void success(int responseCode, Object responseObject) {
                        BookingList bookingList = new BookingList((JSONObject) responseObject);
                        BookingResult result = new BookingResult(bookingList);
                        bookingResultRecord.setValue(result);

                        // The result reaches the LiveData before the time service receives the
                        // same list.
                        TimeService.shared.insertBookings(bookingList);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }
                });
            }
        });
    }

    public MutableLiveData<BookingResult> getBookingResultRecord() {
        return bookingResultRecord;
    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderRecord() {
        return workOrderRecord;
    }

    /**
     * The delete uses the workOrderID argument, but the reload after it uses the ID stored by
     * setWorkOrderID.
     */
    public void cancelBooking(int workOrderID, int bookingID) {
        String request = "work-orders/" + workOrderID + "/bookings/" + bookingID;

        Network.shared.request("DELETE", request, true, false, new Network.Callback() {
            @Override
            public void success(int responseCode, Object responseObject) {
                Intent intent = new Intent(Constants.REFRESHBOOKINGS);
                // setPackage limits delivery of the broadcast to receivers inside this app's
                // package.
                intent.setPackage(MainApplication.getPackage());
                sendBroadcast(intent);

                // Reloading refetches both the work order and its bookings, so the cancelled
                // booking drops out of bookingResultRecord.
                runNetworkRequest();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }


    /**
     * Holds the parsed list from one successful bookings response.
     */
    public static class BookingResult {
        private BookingList bookingList;

        public BookingResult(BookingList bookingList) {
            this.bookingList = bookingList;
        }

        public BookingList getBookingList() {
            return bookingList;
        }
    }
}
