/*
 * Shows one client's bookings for a work order, grouped under date headers, and acts on a tapped
 * booking according to the "next" extra. onCreate reads the extras, binds the views, observes the
 * view model's booking and work order records, and passes it the work order ID; each observer
 * update rebuilds the list or the info line. A REFRESHBOOKINGS broadcast passes the same ID again.
 * While the list is built, todaysView is set to the header the today button scrolls to. A tap can
 * return the booking by broadcast, open the date picker, or show an action sheet for client view,
 * timesheet, edit and cancel.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.SelectBookingViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.Activity;
import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.workorder.WorkOrderCompany;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.ActivityRowView;
import com.segment.analytics.Properties;

import java.util.Date;

public class SelectBookingActivity extends BaseNetworkActivity {

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it only lives as long
     * as this screen.
     */
    private BroadcastReceiver receiver;

    private String username;
    private String userID;
    /**
     * Read by doClickBooking: "finish", "detail" or "edit" (any case) each choose a different
     * action, and any other value, including null, makes a tap do nothing.
     */
    private String next;
    private int workOrderID;

    private ProgressBar progressBar;
    private LabelView textTitle;
    private LabelView info;
    private LabelView noBookings;
    private ViewGroup contents;
    private DrawableButton todayButton;
    private ScrollView scrollView;

    /**
     * Header of the date group the today button scrolls to; reloadBookingList resets it to null
     * before each rebuild, and it stays null when there are no bookings.
     */
    private View todaysView;

    private SelectBookingViewModel model;
    /**
     * True while a ProfileStore.setHosted request is pending, so repeated taps on the client view
     * action start only one request.
     */
    private boolean isLoadingClientHost;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, used to find the moment exactly one day
     * before now.
     */
    private static final long ONEDAY = 24 * 60 * 60 * 1000;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectbooking);

        Bundle extras = getIntent().getExtras();
        userID = extras.getString("id");
        username = extras.getString("name");
        workOrderID = extras.getInt("workOrderID");
        next = extras.getString("next");

        textTitle = findViewById(R.id.subtitle);
        textTitle.setText(username);

        info = findViewById(R.id.info);
        info.setText("  ");

        noBookings = findViewById(R.id.noBookings);
        noBookings.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        contents = findViewById(R.id.bookingContents);
        todayButton = findViewById(R.id.todayButton);
        scrollView = findViewById(R.id.scrollView);

        // The view model is scoped to this activity, so the records it holds survive a
        // configuration change such as rotation.
        model = new ViewModelProvider(this).get(SelectBookingViewModel.class);
        addFailureObserver(model);
        model.getBookingResultRecord().observe(this, new Observer<SelectBookingViewModel.BookingResult>() {
            @Override
            public void onChanged(SelectBookingViewModel.BookingResult result) {
                reloadBookingList(result);
            }
        });
        model.getWorkOrderRecord().observe(this, new Observer<WorkOrderDetail>() {
            @Override
            public void onChanged(WorkOrderDetail detail) {
                setWorkOrderInfo(detail);
            }
        });

        // Draws any work order detail and booking result the view model already holds straight
        // away, before the observers deliver anything new.
        setWorkOrderInfo(model.getWorkOrderRecord().getValue());

        reloadBookingList(model.getBookingResultRecord().getValue());

        todayButton.setOnClickListener(v -> scrollToToday());

        // Passing the work order ID is what starts the load; the result comes back through the
        // booking record observer.
        model.setWorkOrderID(workOrderID);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-sends the same ID that onCreate used, so a refresh broadcast goes through the
                // same loading path as the first load.
                model.setWorkOrderID(workOrderID);
            }
        };
        IntentFilter filter = new IntentFilter(Constants.REFRESHBOOKINGS);
        registerReceiverInternal(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Builds the line "company / destination" from whichever parts are present; with no company
     * but a destination the text starts with " / ". A null detail leaves the line as it was.
     */
    private void setWorkOrderInfo(WorkOrderDetail detail) {
        if (detail == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        WorkOrderCompany companyInfo = detail.getCompany();
        if (companyInfo != null) {
            stringBuilder.append(companyInfo.getName());
        }
        String destination = detail.getClientDestination();
        if (destination != null) {
            stringBuilder.append(" / ");
            stringBuilder.append(destination);
        }
        info.setText(stringBuilder.toString());

    }

    /**
     * Rebuilds the whole list from a result. A null result returns early and leaves the progress
     * spinner visible. Otherwise the spinner is hidden, every old view is removed, and bookings
     * that follow each other with the same formatted short date share one header and one box.
     */
    private void reloadBookingList(SelectBookingViewModel.BookingResult result) {

        if (result == null) {
            return;
        }

        boolean isEmpty = true;
        GregorianDate todayDate = new GregorianDate();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressBar.setVisibility(View.GONE);

        // Clear
        contents.removeAllViews();
        // Cleared so that a header from a previous build is never kept after its view has been
        // removed.
        todaysView = null;

        // Create views
        ActivityRowView view = null;
        LinearLayout layout = null;
        boolean isPastDate = true;
        String lastDate = "";

        Booking[] bookings = result.getBookingList().getBookings();
        if (bookings != null) {
            for (Booking b : bookings) {

                GregorianDate bookingDate = new GregorianDate(b.getStartDate());

                String dateText = DateFormatter.shared.formatShortDate(b.getStartDate());
                // Grouping compares formatted text with the previous booking only, so two bookings
                // with the same date are split into separate groups if another date comes between
                // them.
                if (!dateText.contentEquals(lastDate)) {

                    lastDate = dateText;

                    // Date separator
                    View headerView = inflater.inflate(R.layout.cell_dateheader, null);
                    contents.addView(headerView);
                    headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    LabelView textDate = headerView.findViewById(R.id.contents);
                    textDate.setText(dateText);

                    // Picks the scroll target from bookings in the order given. Each past header
                    // overwrites it, a header for today takes it, and the first future header
                    // takes it only after past headers or when nothing is set. For the dates
                    // yesterday, tomorrow, next week the target ends on tomorrow; with only past
                    // dates it ends on the last one.
                    int difference = todayDate.compareTo(bookingDate);
                    if (difference > 0) {
                        this.todaysView = headerView;
                        isPastDate = true;
                    } else if (difference == 0) {
                        this.todaysView = headerView;
                        isPastDate = false;
                    } else if (isPastDate || this.todaysView == null) {
                        this.todaysView = headerView;
                        isPastDate = false;
                    }

                    // Starting box
                    headerView = inflater.inflate(R.layout.cell_clientbooking_box, null);
                    contents.addView(headerView);
                    headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    layout = headerView.findViewById(R.id.layout);
                    layout.removeAllViews();

                } else {
                    // When a booking joins the current group, the row before it gets a bottom
                    // margin, so every row in a group except the last has one.
                    if (view != null) {
                        view.setDrawBottomMargin(true);
                    }
                }

                // Add the booking row
                View headerView = inflater.inflate(R.layout.cell_clientbooking_tall, null);
                layout.addView(headerView);
                headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                isEmpty = false;
                view = headerView.findViewById(R.id.contents);

                String title = b.getTitle();
                StringBuilder sb = new StringBuilder();
                sb.append(DateFormatter.shared.formatTime(b.getStartDate()));
                sb.append(" - ");
                sb.append(DateFormatter.shared.formatTime(b.getEndDate()));
                Activity[] activities = b.getActivities();
                // The label value reads "start - end (activity total / duration)", and the first
                // part is left out when the activity times sum to zero. For example, activity
                // times of 1200 and 600 give a total of 1800, and a duration of 3600 gives
                // "(f(1800000) / f(3600000))".
                int totalTime = 0;
                for (Activity activity : activities) {
                    totalTime += activity.getTime();
                }
                int duration = (int)b.getDuration();
                sb.append(" (");
                if (totalTime > 0) {
                    // Multiplying by 1000L does the arithmetic in long, so a large total such as
                    // 3,000,000 does not overflow int when scaled.
                    sb.append(DateFormatter.shared.formatReservedDuration(totalTime * 1000L));
                    sb.append(" / ");
                }
                sb.append(DateFormatter.shared.formatReservedDuration(duration * 1000L)).append(")");

                view.setLabelText(title);
                view.setLabelValue(sb.toString());

                headerView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        doClickBooking(b);
                    }
                });
            }
        }

        // Show no bookings
        if (!isEmpty) {
            noBookings.setVisibility(View.GONE);
            todayButton.setVisibility(View.VISIBLE);
        } else {
            noBookings.setVisibility(View.VISIBLE);
            todayButton.setVisibility(View.GONE);
        }
    }

    /**
     * The header is a direct child of contents, so getTop gives its offset inside that container,
     * and the scroll view scrolls to that position.
     */
    private void scrollToToday() {
        if (todaysView != null) {
            int y = todaysView.getTop();

            scrollView.scrollTo(0, y);
        }
    }

    private void doClickBooking(Booking booking) {

        // In "finish" mode the chosen booking goes back by broadcast, not by setResult. The
        // CLOSEINTERMEDIATE broadcast then closes screens that listen for it, such as
        // SelectClientActivity, and this screen finishes itself.
        if ("finish".equalsIgnoreCase(next)) {

            // Return the selected booking to the requester
            Bundle bundle = new Bundle();
            bundle.putInt("bookingid", booking.getId());
            bundle.putString("username", username);
            bundle.putString("userid", userID);
            bundle.putString("bookingname", booking.getTitle());
            bundle.putLong("starttime", booking.getStartDate().getTime());

            Intent intent = new Intent(Constants.RETURNRESULTS);
            intent.putExtras(bundle);
            // setPackage limits the delivery of both broadcasts to this application's own package.
            intent.setPackage(MainApplication.getPackage());
            sendBroadcast(intent);

            // Close intermediate activities
            Intent finishIntent = new Intent(Constants.CLOSEINTERMEDIATE);
            finishIntent.setPackage(MainApplication.getPackage());
            sendBroadcast(finishIntent);

            finish();

        } else if ("detail".equalsIgnoreCase(next)) {

            // A booking without a work order cannot be opened in the date picker, so the tap is
            // ignored.
            if (booking.getWorkOrder() == null) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("asClient", false);
            bundle.putInt("workOrder", booking.getWorkOrder().getId());
            bundle.putInt("serviceID", booking.getServiceID());
            bundle.putString("serviceName", booking.getServiceName());
            bundle.putString("serviceDescription", booking.getDescription());
            bundle.putInt("bookingID", booking.getId());
            GregorianDate selectedDate = new GregorianDate(booking.getStartDate());

            // Gives the picker the start date's GregorianDate count together with the exact start
            // time in milliseconds, and opens it in editing mode.
            bundle.putInt("selDate", selectedDate.count);
            bundle.putLong("selTime",  booking.getStartDate().getTime());
            bundle.putBoolean("editing", true);

            Intent intent = new Intent(this, BookingDatePickerActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

        } else if ("edit".equalsIgnoreCase(next)) {

            doSelectBookingOperation(booking);
        }
    }

    /**
     * Client view and clock timesheet are always offered. Edit is offered only when the booking
     * starts after this moment minus one day, and cancel only when it starts after now. A booking
     * that began 3 hours ago gets edit but not cancel; one that began 30 hours ago gets neither.
     */
    private void doSelectBookingOperation(final Booking booking) {

        ActionSheetBuilder builder = new ActionSheetBuilder(this);
        builder.setTitle(booking.getTitle());
        String date = DateFormatter.shared.formatNextDateTime(booking.getStartDate());
        builder.setSubtitle(date);

        builder.addButton(R.string.action_button_booking_client_view, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {

                doOpenClientView(booking);
            }
        });

        builder.addButton(R.string.action_button_booking_clock_timesheet, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {

                Properties props = new Properties();
                props.put("booking_id", booking.getId());
                analyticsTrack("Clock Timesheet", props);

                doClockTimesheet(booking);
            }
        });

        Date yesterday = new Date(System.currentTimeMillis() - ONEDAY);
        if (booking.getStartDate().compareTo(yesterday) > 0) {

            builder.addButton(R.string.action_button_booking_edit_booking, new ActionSheetBuilder.OnClickListener() {
                @Override
                public void onClick() {

                    Properties props = new Properties();
                    props.put("booking_id", booking.getId());
                    analyticsTrack("Edit Booking", props);

                    doEditBooking(booking);
                }
            });
        }

        Date now = new Date(System.currentTimeMillis());
        if (booking.getStartDate().compareTo(now) > 0) {

            builder.addDestructiveButton(R.string.action_button_booking_cancel_booking, new ActionSheetBuilder.OnClickListener() {
                @Override
                public void onClick() {

                    doDeleteBooking(booking);
                }
            } );
        }

        builder.setCancelButton(R.string.button_cancel, null);

        builder.show();
    }

    /**
     * Returns without doing anything if the booking has no work order or no client, because the
     * timesheet needs the client's name.
     */
    private void doClockTimesheet(final Booking booking) {

        Booking.WorkOrder workOrder = booking.getWorkOrder();
        // As on the day's screen, only a booking with a client can open a timesheet.
        if (workOrder == null || workOrder.getClient() == null) {
            return;
        }

        Intent intent = new Intent(this, EditTimesheetActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt("bookingID", booking.getId());
        bundle.putString("type", "Booking");
        bundle.putString("username", workOrder.getClient().getName());
        bundle.putString("bookingname", booking.getTitle());
        bundle.putLong("starttime", booking.getStartDate().getTime());

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Confirms before cancelling. Only the positive button logs the "Cancel Booking" event and
     * deletes the booking; the negative button does nothing besides closing the dialog.
     */
    private void doDeleteBooking(final Booking booking) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.warning_title_cancelbooking);
        builder.setMessage(R.string.warning_message_cancelbooking);
        builder.setPositiveButton(R.string.warning_button_cancelbooking_yes,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Properties props = new Properties();
                        props.put("booking_id", booking.getId());
                        analyticsTrack("Cancel Booking", props);

                        deleteBooking(booking);
                    }
                });
        builder.setNegativeButton(R.string.warning_button_cancelbooking_no,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    /**
     * Shows the spinner and asks the view model to cancel. The spinner is only hidden again when
     * reloadBookingList receives a non-null result.
     */
    private void deleteBooking(Booking booking) {

        Booking.WorkOrder workOrder = booking.getWorkOrder();
        if (workOrder == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        model.cancelBooking(workOrder.getId(), booking.getId());
    }

    /**
     * Fills the same bundle as the "detail" path in doClickBooking and adds the booking title and
     * start time; without a work order nothing is opened.
     */
    private void doEditBooking(Booking booking) {

        Intent intent = new Intent(this, BookingDatePickerActivity.class);

        Booking.WorkOrder workOrder = booking.getWorkOrder();
        if (workOrder == null) {
            return;
        }


        Bundle bundle = new Bundle();
        bundle.putBoolean("asClient", false);
        bundle.putInt("workOrder", workOrder.getId());
        bundle.putInt("bookingID", booking.getId());
        bundle.putInt("serviceID", booking.getServiceID());
        bundle.putString("serviceName", booking.getServiceName());
        bundle.putString("serviceDescription", booking.getDescription());
        GregorianDate selectedDate = new GregorianDate(booking.getStartDate());

        bundle.putInt("bookingID", booking.getId());
        bundle.putString("bookingTitle", booking.getTitle());
        bundle.putLong("bookingStartDate", booking.getStartDate().getTime());

        bundle.putInt("selDate", selectedDate.count);
        bundle.putLong("selTime",  booking.getStartDate().getTime());
        bundle.putBoolean("editing", true);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    // Open client view mode for this booking
    private void doOpenClientView(final Booking booking) {

        // Ignores the tap while an earlier hosting request is still pending.
        if (isLoadingClientHost) {
            return;
        }

        if (booking.getWorkOrder() == null || booking.getWorkOrder().getClient() == null) {
            return;
        }

        // The flag is set before the asynchronous call and cleared in its callback whether it
        // succeeds or not. HostClientMainActivity only opens when the callback reports success.
        isLoadingClientHost = true;
        String clientUserID = booking.getWorkOrder().getClient().getUserID();
        int workOrderID = booking.getWorkOrder().getId();

        ProfileStore.shared.setHosted(clientUserID, workOrderID, new Finish<Boolean>() {
            @Override
            public void success(Boolean isSuccess) {

                isLoadingClientHost = false;

                if (!isSuccess) {
                    return;
                }

                Intent intent = new Intent(SelectBookingActivity.this, HostClientMainActivity.class);
                startActivity(intent);
            }
        });
    }
}
