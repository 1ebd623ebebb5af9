/*
 * Shows one week of the logged-in user's bookings, picked by a week offset, and refreshes it over
 * time. The constructor registers a TimeService callback that reruns the load and also starts the
 * first load; onCleared unregisters the callback so it does not outlive the view model. Each load
 * stamps nowRecord with the current time. It then reads nowRecord and weekOffsetRecord when the
 * profile arrives. Results carry the day and offset they were built from, and the list is also
 * passed to TimeService.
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
import com.gartavex.gartavex.utils.GregorianUtilities;
import com.gartavex.gartavex.utils.TimeService;
import com.gartavex.gartavex.utils.URLParser;

import java.util.Date;

import org.json.JSONObject;

public class HostBookingsViewModel extends AbstractViewModel {

    private MutableLiveData<BookingResult> bookingResultRecord;
    private MutableLiveData<Date> nowRecord;
    private MutableLiveData<Integer> weekOffsetRecord;

    private Runnable timerTask;

    public HostBookingsViewModel() {
        super();

        bookingResultRecord = new MutableLiveData<>();
        bookingResultRecord.setValue(null);

        nowRecord = new MutableLiveData<>();
        nowRecord.setValue(new Date());

        weekOffsetRecord = new MutableLiveData<>();
        // The offset starts at 0 and must stay non-null, since loadBookings takes it as a
        // primitive int.
        weekOffsetRecord.setValue(0);

        timerTask = TimeService.shared.registerCallback(new Runnable() {
            @Override
            public void run() {
                runNetworkRequest();
            }
        });

        // The first load starts here, so observers get data without any call from the view.
        runNetworkRequest();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        TimeService.shared.unregisterCallback(timerTask);
    }


    @Override
    public void runNetworkRequest() {

        // Restamping now on every load, including timer ticks, keeps the displayed week anchored
        // to the current date.
        nowRecord.setValue(new Date());

        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {

                // Both values are read when the profile callback runs, so a setWeekOffset made
                // before that point is picked up by this load.
                loadBookings(data.getId(), nowRecord.getValue(), weekOffsetRecord.getValue());

            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });

    }

    private void loadBookings(String userID, Date now, int weekOffset) {

        GregorianDate today = new GregorianDate(now);

        // The first displayed day comes from startOfWeek with today and the offset, and the query
        // spans midnight(0) to midnight(7) of that day.
        GregorianDate displayFirstDay = GregorianUtilities.startOfWeek(today, weekOffset);

        String startDate = DateTimeUtils.formatISODateTime(displayFirstDay.midnight(0));
        String endDate = DateTimeUtils.formatISODateTime(displayFirstDay.midnight(7));

        String url = "users/" + userID + "/bookings"
                + "?start_date=" + URLParser.urlEncode(startDate)
                + "&end_date=" + URLParser.urlEncode(endDate)
                + "&per_page=100";

        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {

                JSONObject obj = (JSONObject) data;
                BookingList bookingList = new BookingList(obj);
                // today and weekOffset are the values this request was built from, so each result
                // names the week it covers even if the offset has changed since.
                BookingResult bookingResult = new BookingResult(today, weekOffset, bookingList);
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
                // setPackage keeps the broadcast inside this app; other listeners refresh their
                // bookings, and the reload below refreshes this week.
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

    /**
     * The stored offset is also used by timer-driven reloads, so the chosen week stays on screen
     * across ticks.
     */
    public void setWeekOffset(int offset) {
        weekOffsetRecord.setValue(offset);
        runNetworkRequest();
    }

    public MutableLiveData<BookingResult> getBookingResultRecord() {
        return bookingResultRecord;
    }

    public MutableLiveData<Date> getNowRecord() {
        return nowRecord;
    }

    public MutableLiveData<Integer> getWeekOffsetRecord() {
        return weekOffsetRecord;
    }

    public static class BookingResult {
        private GregorianDate date;
        private int weekOffset;
        private BookingList bookingList;

        public BookingResult(GregorianDate date, int weekOffset, BookingList bookingList) {
            this.date = date;
            this.weekOffset = weekOffset;
            this.bookingList = bookingList;
        }

        public GregorianDate getDate() {
            return date;
        }

        public int getWeekOffset() {
            return weekOffset;
        }

        public BookingList getBookingList() {
            return bookingList;
        }
    }
}
