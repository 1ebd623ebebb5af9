/*
 * Fetches the logged-in user's bookings around one chosen day and publishes them, labelled with a
 * day, through bookingResultRecord. setDay stores the day and starts the load. runNetworkRequest
 * makes no request until a day has been set, so the view must call setDay first. cancelBooking
 * deletes a booking, broadcasts a refresh within this app's package, then reloads. Each fetched
 * list is also passed to TimeService.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.Intent;

import androidx.lifecycle.MutableLiveData;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.BookingList;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.TimeService;
import com.gartavex.gartavex.utils.URLParser;

import org.json.JSONObject;

public class HostBookingsDayViewModel extends AbstractViewModel {

    private MutableLiveData<BookingResult> bookingResultRecord;
    private Runnable timerTask;
    private GregorianDate day;

    public HostBookingsDayViewModel() {

        bookingResultRecord = new MutableLiveData<>();
        bookingResultRecord.setValue(null);

    }

    @Override
    public void runNetworkRequest() {
        // Without a day there is no range to query, so calls made before setDay, including the
        // reload after cancelBooking, return here.
        if (day == null) {
            return;
        }

        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {
                loadBookings(data.getId());

            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);

            }
        });
    }


    private void loadBookings(String userID) {

        // The range is bounded by day.midnight(-1) and day.midnight(2), each formatted as an ISO
        // date-time and URL-encoded into the query.
        String startDate = DateTimeUtils.formatISODateTime(day.midnight(-1));
        String endDate = DateTimeUtils.formatISODateTime(day.midnight(2));

        // Only one request is made, so only the first page of up to 100 bookings in the range is
        // read.
        String url = "users/" + userID + "/bookings"
                + "?start_date=" + URLParser.urlEncode(startDate)
                + "&end_date=" + URLParser.urlEncode(endDate)
                + "&per_page=100";

        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {

                JSONObject obj = (JSONObject) data;
                BookingList bookingList = new BookingList(obj);
                // Uses day as read when the reply arrives, so a setDay during the request labels
                // the result with the newer day.
                BookingResult bookingResult = new BookingResult(day, bookingList);
                bookingResultRecord.setValue(bookingResult);
                TimeService.shared.insertBookings(bookingList);
            }

            @Override
            public void failure(NetworkError error) {

                handleError(error);
            }
        });
    }

    public void cancelBooking(int workID, int bookingID) {

        String url = "work-orders/" + workID + "/bookings/" + bookingID;

        Network.shared.request("DELETE", url, true, false, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {

                // setPackage limits the broadcast to this app so other listeners in the app
                // refresh their bookings, and the reload below refreshes this screen.
                Intent intent = new Intent(Constants.REFRESHBOOKINGS);
                intent.setPackage(MainApplication.getPackage());
                sendBroadcast(intent);

                runNetworkRequest();
            }

            @Override
            public void failure(NetworkError error) {

                handleError(error);
            }
        });
    }

    public void setDay(GregorianDate date) {
        this.day = date;
        runNetworkRequest();
    }

    public MutableLiveData<BookingResult> getBookingResultRecord() {
        return bookingResultRecord;
    }

    /**
     * Pairs a booking list with the day it is labelled with, so an observer can check whether a
     * result matches the day it is showing.
     */
    public static class BookingResult {
        private GregorianDate date;
        private BookingList bookingList;

        public BookingResult(GregorianDate date, BookingList bookingList) {
            this.date = date;
            this.bookingList = bookingList;
        }

        public GregorianDate getDate() {
            return date;
        }

        public BookingList getBookingList() {
            return bookingList;
        }
    }

}
