/*
 * Runs the booking step of onboarding: the user picks a day, then either an exact free slot from
 * the host's calendar or a preferred time of day, and the choice is posted for the work order.
 * start inflates the views and waits for the feature policy, and finishStartup then wires the
 * listeners and chooses the mode stored in isHostBooking. Picking a day calls reloadTimePicker,
 * which fetches either the host's free times or the preferred times and fills the matching picker.
 * The submit button calls finishBooking, which fetches the available services, posts a booking or
 * a booking request built from the first service, and then calls finish to open the next page
 * through the delegate. The chosen date and time are also stored on the engine, so a later start
 * of this page shows the booked date instead of asking again.
 */
package com.gartavex.gartavex.models.onboarding;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.gartavex.gartavex.Configuration;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.FreeTimes;
import com.gartavex.gartavex.data.RequestTimes;
import com.gartavex.gartavex.data.Service;
import com.gartavex.gartavex.data.ServiceCategory;
import com.gartavex.gartavex.data.ServiceList;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.utils.URLParser;
import com.gartavex.gartavex.view.GartavexIconView;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;
import com.gartavex.gartavex.view.time.TimePickerView;
import com.gartavex.gartavex.view.widgets.HorizontalRingButtonPicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are nulled in onDestroy, so the network callbacks check button, timePickerView or
 * noTimeLabel for null before they touch the layout.
 */
public class BookingPageController implements OnboardingPageController {
    private OnboardingPage page;
    private OnboardingPageController.Delegate delegate;
    private OnboardingEngine engine;

    /**
     * Holds the destination computed in finish and passed to the delegate; nextPage does not
     * return it.
     */
    private String next;

    private DayPickerView dayPickerView;
    private TimePickerView timePickerView;
    private LabelView noTimeLabel;
    private HorizontalRingButtonPicker requestTimes;
    private LabelView timezoneView;
    private LabelView dateLabelView;
    private ProgressBar progress;
    private SubmitButton button;
    private View dateCoverView;

    /**
     * Set by reloadTimePicker to the last day the user picked, and sent as the request date and
     * preferred date.
     */
    private GregorianDate selectedDate;
    /**
     * Set only from timesInDay when a host free time is picked; it stays null in request mode.
     */
    private Date selectedTime;
    /**
     * Sorted free times, aligned index for index with the labels shown in timePickerView.
     */
    private Date[] timesInDay;
    /**
     * Set once a submit starts, after which picker changes and further taps are ignored.
     */
    private boolean hasBooked = false;

    /**
     * Decided once from the feature policy; it selects both how times are loaded and which
     * endpoint receives the booking.
     */
    private boolean isHostBooking;

    public BookingPageController(OnboardingPage page, OnboardingEngine engine) {
        super();

        this.page = page;
        this.engine = engine;
    }

