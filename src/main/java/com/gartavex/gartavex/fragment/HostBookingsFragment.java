/*
 * Shows the host's bookings for one week as a scrolling list of cells next to a date ruler, and
 * lets the host act on each booking. The view model is scoped to the activity. A week change or
 * gotoToday stores a week offset in it and shows the spinner, and each BookingResult it publishes
 * is turned by reloadBookingList into one cell per booking across the seven days. The list also
 * fills the ruler's data source and, once per request, scrolls to the cell nearest today. A
 * broadcast registered in onCreate and unregistered in onDestroy makes the model reload its
 * bookings. Tapping a cell opens an action sheet whose choices depend on the booking's start time.
 */
package com.gartavex.gartavex.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.HostBookingsViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.activity.BookingDatePickerActivity;
import com.gartavex.gartavex.activity.EditTimesheetActivity;
import com.gartavex.gartavex.activity.HostBookingDayActivity;
import com.gartavex.gartavex.activity.HostClientMainActivity;
import com.gartavex.gartavex.activity.SelectClientActivity;
import com.gartavex.gartavex.data.Activity;
import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;
import com.gartavex.gartavex.view.DateRulerView;
import com.gartavex.gartavex.view.WeekPickerView;
import com.gartavex.gartavex.view.widgets.ThreeRowView;
import com.segment.analytics.Properties;

import java.util.Date;
import java.util.TreeMap;

public class HostBookingsFragment extends AbstractTodayFragment {
    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    private static final long ONEDAY = 86400000;
    private HostBookingsViewModel model;
    private WeekPickerView weekPickerView;
    private ImageButton addButton;
    private ProgressBar progressBar;
    private DateRulerView dateRulerView;
    private TextView noBookings;
    private ViewGroup contents;
    private ScrollView scrollView;
    private BroadcastReceiver receiver;
    /**
     * True at creation and after gotoToday. The next reloadBookingList uses it up, so the list
     * scrolls to today only once per request.
     */
    private boolean spinToToday = true;
    /**
     * The cell chosen as the scroll target; reset on every reload.
     */
    private View todaysView;
    /**
     * Set while ProfileStore.setHosted is pending, so repeated taps on client view start only one
     * request.
     */
    private boolean isLoadingClientHost;


    public HostBookingsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast can arrive before onCreateView has created the model, or after the
                // fragment has lost its view.
                if(model == null) {
                    return;
                }

