/*
 * Loads the logged-in user's timesheets for one week, picked by a week offset from the current
 * date, then checks whether the user has an open current timesheet. runNetworkRequest refreshes
 * nowRecord and resolves the user through ProfileStore, then requests that week's list; only after
 * the list succeeds does it chain to the current-timesheet check. The results land in LiveData
 * fields that observers read. Deleting or updating a timesheet also resolves the user first, and
 * on success calls runNetworkRequest again, so both the week and the open timesheet are reloaded.
 * The constructor starts the first load at once.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.Timesheet;
import com.gartavex.gartavex.data.TimesheetList;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;
import com.gartavex.gartavex.utils.URLParser;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class TimesheetsViewModel extends AbstractViewModel
{
    private MutableLiveData<TimesheetResult> timesheetLiveData;
    /**
     * Starts at 0 and is passed unchanged as the week argument of GregorianUtilities.startOfWeek.
     */
    private MutableLiveData<Integer> weekOffset;
    private MutableLiveData<Date> nowRecord;
    private MutableLiveData<Timesheet> openTimesheetLiveData;
    /**
     * False until the first current-timesheet check returns, set to true after both success and
     * failure, and never set back to false.
     */
    private MutableLiveData<Boolean> openTimesheetLoaded;

    /**
     * The date stored here is today's date, not the start of the week, so observers must use
     * weekOffset to know which week the list covers.
     */
    public static class TimesheetResult
    {
        private TimesheetList data;
        private GregorianDate date;
        private int weekOffset;

        public TimesheetResult(TimesheetList data, int offset, GregorianDate date)
        {
            this.data = data;
            this.date = date;
            this.weekOffset = offset;
        }

        public GregorianDate getDate()
        {
            return date;
        }
        public int getWeekOffset()
        {
            return weekOffset;
        }
        public TimesheetList getData()
        {
            return data;
        }
    }

    public TimesheetsViewModel()
    {
        super();

        this.timesheetLiveData = new MutableLiveData<>();
        this.timesheetLiveData.setValue(null);

        this.weekOffset = new MutableLiveData<>();
        this.weekOffset.setValue(0);

        this.nowRecord = new MutableLiveData<>();
        this.nowRecord.setValue(new Date());

        this.openTimesheetLiveData = new MutableLiveData<>();
        this.openTimesheetLiveData.setValue(null);

        this.openTimesheetLoaded = new MutableLiveData<>();
        this.openTimesheetLoaded.setValue(false);

        // Loading starts when the view model is constructed, unlike view models that wait for an
        // id to be set.
        this.runNetworkRequest();
    }

    @Override
    public void runNetworkRequest()
    {
        // The clock is re-read on every run, so a reload after midnight or at a week boundary
        // computes its range from the new date.
        this.nowRecord.setValue(new Date());

        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile up) {
                loadTimesheetsForUser(up.getId(), nowRecord.getValue(), weekOffset.getValue());
            }

            @Override
            public void failure(@NonNull NetworkError e)
            {
                handleError(e);
            }
        });
    }

    /**
     * The range runs from date.midnight(0) to date.midnight(7) of the week's start date,
     * ISO-formatted and URL-encoded before being put into the query.
     */
    private void loadTimesheetsForUser(String id, Date now, int week)
    {
        final GregorianDate todayDate = new GregorianDate(now);
        GregorianDate date = GregorianUtilities.startOfWeek(todayDate, week);

        String startDate = DateTimeUtils.formatISODateTime(date.midnight(0));
        String endDate = DateTimeUtils.formatISODateTime(date.midnight(7));
        String request = String.format("users/%s/timesheets?per_page=200&start_date=%s&end_date=%s&per_page=all", id,
                URLParser.urlEncode(startDate), URLParser.urlEncode(endDate));
        Network.shared.request("GET", request, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, @Nullable Object data)
            {
                TimesheetList ts = new TimesheetList((JSONObject)data);
                TimesheetResult arg = new TimesheetResult(ts, week, todayDate);
                timesheetLiveData.setValue(arg);

                // The open-timesheet check runs only after the list succeeds; if the list fails,
                // openTimesheetLoaded keeps its previous value.
                checkCurrentTimesheet(id);
            }

            @Override
            public void failure(@NonNull NetworkError err)
            {
                handleError(err);
            }
        });
    }

    private void checkCurrentTimesheet(String id)
    {
        String request = String.format("users/%s/timesheets/current", id);
        Network.shared.request("GET", request, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, @Nullable Object data)
            {
                // A missing "data" key, or one that is not an object, means there is no open
                // timesheet, and null is published.
                JSONObject jsonData = ((JSONObject)data).optJSONObject("data");
                if (jsonData == null)
                    openTimesheetLiveData.setValue(null);
                else
                {
                    Timesheet ts = new Timesheet(jsonData);
                    openTimesheetLiveData.setValue(ts);
                }

                openTimesheetLoaded.setValue(true);
            }

            @Override
            public void failure(@NonNull NetworkError err)
            {
                // A failed check is treated the same as "no open timesheet", and the loaded flag
                // is still set so observers waiting on it can proceed.
                openTimesheetLiveData.setValue(null);
                openTimesheetLoaded.setValue(true);
            }
        });
    }

    /**
     * The logged-in user's id is resolved first because the delete path is nested under the user.
     */
    public void doDeleteTimesheet(int timesheetID)
    {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile up) {
                deleteTimesheet(up.getId(), timesheetID);
            }

            @Override
            public void failure(@NonNull NetworkError e)
            {
                handleError(e);
            }
        });
    }

    private void deleteTimesheet(String userID, int timesheetID)
    {
        String request = "users/" + userID + "/timesheets/" + timesheetID;
        Network.shared.request("DELETE", request, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, @Nullable Object data) {
                // A successful delete reloads the whole current week rather than removing the
                // entry locally.
                runNetworkRequest();
            }

            @Override
            public void failure(@NonNull NetworkError err) {
                    handleError(err);
            }
        });
    }

    /**
     * Overload by parameter count: this public form resolves the user, then calls the private
     * three-argument form.
     */
    public void doUpdateTimesheet(Timesheet ts, Date until)
    {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile up) {
                doUpdateTimesheet(up.getId(), ts, until);
            }

            @Override
            public void failure(@NonNull NetworkError e)
            {
                handleError(e);
            }
        });
    }

    /**
     * The original type and start date are resent and only end_date takes the new value.
     * booking_id is added only for a booking with a non-zero id, and note only when it is
     * non-empty; for example, a note of "" is left out.
     */
    private void doUpdateTimesheet(String userID, Timesheet ts, Date until)
    {
        String request = "users/" + userID + "/timesheets/" + ts.getId();

        HashMap<String, String> params = new HashMap<>();
        params.put("type", ts.getType());

        Timesheet.Booking booking = ts.getBooking();
        if (booking != null)
            if (booking.getId() != 0)
                params.put("booking_id", Integer.toString(booking.getId()));

        params.put("start_date", DateTimeUtils.formatISODateTime(ts.getStartDate()));
        params.put("end_date", DateTimeUtils.formatISODateTime(until));

        if (ts.getNote()!= null && ts.getNote().length() > 0)
            params.put("note", ts.getNote());

        Network.shared.request("PATCH", request, true, false, params, new Network.Callback() {
            @Override
            public void success(int statusCode, @Nullable Object data) {
                runNetworkRequest();
            }

            @Override
            public void failure(@NonNull NetworkError err) {
                handleError(err);
            }
        });
    }

    /**
     * Stores the offset and reloads at once, so the list always matches the latest offset that was
     * set.
     */
    public void setWeekOffset(int offset)
    {
        this.weekOffset.setValue(offset);
        runNetworkRequest();
    }

    // Live Data Access
    public MutableLiveData<TimesheetResult> getTimesheetLiveData() { return timesheetLiveData; }
    public MutableLiveData<Date> getNowRecord() { return nowRecord; }
    public MutableLiveData<Integer> getWeekOffsetRecord() { return weekOffset; }
    public MutableLiveData<Timesheet> getOpenTimesheetLiveData() { return openTimesheetLiveData; }
    public MutableLiveData<Boolean> getOpenTimesheetLoaded() { return openTimesheetLoaded; }
}
