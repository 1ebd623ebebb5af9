/*
 * Lets the user pick a day and either a free time slot or a requested time range for one service,
 * then passes the choice to BookingServiceSpinnerActivity. onCreate reads the service id, optional
 * start and end dates and page data from the intent. It then sets up NewBookingDateViewModel and
 * observes its service, free times, hosting flag and request times, applying each current value
 * once by hand. The hosting flag decides which picker is shown and which branch doBookService
 * takes. A CLOSEINTERMEDIATE broadcast finishes the screen.
 */
package com.gartavex.gartavex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.NewBookingDateViewModel;
import com.gartavex.gartavex.data.RequestTimes;
import com.gartavex.gartavex.data.Service;
import com.gartavex.gartavex.data.ServiceCategory;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;
import com.gartavex.gartavex.view.time.TimePickerView;
import com.gartavex.gartavex.view.widgets.HorizontalRingButtonPicker;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;

public class NewBookingDateActivity extends BaseNetworkActivity {

    /**
     * Finishes this screen when CLOSEINTERMEDIATE is broadcast; it is registered in onCreate and
     * unregistered in onDestroy, so the two calls must stay paired.
     */
    private BroadcastReceiver receiver;
    private LabelView titleView;
    private NewBookingDateViewModel model;
    private ScrollView contentScrollView;
    private SettingRowView serviceRow;
    private TimePickerView timePickerRow;
    private DayPickerView calendar;
    /**
     * Last non-null hosting value from the model. True selects the free-time picker and the
     * exact-time booking path; false selects the range picker and the request path. It stays false
     * until the model reports a value.
     */
    private boolean hostingFlag;
    private LabelView noTimeLabel;
    private ProgressBar progress;
    private SubmitButton bookServiceButton;
    private HorizontalRingButtonPicker rangePicker;
    private LabelView timezoneLabel;
    /**
     * Page data handed in by the caller and forwarded unchanged to the next screen when not null.
     */
    private String fromPageData;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_bookdate);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter;
        filter = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, filter);

        titleView = (LabelView)findViewById(R.id.title);
        contentScrollView = (ScrollView)findViewById(R.id.scrollView);
        serviceRow = (SettingRowView)findViewById(R.id.serviceRow);
        calendar = (DayPickerView)findViewById(R.id.calendar);
        timePickerRow = (TimePickerView)findViewById(R.id.timePickerRow);
        noTimeLabel = (LabelView)findViewById(R.id.noTimeLabel);
        progress = (ProgressBar)findViewById(R.id.progressBar);
        bookServiceButton = (SubmitButton)findViewById(R.id.book_button);
        timezoneLabel = (LabelView)findViewById(R.id.timezoneLabel);
        String label = getString(R.string.label_timezone);
        timezoneLabel.setText(label + " " + DateFormatter.timezone());
        // Title and button text stay blank until setHostingFlag picks the book or request wording.
        titleView.setText("");
        bookServiceButton.setText("");

        rangePicker = findViewById(R.id.requestTimes);
        // Hidden until setHostingFlag shows it for non-hosting bookings.
        rangePicker.setVisibility(View.GONE);
        rangePicker.setOnUpdateSelection(new HorizontalRingButtonPicker.Callback() {
            @Override
            public void updateSelection(int ndx, HorizontalRingButtonPicker senderRing) {
                // An index of -1 means no range is selected, so booking is possible only once a
                // range is chosen.
                bookServiceButton.setEnabled(ndx != -1);
            }
        });

        Bundle bundle = getIntent().getExtras();

        // A missing serviceID extra reads as 0.
        int serviceID = bundle.getInt("serviceID");
        fromPageData = bundle.getString("fromPageData");
        Date startDate = null;
        // A stored value of 0 is treated as no date and leaves startDate null; endDate below
        // follows the same rule.
        long time = bundle.getLong("startDate");
        if (time != 0) startDate = new Date(time);
        Date endDate = null;
        time = bundle.getLong("endDate");
        if (time != 0) endDate = new Date(time);

        model = new ViewModelProvider(this).get(NewBookingDateViewModel.class);
        addFailureObserver(model);
        model.setup(serviceID, startDate, endDate);

        model.getServiceData().observe(this, new Observer<Service>() {
            @Override
            public void onChanged(Service service) {
                setService(service);
            }
        });
        // Applies the current value at once instead of waiting for the observer, which LiveData
        // notifies only after the activity is started; setService ignores null.
        setService(model.getServiceData().getValue());

        model.getFreeTimesData().observe(this, new Observer<Date[]>() {
            @Override
            public void onChanged(Date[] freeTimes) {
                setFreeTimes(freeTimes);
            }
        });
        // setFreeTimes treats null as still loading and shows the progress bar.
        setFreeTimes(model.getFreeTimesData().getValue());

        model.getHostBookingData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isHostBooking) {
                setHostingFlag(isHostBooking);
            }
        });
        // A null hosting value is ignored, so both pickers keep their layout state until the model
        // reports one.
        setHostingFlag(model.getHostBookingData().getValue());

        model.getRequestTimesData().observe(this, new Observer<RequestTimes>() {
            @Override
            public void onChanged(RequestTimes requestTimes) {
                setRequestedTimes(requestTimes);
            }
        });
        // Null request times likewise mean still loading.
        setRequestedTimes(model.getRequestTimesData().getValue());

        // Runs after setHostingFlag above, so at creation the model's date replaces whatever date
        // setHostingFlag may already have put on the calendar.
        calendar.setSelectedDate(model.getDate());
        calendar.setOnSelectDate(new DayPickerView.OnSelectDate() {
            @Override
            public void selectDate(GregorianDate selDate) {
                model.setDate(selDate);
                // The scroll to the bottom is posted 250 ms later rather than run inline, so it
                // happens after this callback returns and the views below the calendar have had
                // time to lay out again.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 250);
            }
        });

        timePickerRow.setOnSelectNotification(new TimePickerView.OnSelectNotification() {
            @Override
            public void onChange(int selectedItem) {
                Date[] freeTimes = model.getFreeTimesData().getValue();
                if (freeTimes != null) {
                    // setFreeTimes built the picker's items from this same array in the same
                    // order, so the selected index maps straight to its Date.
                    Date date = freeTimes[selectedItem];
                    model.setSelectedDate(date);
                    contentScrollView.fullScroll(ScrollView.FOCUS_DOWN);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

//endregion

//region Update

    private void setHostingFlag(Boolean isHostBooking) {
        if (isHostBooking == null) return;

        hostingFlag = isHostBooking;
        if (hostingFlag) {
            timePickerRow.setVisibility(View.VISIBLE);
            rangePicker.setVisibility(View.GONE);
        } else {
            timePickerRow.setVisibility(View.GONE);
            rangePicker.setVisibility(View.VISIBLE);
        }

        if (hostingFlag) {
            // Hosting bookings start the calendar on a new GregorianDate, requests on
            // GregorianUtilities.dateAtOffset(1). Only the calendar view changes here, not the
            // model's date.
            calendar.setSelectedDate(new GregorianDate());
        } else {
            calendar.setSelectedDate(GregorianUtilities.dateAtOffset(1));
        }

        if (hostingFlag) {
            titleView.setText(R.string.title_book_service);
            bookServiceButton.setText(R.string.button_book_service);
        } else {
            titleView.setText(R.string.title_request_service);
            bookServiceButton.setText(R.string.button_request_service);
        }
    }

    private void setRequestedTimes(RequestTimes times) {
        if (times == null) {
            rangePicker.setRequestTimes(null);
            progress.setVisibility(View.VISIBLE);
            noTimeLabel.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            rangePicker.setRequestTimes(times);
            // An empty request list shows the no-time label while the range picker still receives
            // the empty set.
            if (times.getRequest().size() == 0) {
                noTimeLabel.setVisibility(View.VISIBLE);
            } else {
                noTimeLabel.setVisibility(View.GONE);
            }
        }

        // New request times drop any earlier range choice, so the button stays disabled until
        // rangePicker reports a selection.
        bookServiceButton.setEnabled(false);
    }

    private void setService(Service service) {
        if (service == null) return;
        serviceRow.setLabelValue(service.getName());
    }

    /**
     * Rebuilds the time picker from the free times and reselects the slot equal to the model's
     * selected date.
     */
    private void setFreeTimes(Date[] freeTimes) {
        boolean enable = false;

        if (freeTimes == null) {
            timePickerRow.setItems(null);
            progress.setVisibility(View.VISIBLE);
            noTimeLabel.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            if (freeTimes.length == 0) {
                noTimeLabel.setVisibility(View.VISIBLE);
                timePickerRow.setItems(null);
            } else {
                noTimeLabel.setVisibility(View.GONE);

                Date selectedDate = model.getSelectedDate();

                ArrayList<String> formatted = new ArrayList<>();
                // Stays -1 when no slot matches; for example, slots 9:00, 10:00, 11:00 with 10:00
                // selected give index 1.
                int selected = -1;
                for (Date date : freeTimes) {
                    formatted.add(DateFormatter.shared.formatTime(date));
                    if (date.equals(selectedDate)) {
                        selected = formatted.size() - 1;
                    }
                }
                String[] items = formatted.toArray(new String[formatted.size()]);
                timePickerRow.setItems(items);
                timePickerRow.setSelectedItem(selected);

                // The button is enabled whenever the list is non-empty and the model holds a
                // selected date; null or empty lists leave it disabled.
                if (selectedDate != null) {
                    enable = true;
                }
            }
        }
        bookServiceButton.setEnabled(enable);
    }

//endregion

//region Actions

    private void doBookService() {
        // Builds the extras for BookingServiceSpinnerActivity and starts it. It returns without
        // starting anything when the service, category or needed selection is missing.
        Bundle bundle = new Bundle();

        Service service = model.getServiceData().getValue();
        if (service == null) return;

        ServiceCategory category = model.getServiceCategoryData().getValue();
        if (category == null) return;

        Properties properties = new Properties();
        properties.put("service_id", service.getId());
        // The analytics event is sent before the selection checks below, so it is recorded even
        // when the method then returns early.
        analyticsTrack("Book Service", properties);

        bundle.putBoolean("asClient", true);
        bundle.putBoolean("addService", true);
        bundle.putBoolean("notify", true);
        bundle.putInt("serviceID", service.getId());
        bundle.putString("serviceName", service.getName());
        bundle.putString("serviceCategory", category.getCategory());
        bundle.putString("serviceDescription", service.getDescription());
        if (hostingFlag) {
            Date selected = model.getSelectedDate();
            if (selected == null) return;

            // Hosting bookings pass the exact slot as epoch milliseconds.
            bundle.putLong("selTime", selected.getTime());
            bundle.putBoolean("hostingFlag", true);
        } else {
            int sel = rangePicker.getSelectedItem();
            if (sel == -1) return;

            String rangeLabel = rangePicker.getRequestTimes().getRequest().get(sel).getLabel();
            String rangeValue = rangePicker.getRequestTimes().getRequest().get(sel).getValue();
            bundle.putBoolean("hostingFlag", false);
            // Request bookings pass the calendar day's count plus the label and value of the
            // chosen range, read from the same request list the picker shows at index sel.
            bundle.putInt("selDate", calendar.getSelectedDate().count);
            bundle.putString("selRangeLabel", rangeLabel);
            bundle.putString("selRange", rangeValue);
        }
        // Added only when present, so the next screen gets no key at all rather than a null value.
        if (fromPageData != null) {
            bundle.putString("fromPageData", fromPageData);
        }

        Intent intent = new Intent(this, BookingServiceSpinnerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

//endregion
}