                model.runNetworkRequest();
            }
        };

        final IntentFilter intentFilter = new IntentFilter(Constants.REFRESHBOOKINGS);
        // Registered in onCreate rather than with the view, so refresh broadcasts are still heard
        // while the view is torn down; onDestroy pairs with this.
        registerReceiverInternal(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(receiver);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View viewRoot = inflater.inflate(R.layout.fragment_hostbookings, null);
        weekPickerView = viewRoot.findViewById(R.id.weekPickerView);
        // A first value for today; replaced below by the model's own clock once the model exists.
        weekPickerView.setToday(new GregorianDate());

        progressBar = viewRoot.findViewById(R.id.progressBar);

        dateRulerView = viewRoot.findViewById(R.id.dateRulerView);
        contents = viewRoot.findViewById(R.id.bookingContents);
        scrollView = viewRoot.findViewById(R.id.scrollView);
        noBookings = viewRoot.findViewById(R.id.noBookings);
        noBookings.setVisibility(View.GONE);

        addButton = viewRoot.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Add Booking");
                addBooking();
            }
        });

        dateRulerView.setOnDaySelect(new DateRulerView.OnDaySelect() {
            @Override
            public void onDaySelect(GregorianDate gregorianDate) {
                Intent intent = new Intent(getActivity(), HostBookingDayActivity.class);
                Bundle bundle = new Bundle();
                // The day is passed as its GregorianDate day count under the key "date".
                bundle.putInt("date", gregorianDate.count);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Scoped to the activity, so the week offset and loaded bookings are shared with anything
        // else in that activity that uses this model.
        model = new ViewModelProvider(getActivity()).get(HostBookingsViewModel.class);
        addFailureObserver(model);

        this.model.getNowRecord().observe(getViewLifecycleOwner(), new Observer<Date>() {
            @Override
            public void onChanged(Date date) {
                weekPickerView.setToday(new GregorianDate(date));
            }
        });

        this.model.getWeekOffsetRecord().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                weekPickerView.setSelectedWeek(integer);
            }
        });

        this.model.getBookingResultRecord().observe(getViewLifecycleOwner(), new Observer<HostBookingsViewModel.BookingResult>() {
            @Override
            public void onChanged(HostBookingsViewModel.BookingResult bookingResult) {
                reloadBookingList(bookingResult);
            }
        });

        // Pushes the model's current values into the views at once, so a recreated view shows the
        // same week and bookings without waiting for a change.
        weekPickerView.setToday(new GregorianDate(model.getNowRecord().getValue()));
        weekPickerView.setSelectedWeek(model.getWeekOffsetRecord().getValue());
        reloadBookingList(model.getBookingResultRecord().getValue());

        weekPickerView.setOnWeekChangedNotification(new WeekPickerView.OnWeekChangedNotification() {
            @Override
            public void onChange(int weekChange) {
                // The spinner stays up and the empty message stays hidden until reloadBookingList
                // handles the result for the new offset.
                model.setWeekOffset(weekChange);
                progressBar.setVisibility(View.VISIBLE);
                noBookings.setVisibility(View.GONE);
            }
        });
        return viewRoot;
    }


    /**
     * Moves the picker and the model back to the current week and re-arms spinToToday, so the list
     * scrolls to today's cell when the result arrives.
     */
    @Override
    public void gotoToday() {
        weekPickerView.setSelectedWeek(0);
        spinToToday = true;
        model.setWeekOffset(0);
        progressBar.setVisibility(View.VISIBLE);
        noBookings.setVisibility(View.GONE);
    }

    private void reloadBookingList(HostBookingsViewModel.BookingResult result) {
        // A null result means no request has finished yet; the spinner is left as it is.
        if(result == null) {
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final float density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        progressBar.setVisibility(View.GONE);

        final GregorianDate selDate = result.getDate();
        final int weekOffset = result.getWeekOffset();

        if(! result.getDate().equals(selDate)) {
            return;
        }
        if(weekOffset != result.getWeekOffset()) {
            return;
        }

        // Old cells are dropped, and todaysView with them, before the week is rebuilt.
        contents.removeAllViews();
        todaysView = null;
        boolean noBookingsFound = true;
        boolean candidateBeforeToday = true;
        final GregorianDate hilightDate = new GregorianDate();
        final GregorianDate now = hilightDate;
        // The seven days are the day counts weekStart.count through weekStart.count + 6, looked up
        // one by one as keys in bookingsByDay.
        final GregorianDate weekStart = GregorianUtilities.startOfWeek(selDate, weekOffset);
        final TreeMap<GregorianDate,Booking[]> bookingsByDay = result.getBookingList().getBookingsByDay();

        for(int dayOfWeek = 0; dayOfWeek < 7; ++dayOfWeek) {
            final GregorianDate gregorianDate = new GregorianDate(weekStart.count + dayOfWeek);
            boolean isFirst = true;

            // Days with no entry or an empty array add no cells, and noBookingsFound stays true
            // only if all seven days are empty.
            final Booking[] bookings = bookingsByDay.get(gregorianDate);
            if(bookings == null) {
                continue;
            }
            if(bookings.length == 0) {
                continue;
            }

            noBookingsFound = false;

            for(final Booking booking : bookings) {
                View cell = inflater.inflate(R.layout.cell_hostbooking, null);
                contents.addView(cell);
                // The cell is 80 dp tall, converted to pixels (density 2.0 gives 160 px). This
                // matches getEventHeightDP so the ruler lines up with the cells.
                cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 80.0f)));

                ThreeRowView contentsView = cell.findViewById(R.id.contents);
                contentsView.setLabelText(booking.getTitle());

                // The second line reads like "Name / Destination / Company": the client and
                // company parts are left out when they are null, and a booking without a work
                // order gets an empty line.
                StringBuilder sb = new StringBuilder();
                Booking.WorkOrder workorder = booking.getWorkOrder();
                if(workorder != null) {
                    Booking.User user = workorder.getClient();
                    if(user != null) {
                        sb.append(user.getName());
                        sb.append(" / ");
                    }
                    sb.append(workorder.getClientDestination());
                    Booking.Company company = workorder.getCompany();
                    if(company != null) {
                        sb.append(" / ");
                        sb.append(company.getCompanyName());
                    }
                    contentsView.setLabelValue(sb.toString());
                } else {
                    contentsView.setLabelValue("");
                }

                StringBuilder timeText = new StringBuilder();
                timeText.append(DateFormatter.shared.formatTime(booking.getStartDate()));
                timeText.append(" - ");
                timeText.append(DateFormatter.shared.formatTime(booking.getEndDate()));
                // Duration and activity times are in seconds and are multiplied by 1000 for the
                // formatter. A reserved 5400 with 1800 clocked becomes "(clocked / reserved)" from
                // 1,800,000 and 5,400,000 ms. The parenthesis is added only when reserved is above
                // zero, and the clocked part only when clocked is above zero.
                double reserved = booking.getDuration();
                if(reserved > 0.0) {
                    Activity[] activities = booking.getActivities();
                    int clocked = 0;
                    if(activities != null) {
                        for(Activity activity : activities) {
                            clocked += activity.getTime();
                        }
                    }
                    timeText.append("  (");
                    if(clocked > 0) {
                        timeText.append(DateFormatter.shared.formatReservedDuration(clocked * 1000L));
                        timeText.append(" / ");
                    }
                    timeText.append(DateFormatter.shared.formatReservedDuration((long)reserved * 1000L));
                    timeText.append(")");
                }
                contentsView.setLabelTime(timeText.toString());

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doClickBooking(booking);
                    }
                });

                // Only each day's first cell can become the scroll target. Past days keep
                // replacing it, today's day fixes it, and the first later day replaces a past one.
                // With bookings on Monday, Wednesday and Friday and today Thursday, Monday and
                // then Wednesday are taken, and then Friday replaces Wednesday and holds.
                if(isFirst) {
                    isFirst = false;

                    int cmp = now.compareTo(gregorianDate);
                    if(cmp > 0) {
                        /* todays date is after this booking, which is acceptable but more may be coming */
                        todaysView = cell;
                        candidateBeforeToday = true;
                    } else if(cmp == 0) {
                        todaysView = cell;
                        candidateBeforeToday = false;
                    } else if(candidateBeforeToday || todaysView == null) {
                        /* todays date is before this booking, so this booking is the one to show first */
                        todaysView = cell;
                        candidateBeforeToday = false;
                    }
                }
            }
        }

        // Built from this result's weekStart and bookingsByDay, so the ruler always describes the
        // same week as the cells just added.
        DateRulerView.DataSource dataSource = new DateRulerView.DataSource() {
            @Override
            public GregorianDate getStartOfWeek() {
                return weekStart;
            }

            @Override
            public Date getNow() {
                return model.getNowRecord().getValue();
            }

            @Override
            public int getEventCount(GregorianDate gregorianDate) {
                final Booking[] bookings = bookingsByDay.get(gregorianDate);
                return bookings == null ? 0 : bookings.length;
            }

            @Override
            public boolean getEventFlag(GregorianDate gregorianDate, int seqNo) {
                // Any booking on the day marks every sequence number, whatever seqNo is.
                final Booking[] bookings = bookingsByDay.get(gregorianDate);
                if(bookings == null) {
                    return false;
                }
                return bookings.length == 0 ? false : true;
            }

            @Override
            public Date getEventDate(GregorianDate gregorianDate, int seqNo) {
                final Booking[] bookings = bookingsByDay.get(gregorianDate);
                if(bookings == null) {
                    return null;
                }
                if(bookings.length == 0) {
                    return null;
                }
                // seqNo indexes the day's array directly, so it must be below getEventCount for
                // that day.
                return bookings[seqNo].getStartDate();
            }

            @Override
            public int getEventHeightDP(GregorianDate gregorianDate, int seqNo) {
                // Same 80 dp height and fixed spacing for every event, matching the cell height
                // set above.
                return 80;
            }

            @Override
            public int getSpacingDP() {
                return 10;
            }
        };
        dateRulerView.setDataSource(dataSource);

        if(noBookingsFound) {
            noBookings.setVisibility(View.VISIBLE);
        } else {
            noBookings.setVisibility(View.GONE);
        }

        if(spinToToday) {
            // Cleared even when no cell was found, so a later refresh for the same week does not
            // jump the scroll.
            spinToToday = false;
            if(todaysView != null) {
                // Posted, so the cells just added are laid out and today's cell has its top.
                final View today = todaysView;
                scrollView.post(() -> scrollView.scrollTo(0, today.getTop()));
            }
        }
    }


    /**
     * Sends the booking id, the type "Booking", the client name, the title and the start time in
     * epoch milliseconds to the timesheet editor.
     */
    private void doClockTimesheet(Booking booking) {
        Booking.WorkOrder workOrder = booking.getWorkOrder();
        // As on the day's screen, only a booking with a client can open a timesheet.
        if(workOrder == null || workOrder.getClient() == null) {
            return;
        }

        final Intent nextIntent = new Intent(getActivity(), EditTimesheetActivity.class);
        Bundle b = new Bundle();
        b.putInt("bookingID", booking.getId());
        b.putString("type", "Booking");
        b.putString("username", workOrder.getClient().getName());
        b.putString("bookingname", booking.getTitle());
        b.putLong("starttime", booking.getStartDate().getTime());
        nextIntent.putExtras(b);
        getActivity().startActivity(nextIntent);
    }

    /**
     * Bookings without a work order are ignored. Otherwise the spinner shows until
     * reloadBookingList handles the next published result, and the model cancels by work order id
     * and booking id.
     */
    private void deleteBooking(Booking booking) {
        Booking.WorkOrder workOrder = booking.getWorkOrder();
        if(workOrder == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        model.cancelBooking(workOrder.getId(), booking.getId());
    }


    /**
     * Opens the date picker in editing mode as the host (asClient false), with the service details
     * and the start as both a day count (selDate) and epoch milliseconds (selTime). Nothing opens
     * when the booking has no work order.
     */
    private void doEditBooking(Booking booking) {
        final Intent nextIntent = new Intent(getActivity(), BookingDatePickerActivity.class);
        Booking.WorkOrder workOrder = booking.getWorkOrder();
        if(workOrder == null) {
            return;
        }

        Bundle b = new Bundle();
        b.putBoolean("asClient", false);
        b.putInt("workOrder", workOrder.getId());

        b.putInt("bookingID",             booking.getId());
        b.putInt("serviceID",             booking.getServiceID());
        b.putString("serviceName",        booking.getServiceName());
        b.putString("serviceDescription", booking.getDescription());

        final GregorianDate gregorianDate = new GregorianDate(booking.getStartDate());

        b.putInt("bookingID",         booking.getId());
        b.putString("bookingTitle",   booking.getTitle());
        b.putLong("bookingStartDate", booking.getStartDate().getTime());
        b.putInt("selDate",           gregorianDate.count);
        b.putLong("selTime",          booking.getStartDate().getTime());
        b.putBoolean("editing",       true);

        nextIntent.putExtras(b);
        getActivity().startActivity(nextIntent);
    }


    /**
     * Only the positive button tracks the cancel and deletes. The negative button and cancelling
     * the dialog only close it.
     */
    private void doDeleteBooking(final Booking b) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setCancelable(true);
        adb.setTitle(R.string.warning_title_cancelbooking);
        adb.setMessage(R.string.warning_message_cancelbooking);
        adb.setPositiveButton(R.string.warning_button_cancelbooking_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Properties properties = new Properties();
                properties.put("booking_id", b.getId());
                analyticsTrack("Cancel Booking", properties);
                deleteBooking(b);
            }
        });
        adb.setNegativeButton(R.string.warning_button_cancelbooking_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        adb.show();
    }


    /**
     * Client view and timesheet are always offered. Edit is offered only if the start is later
     * than 24 hours ago, and cancel only if the start is still ahead. A booking that started 3
     * hours ago can be edited but not cancelled; one that started 30 hours ago offers neither.
     */
    private void doClickBooking(final Booking booking) {
        final ActionSheetBuilder actionSheetBuilder = new ActionSheetBuilder((AppCompatActivity) getActivity());
        actionSheetBuilder.setTitle(booking.getTitle());
        actionSheetBuilder.setSubtitle(DateFormatter.shared.formatNextDateTime(booking.getStartDate()));
        actionSheetBuilder.addButton(R.string.action_button_booking_client_view, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                doOpenClientView(booking);
            }
        });
        actionSheetBuilder.addButton(R.string.action_button_booking_clock_timesheet, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                final Properties properties = new Properties();
                properties.put("booking_id", booking.getId());
                analyticsTrack("Clock Timesheet", properties);
                doClockTimesheet(booking);
            }
        });
        final Date oneDayAgo = new Date(System.currentTimeMillis() - ONEDAY);
        if(booking.getStartDate().compareTo(oneDayAgo) > 0) {
            actionSheetBuilder.addButton(R.string.action_button_booking_edit_booking, new ActionSheetBuilder.OnClickListener() {
                @Override
                public void onClick() {
                    final Properties properties = new Properties();
                    properties.put("booking_id", booking.getId());
                    analyticsTrack("Edit Booking", properties);
                    doEditBooking(booking);
                }
            });
        }
        final Date now = new Date(System.currentTimeMillis());
        if(booking.getStartDate().compareTo(now) > 0) {
            actionSheetBuilder.addDestructiveButton(R.string.action_button_booking_cancel_booking, new ActionSheetBuilder.OnClickListener() {
                @Override
                public void onClick() {
                    doDeleteBooking(booking);
                }
            });
        }
        actionSheetBuilder.setCancelButton(R.string.button_cancel, null);
        actionSheetBuilder.show();
    }


    private void doOpenClientView(Booking booking) {
        // Blocks repeat taps while setHosted is pending. The flag is cleared only in success, so
        // if no success callback comes the view stays blocked.
        // A booking without a work order or client has no client to open.
        if(isLoadingClientHost || booking.getWorkOrder() == null || booking.getWorkOrder().getClient() == null) {
            return;
        }
        isLoadingClientHost = true;

        // The client's user id and the work order id are what setHosted needs to act as that
        // client.
        String userID = booking.getWorkOrder().getClient().getUserID();
        int workorderID = booking.getWorkOrder().getId();
        ProfileStore.shared.setHosted(userID, workorderID, new Finish<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                isLoadingClientHost = false;
                // A false result leaves the user on this screen; true opens the main screen for
                // the hosted client.
                if(! aBoolean) {
                    return;
                }
                Intent intent = new Intent(getActivity(), HostClientMainActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Starts client selection with "booking" as the next step and the selected date set to
     * tomorrow's day count (today + 1).
     */
    private void addBooking() {
        final GregorianDate gregorianDate = new GregorianDate();
        final Intent nextIntent = new Intent(getActivity(), SelectClientActivity.class);
        Bundle b = new Bundle();
        b.putString("next", "booking");
        b.putInt("selDate", gregorianDate.count + 1);
        nextIntent.putExtras(b);
        startActivity(nextIntent);
    }
}
