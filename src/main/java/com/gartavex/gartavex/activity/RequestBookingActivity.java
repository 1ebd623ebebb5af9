/*
 * Lets the user pick a day and a free time for a requested booking, then hands the choice to
 * RequestBookingSpinnerActivity. The booking and work order IDs from the intent go to
 * RequestBookingModel. Its live data supplies the booking record and a free-times array, each
 * rendered once right away and again on every change. Choosing a day sets the model's date, and
 * choosing a time stores the matching Date and enables the button. The button forwards the IDs and
 * the start time. A CLOSEINTERMEDIATE broadcast, which the spinner screen sends when booking
 * finishes or aborts, closes this screen.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.RequestBookingModel;
import com.gartavex.gartavex.data.request.RequestBooking;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;
import com.gartavex.gartavex.view.time.TimePickerView;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RequestBookingActivity extends BaseNetworkActivity {
    /**
     * Both IDs stay 0 when the intent has no extras, and they are passed unchanged to the model
     * and to the next screen.
     */
    private int requestBookingID;
    private int requestWorkOrderID;
    private RequestBooking requestBooking;

    private BroadcastReceiver receiver;

    private LabelView titleView;
    private LabelView subtitleView;
    private ScrollView contentScrollView;

    private DayPickerView calendar;
    private TimePickerView timePickerRow;
    private LabelView noTimeLabel;
    private ProgressBar progress;

    private SubmitButton bookServiceButton;

    private LabelView timezoneLabel;

    private RequestBookingModel model;

    private GregorianDate oldDate;
    private int oldTime;
    /**
     * Raw page-data string, forwarded as-is to the spinner screen and only when present.
     */
    private String fromPageData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestbookdate);

        // Closes this screen on a CLOSEINTERMEDIATE broadcast; it is registered here and
        // unregistered in onDestroy, covering the activity's whole life.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, filter);


        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        contentScrollView = findViewById(R.id.scrollView);

        calendar = findViewById(R.id.calendar);

        timePickerRow = findViewById(R.id.timePickerRow);
        noTimeLabel = findViewById(R.id.noTimeLabel);
        progress = findViewById(R.id.progressBar);

        bookServiceButton = findViewById(R.id.book_button);

        timezoneLabel = findViewById(R.id.timezoneLabel);
        String timezone = getString(R.string.label_timezone);
        timezoneLabel.setText(timezone + " " + DateFormatter.timezone());

        subtitleView.setText("");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent ID becomes 0 rather than
            // failing.
            requestBookingID = extras.getInt("bookingID");
            requestWorkOrderID = extras.getInt("workOrderID");
            fromPageData = extras.getString("fromPageData");
        }

        model = new ViewModelProvider(this).get(RequestBookingModel.class);
        addFailureObserver(model);

        model.getRequestBookingData().observe(this, new Observer<RequestBooking>() {
            @Override
            public void onChanged(RequestBooking requestBooking) {
                updateRequestBooking(requestBooking);
            }
        });
        // Rendering the current value directly shows any data the model already holds, without
        // waiting for the observer to deliver it.
        updateRequestBooking(model.getRequestBookingData().getValue());

        model.getFreeTimesData().observe(this, new Observer<Date[]>() {
            @Override
            public void onChanged(Date[] freeTimes) {
                setFreeTimes(freeTimes);
            }
        });
        setFreeTimes(model.getFreeTimesData().getValue());
        model.setup(requestBookingID, requestWorkOrderID);

        calendar.setSelectedDate(model.getDate());
        calendar.setOnSelectDate(new DayPickerView.OnSelectDate() {
            @Override
            public void selectDate(@NonNull GregorianDate date) {
                model.setDate(date);

                // The scroll to the bottom is posted on the main looper to run 250 ms after the
                // day is chosen, not immediately.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 250);
            }
        });


        timePickerRow.setOnSelectNotification(new TimePickerView.OnSelectNotification() {
            @Override
            public void onChange(int selected) {
                // The picker index is a position in the current free-times array, because
                // setFreeTimes builds the labels in that order. While no array is loaded, a tap is
                // ignored and the button keeps its state.
                Date[] dates = model.getFreeTimesData().getValue();
                if (dates != null) {
                    Date date = dates[selected];
                    model.setSelectedDate(date);

                    contentScrollView.fullScroll(View.FOCUS_DOWN);
                    bookServiceButton.setEnabled(true);
                }
            }
        });

        bookServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doBookService();
            }
        });
    }

    /**
     * Ignores a null booking. Any state other than exactly "host assigned" shows an already-booked
     * dialog whose cancel button or dismissal closes the screen, and nothing else is filled in.
     * Otherwise the subtitle becomes "<service> with <host>", and the preferred date is selected
     * in both the calendar and the model.
     */
    private void updateRequestBooking(RequestBooking requestBooking) {
        if (requestBooking == null) {
            return;
        }

        String status = requestBooking.getState();
        if (!status.contentEquals("host assigned")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_alreadybooked);
            builder.setMessage(R.string.message_alreadybooked);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    finish();
                }
            });

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    finish();
                }
            });

            builder.show();
            return;
        }

        //  host name string
        String hostName;
        // Any exception while reading the host name, such as from a missing host object, falls
        // back to the generic host label. The service name below is handled the same way.
        try {
            hostName = requestBooking.getHost().getName();
        } catch (Throwable throwable) {
            hostName = getString(R.string.label_your_host);
        }

        //  service name string
        String serviceName;
        try {
            serviceName = requestBooking.getService().getName();
        } catch (Throwable throwable) {
            serviceName = getString(R.string.label_first_consultation);
        }

        subtitleView.setText(serviceName + " with " + hostName);

        // A missing preferred date, or one whose count is below tomorrow's, is replaced by
        // tomorrow, so a date before tomorrow is never preselected.
        GregorianDate preferredDate  = requestBooking.getPreferredDate();
        GregorianDate tomorrow = GregorianUtilities.dateAtOffset(1);
        if ((preferredDate == null) || (preferredDate.count < tomorrow.count)) {
            preferredDate = tomorrow;
        }

        //  set date
        calendar.setSelectedDate(preferredDate);
        model.setDate(preferredDate);
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * A null array means the times are still loading, so the progress bar shows and the picker is
     * emptied. An empty array shows the no-times label instead. Otherwise each Date becomes a
     * formatted label, and the earlier selection is found by equality. For example, with 9:00,
     * 10:00 and 11:00 offered and 10:00 selected, foundIdx is 1 and the button is enabled. In
     * every other case the button ends up disabled.
     */
    private void setFreeTimes(Date[] freeTimes){
        boolean hasSelection = false;
        if (freeTimes == null) {
            timePickerRow.setItems(null);
            progress.setVisibility(View.VISIBLE);
            noTimeLabel.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);

            if (freeTimes.length == 0) {
                //  no free times
                noTimeLabel.setVisibility(View.VISIBLE);

                timePickerRow.setItems(null);
            } else {
                noTimeLabel.setVisibility(View.GONE);

                Date selectedDate = model.getSelectedDate();
                int idx = 0;
                int foundIdx = -1;
                List<String> timeStrings = new ArrayList<String>();

                // The loop does not stop at a match, so if equal Dates repeat, the index of the
                // last one is kept.
                for (Date thisDate : freeTimes) {
                    timeStrings.add(DateFormatter.shared.formatTime(thisDate));
                    if (thisDate.equals(selectedDate)) {
                        // foundIdx stays -1 when the earlier selection is not among the new times.
                        // The picker receives -1, and the button stays disabled.
                        foundIdx = idx;
                    }
                    idx++;
                }

                //  assign to the display model
                String[] times = timeStrings.toArray(new String[timeStrings.size()]);
                timePickerRow.setItems(times);
                timePickerRow.setSelectedItem(foundIdx);

                if (selectedDate != null && foundIdx >= 0) {
                    hasSelection = true;
                }
            }
        }

        bookServiceButton.setEnabled(hasSelection);
    }

    @Override
    protected void abortNetworkRequest() {
        finish();
    }

    /**
     * Logs the booking ID as "service_id", then starts the spinner screen with the keys that
     * RequestBookingSpinnerActivity reads back. The start time travels as epoch milliseconds from
     * Date.getTime. The button is enabled only once a time is selected, either through the picker
     * or through a selection kept in setFreeTimes.
     */
    private void doBookService()
    {
        Properties properties = new Properties();
        properties.put("service_id", requestBookingID);
        analyticsTrack("Book Service", properties);

        //  collect data
        Date startDate = model.getSelectedDate();

        Bundle bundle = new Bundle();
        bundle.putInt("request_booking_id", requestBookingID);
        bundle.putInt("request_workorder_id", requestWorkOrderID);
        bundle.putLong("request_start_date", startDate.getTime());
        if (fromPageData != null) {
            bundle.putString("fromPageData", fromPageData);
        }

        Intent intent = new Intent(this, RequestBookingSpinnerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