    @Override
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View start(final Context context, boolean modal, OnboardingPickerDelegate pickerDelegate) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.onboarding_booking, null);

        dayPickerView = (DayPickerView)view.findViewById(R.id.calendar);
        timezoneView = (LabelView)view.findViewById(R.id.timezoneLabel);
        timePickerView = (TimePickerView)view.findViewById(R.id.timePickerRow);
        noTimeLabel = (LabelView)view.findViewById(R.id.noTimeLabel);
        button = (SubmitButton)view.findViewById(R.id.finishButton);
        progress = (ProgressBar)view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        GartavexIconView gartavexIcon = (GartavexIconView)view.findViewById(R.id.gartavexIcon);
        if (!Configuration.shared.isGartavexApp)
            gartavexIcon.setVisibility(View.INVISIBLE);
        dateCoverView = view.findViewById(R.id.date_cover);
        dateLabelView = (LabelView)view.findViewById(R.id.date_label);

        requestTimes = (HorizontalRingButtonPicker)view.findViewById(R.id.requestTimes);
        // Kept hidden until finishStartup picks the mode; the empty callback is replaced there.
        requestTimes.setVisibility(View.GONE);
        requestTimes.setInsets(0);
        requestTimes.setOnUpdateSelection(new HorizontalRingButtonPicker.Callback() {
            @Override
            public void updateSelection(int i, HorizontalRingButtonPicker picker) { }
        });

        GregorianDate today = new GregorianDate();

        dayPickerView.setMinDate(1);
        dayPickerView.setMaxDate(365);
        // No times are fetched here, because the day selection listener is only attached in
        // finishStartup.
        dayPickerView.setSelectedDate(new GregorianDate(today.count + 1));

        String timezonePrompt = context.getString(R.string.label_timezone);
        timezoneView.setText(timezonePrompt + " " + DateFormatter.timezone());

        // The rest of the setup waits for the feature policy. If that call fails, setup goes on
        // without host booking.
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void success(WorkOrderPolicy workOrderPolicy) {
                // bit 1 of the feature set enables booking directly in the host's calendar
                isHostBooking = ((workOrderPolicy != null) && (workOrderPolicy.getFeatureSet() & WorkOrderFeatures.hasPersonalHost) != 0);
                // A null button means onDestroy has already run, so the rest of setup is skipped.
                if (button != null)
                    finishStartup(context);
            }
            @Override
            public void failure(NetworkError error) {
                isHostBooking = false;
                if (button != null)
                    finishStartup(context);
            }
        });

        return view;
    }

    private void finishStartup(final Context context) {

        // Host booking offers exact slots in timePickerView, while the other mode offers the ring
        // picker of preferred times.
        if (isHostBooking) {
            requestTimes.setVisibility(View.GONE);
            timePickerView.setVisibility(View.VISIBLE);
        } else {
            requestTimes.setVisibility(View.VISIBLE);
            timePickerView.setVisibility(View.GONE);
        }
        timePickerView.setItems(null);


        // A new day discards the chosen time before reloading, so a time from another day can
        // never be submitted.
        dayPickerView.setOnSelectDate(new DayPickerView.OnSelectDate() {
            @Override
            public void selectDate(GregorianDate date) {
                timePickerView.setItems(null);
                selectedTime = null;
                reloadTimePicker(date);
            }
        });

        timePickerView.setOnSelectNotification(new TimePickerView.OnSelectNotification() {
            @Override
            public void onChange(int index) {
                if (hasBooked)
                    return;

                // timesInDay is null until the first free-times response arrives, and the index is
                // valid because the labels and the array come from the same sorted set.
                if (timesInDay != null) {
                    selectedTime = timesInDay[index];
                    button.setEnabled(true);
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishBooking();
            }
        });

        // Replaces the empty callback from start, so any preferred-time choice enables submit.
        requestTimes.setOnUpdateSelection(new HorizontalRingButtonPicker.Callback() {
            @Override
            public void updateSelection(int i, HorizontalRingButtonPicker picker) {
                button.setEnabled(true);
            }
        });

        // Both values are set only by an earlier submit; when both are present the button just
        // reads next, and finishBooking goes straight to finish because a booking date exists.
        Date bookingDate = engine.getBookingDate();
        GregorianDate requestDate = engine.getRequestDate();
        if ((bookingDate != null) && (requestDate != null)) {
            dateCoverView.setVisibility(View.VISIBLE);
            button.setText(R.string.onboarding_next);
            String text = context.getString(R.string.onboarding_booked_date) + " " + DateFormatter.shared.formatLongDateTime(bookingDate);
            dateLabelView.setText(text);
            button.setEnabled(true);
        } else {
            // Without an earlier booking the button stays disabled until a time is chosen.
            dateCoverView.setVisibility(View.GONE);
            button.setEnabled(false);
        }

    }

    /**
     * Loads the times for one day; both branches show the progress bar and hide it on success or
     * failure, leaving the button disabled if the request fails.
     */
    private void reloadTimePicker(final GregorianDate date) {
        this.selectedDate = date;

        if (isHostBooking) {
            final String hostId = engine.getWorkOrder().getHost().getId();


            // The query window runs from this day's midnight to the next one; both ends are ISO
            // formatted and URL encoded because they go into the query string.
            Date from = date.midnight(0);
            Date to = date.midnight(1);

            String fromString = DateTimeUtils.formatISODateTime(from);
            String toString = DateTimeUtils.formatISODateTime(to);

            fromString = URLParser.urlEncode(fromString);
            toString = URLParser.urlEncode(toString);

            // The picker is cleared and the button disabled while the request runs, so a stale
            // slot cannot be submitted.
            timePickerView.setItems(null);
            selectedTime = null;
            button.setEnabled(false);
            progress.setVisibility(View.VISIBLE);

            Network.shared.request("GET", "users/" + hostId + "/calendar/free-times?start_date=" + fromString + "&end_date=" + toString,
                    true, false, new Network.Callback() {
                        @Override
                        public void success(int code, Object data) {
                            progress.setVisibility(View.GONE);
                            // The progress bar is hidden first because onDestroy does not null it,
                            // unlike timePickerView.
                            if (timePickerView == null)
                                return;

                            FreeTimes freeTimes = new FreeTimes((JSONObject) data);

                            loadTimePicker(freeTimes);
                        }

                        @Override
                        public void failure(NetworkError error) {
                            progress.setVisibility(View.GONE);
                        }
                    });
        } else {
            noTimeLabel.setVisibility(View.GONE);
            button.setEnabled(false);

            int woId = engine.getWorkOrder().getId();
            // The preferred times are asked for the chosen date in the device's time zone ID, the
            // same zone later sent with the request.
            String timezone = TimeZone.getDefault().getID();

            String request = "work-orders/" + woId + "/requested-bookings/preferred-times?date=" + DateTimeUtils.formatISODate(date) + "&timezone=" + timezone;

            progress.setVisibility(View.VISIBLE);

            Network.shared.request("GET", request, true, false, new Network.Callback() {
                @Override
                public void success(int i, Object o) {
                    progress.setVisibility(View.GONE);
                    // A null noTimeLabel means the page was destroyed while the request ran.
                    if (noTimeLabel == null)
                        return;
                    JSONArray jsonArray = (JSONArray)o;

                    RequestTimes requestTimes = new RequestTimes(jsonArray);
                    // The local requestTimes hides the field of the same name, so the picker is
                    // reached through BookingPageController.this.
                    BookingPageController.this.requestTimes.setRequestTimes(requestTimes);

                    if (requestTimes.getRequest().size() == 0)
                        // No times available
                        noTimeLabel.setVisibility(View.VISIBLE);
                    else
                        noTimeLabel.setVisibility(View.GONE);
                }

                @Override
                public void failure(NetworkError networkError) {
                    progress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the slot labels; the TreeSet also drops duplicates, so free times 14:00, 09:00 and
     * 09:00 give labels 09:00 and 14:00 and a two-item timesInDay, where picker index 1 maps to
     * the 14:00 date.
     */
    private void loadTimePicker(final FreeTimes freeTimes) {
        ArrayList<String> times = new ArrayList<>();

        TreeSet<Date> dates = new TreeSet<>();
        dates.addAll(freeTimes.getFreeTimes());

        // the set keeps the times sorted.
        for (Date date : dates) {
            String timeDescription = DateFormatter.shared.formatTime(date);
            times.add(timeDescription);
        }

        timesInDay = dates.toArray(new Date[dates.size()]);
        selectedTime = null;

        String[] values = times.toArray(new String[times.size()]);

        timePickerView.setItems(values);
        if (values.length == 0) {
            // No times available
            noTimeLabel.setVisibility(View.VISIBLE);
        } else
            noTimeLabel.setVisibility(View.GONE);
        // Submit stays disabled until onChange records a picked slot.
        button.setEnabled(false);
    }

    private void finishBooking() {
        // The controls are locked before the guards, so even an ignored second tap leaves them
        // disabled.
        button.setEnabled(false);
        button.setSelected(true);
        dayPickerView.setEnabled(false);
        timePickerView.setEnabled(false);

        if (hasBooked)
            return;

        // A booking date already on the engine means this page was completed before, so it only
        // moves on.
        if (engine.getBookingDate() != null) {
            finish();
            return;
        }

        if (delegate != null)
            delegate.pageControllerShowThinking(this);
        // hasBooked is set before any network call so repeated taps do nothing; the engine keeps
        // the new dates even if a later request fails.
        hasBooked = true;

        // In request mode selectedTime is null, so the engine's booking date stays null and a
        // later start does not show the booked cover.
        engine.setBookingDate(selectedTime);
        engine.setRequestDate(selectedDate);

        String request = "work-orders/" + engine.getWorkOrder().getId() + "/available-services";

        Network.shared.request("GET", request, true, false, new Network.Callback() {
            @Override
            public void success(int i, Object o) {
                JSONObject jsonObject = (JSONObject)o;
                ServiceList serviceList = new ServiceList(jsonObject);
                ArrayList<ServiceCategory> categories = serviceList.getServiceCategories();

                Service service = null;

                // The first service of the first category is the one booked; an empty or missing
                // list leaves service null.
                if ((categories != null) && (categories.size() > 0)) {
                    ArrayList<Service> services = categories.get(0).getServices();
                    if ((services != null) && (services.size() > 0))
                        service = services.get(0);
                }

                // With no service, the page still advances through finishError.
                if (service == null) {
                    finishError();
                    return;
                }

                String description = service.getDescription();
                // An empty or missing description is sent as ".", so the field always has a
                // non-empty value.
                if ((description == null) || description.isEmpty())
                    description = ".";

                JSONObject body = new JSONObject();
                try {
                    String url;


                    // The host booking is a one-hour event, so a slot at 10:00 gives an end date
                    // of 11:00, and both client and host emails are listed as attendees.
                    if (isHostBooking) {
                        // booking request.
                        body.put("title", service.getName());
                        body.put("description", description);
                        body.put("service_id", Integer.toString(service.getId()));
                        body.put("start_date", DateTimeUtils.formatISODateTime(selectedTime));
                        body.put("end_date", DateTimeUtils.formatISODateTime(new Date(selectedTime.getTime() + DateUtils.HOUR_IN_MILLIS)));
                        body.put("notify_attendees", "1");

                        User host = engine.getWorkOrder().getHost();
                        User client = engine.getWorkOrder().getClient();

                        JSONArray attendees = new JSONArray();
                        JSONObject attendeeClient = new JSONObject();
                        attendeeClient.put("email", client.getEmail());
                        attendees.put(attendeeClient);

                        JSONObject attendeeHost = new JSONObject();
                        attendeeHost.put("email", host.getEmail());
                        attendees.put(attendeeHost);
                        body.put("attendees", attendees);

                        url = "work-orders/" + engine.getWorkOrder().getId() + "/bookings";

                        Network.shared.request("POST", url, true, body, new Network.Callback() {
                            @Override
                            public void success(int i, Object o) {
                                finish();
                            }

                            @Override
                            public void failure(NetworkError error) {
                                finishError();
                            }
                        });
                    } else {
                        url = "work-orders/" + engine.getWorkOrder().getId() + "/requested-bookings";

                        final String timezone = TimeZone.getDefault().getID();
                        // The pair is taken at the ring picker's selected index from the times
                        // loaded for the chosen day, and its value becomes preferred_time_of_day.
                        RequestTimes.Pair timePair = requestTimes.getRequestTimes().getRequest().get(requestTimes.getSelectedItem());
                        String preferredTime = timePair.getValue();

                        body.put("service_id", Integer.toString(service.getId()));
                        body.put("preferred_date", DateTimeUtils.formatISODate(selectedDate));
                        body.put("preferred_time_of_day", preferredTime);
                        body.put("preferred_timezone", timezone);

                        Network.shared.request("POST", url, true, body, new Network.Callback() {
                            @Override
                            public void success(int i, Object o) {
                                finish();
                            }

                            @Override
                            public void failure(NetworkError error) {
                                finishError();
                            }
                        });
                    }
                } catch (JSONException je) { }
            }

            @Override
            public void failure(NetworkError error) {
                finishError();
            }
        });
    }

    /**
     * Errors lead to the same delayed navigation as success, so the flow moves on whether or not
     * the booking was stored.
     */
    private void finishError() {
        finish();
    }

    /**
     * After a 1000 ms delay, evaluates the page's destination through the engine, stores it in
     * next and asks the delegate to open it.
     */
    private void finish() {
        TimeService2.shared.delay(1000, new Runnable() {
            @Override
            public void run() {
                next = engine.evaluateString(page.getCannedType().getDestination());
                if (delegate != null)
                    delegate.pageControllerOpenPage(BookingPageController.this, next);
            }
        });
    }

    @Override
    public String nextPage() {
        return null;
    }

    @Override
    public OnboardingPage currentPage() {
        return page;
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDestroy() {
        dayPickerView = null;
        timezoneView = null;
        timePickerView = null;
        noTimeLabel = null;
        button = null;
    }

    @Override
    public void refreshNext() { }

    @Override
    public void savePage() { }

    @Override
    public boolean atEnd() {
        return false;
    }
}
