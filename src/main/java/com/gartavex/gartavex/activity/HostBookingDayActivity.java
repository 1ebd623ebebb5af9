/*
 * Shows one day of a host's bookings as cells placed beside an hour ruler, each in its own column
 * where needed, and offers actions on each booking. onCreate reads the day from the intent, builds
 * a BookingLayoutUtil bounded by that day's two midnights, and observes the view model's booking
 * result. Each result is redrawn by updateDayBookings, which first waits for the container's first
 * layout pass. Tapping a cell opens an action sheet: its actions start other activities, or go
 * through a confirmation dialog to cancel the booking in the view model. A REFRESHBOOKINGS
 * broadcast shows the progress bar and reruns the network request.
 */
package com.gartavex.gartavex.activity;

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
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.HostBookingsDayViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.BookingLayoutUtil;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.HourRulerView;
import com.gartavex.gartavex.view.widgets.ThreeRowView;

import java.util.ArrayList;
import java.util.Date;

public class HostBookingDayActivity extends BaseNetworkActivity {

    /**
     * Milliseconds in a day, 24 * 60 * 60 * 1000 = 86,400,000; the long suffix keeps the product a
     * long. doClickBooking uses it to decide whether edit and cancel are offered.
     */
    private static final long ONEDAY = 24 * 60 * 60 * 1000l ;

    private ScrollView scrollView;
    private AbsoluteLayout dayContainer;
    private HourRulerView hourRulerView;
    private ProgressBar progressBar;

    /**
     * Set while ProfileStore.setHosted is pending, so further taps on "client view" do nothing
     * until its callback clears it.
     */
    private boolean isLoadingClientHost;

    private HostBookingsDayViewModel model;

    private TextView subtitle;
    private GregorianDate date;

    private ImageButton addButton;

    /**
     * Assigns each booking a column index and a column count within the span built in onCreate.
     */
    private BookingLayoutUtil layout;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_hostbookingday);
        this.subtitle = findViewById(R.id.subtitle);
        this.scrollView = findViewById(R.id.scrollView);
        this.hourRulerView = findViewById(R.id.hourRulerView);
        this.dayContainer = findViewById(R.id.dayContainer);
        this.progressBar = findViewById(R.id.progressBar);

        this.addButton = findViewById(R.id.addButton);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HostBookingDayActivity.this.addBooking();
            }
        });

        // Posted so the scroll runs after the ruler has been laid out and suggestedScrollStart has
        // a real height to work from.
        this.scrollView.post(new Runnable() {
            @Override
            public void run() {
                HostBookingDayActivity.this.scrollView.scrollTo(0, HostBookingDayActivity.this.hourRulerView.suggestedScrollStart());
            }
        });

        // The launching intent must carry extras with an int "date"; with no extras b is null and
        // the getInt call throws.
        Bundle b = this.getIntent().getExtras();

        this.date = new GregorianDate(b.getInt("date"));
        this.subtitle.setText(this.date.toString());

        this.hourRulerView.setDay(this.date);
        // midnight(0) and midnight(1) bound the layout to this day, from its own midnight to the
        // next.
        this.layout = new BookingLayoutUtil(this.date.midnight(0), this.date.midnight(1));

        this.model = new ViewModelProvider(this).get(HostBookingsDayViewModel.class);
        this.addFailureObserver(this.model);

        this.model.getBookingResultRecord().observe(this, new Observer<HostBookingsDayViewModel.BookingResult>() {
            @Override
            public void onChanged(HostBookingsDayViewModel.BookingResult result) {
                HostBookingDayActivity.this.updateDayBookings(result);
            }
        });
        // Draws any result the view model already holds now, for example when ViewModelProvider
        // hands back the same model after recreation, before setDay asks for this day. A null
        // value is ignored by updateDayBookings.
        updateDayBookings(this.model.getBookingResultRecord().getValue());
        this.model.setDay(this.date);

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress bar shown here is hidden only by updateDayBookings, once a new
                // result is drawn.
                if (HostBookingDayActivity.this.model != null) {
                    HostBookingDayActivity.this.progressBar.setVisibility(View.VISIBLE);
                    HostBookingDayActivity.this.model.runNetworkRequest();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Constants.REFRESHBOOKINGS);
        this.registerReceiverInternal(this.receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiverInternal in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(this.receiver);
    }

    private BroadcastReceiver receiver;

    /**
     * Rebuilds every cell from scratch: removeAllViews runs first, so an earlier result's cells
     * never stay on screen. A null result changes nothing. Before layout, the re-post reads the
     * model's latest value when it runs, so a newer result replaces the one passed in.
     */
    private void updateDayBookings(HostBookingsDayViewModel.BookingResult result) {
        if (result == null) {
            return;
        }
        if (!this.dayContainer.isLaidOut()) {
            // Waits for the first layout pass so the container can report its width.
            this.dayContainer.post(new Runnable() {
                @Override
                public void run() {
                    HostBookingDayActivity.this.updateDayBookings(HostBookingDayActivity.this.model.getBookingResultRecord().getValue());
                }
            });
            return;
        }
        this.progressBar.setVisibility(View.GONE);

        this.dayContainer.removeAllViews();
        // Each RangeLayout gives the booking through getItem, and its column through getColIndex
        // and getNumColumns, which the positions below use.
        ArrayList<BookingLayoutUtil.RangeLayout> l = this.layout.layoutWithList(result.getBookingList().getBookings());

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Converts 8dp to pixels: densityDpi / 160 * 8, so 480 dpi gives 24 px.
        int padding = (int) (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 8);
        // Uses the container's measured width, which is known once the first layout pass has run.
        int containerSpace = this.dayContainer.getWidth() - padding;

        for (BookingLayoutUtil.RangeLayout rl : l) {
            final Booking booking = (Booking) rl.getItem();
            View v = inflater.inflate(R.layout.cell_hostbooking, null);
            this.dayContainer.addView(v);

            // Top and bottom come from the ruler's time-to-y mapping, so a cell's height is the
            // booking's length on the same scale as the hour marks.
            int topy = this.hourRulerView.timeYPos(booking.getStartDate());
            int boty = this.hourRulerView.timeYPos(booking.getEndDate());
            // Example with a 1024 px wide container at 480 dpi: padding 24, containerSpace 1000.
            // With two columns, column 0 spans 24 to 500 and column 1 spans 524 to 1000. The
            // padding is added on the left only, and integer division truncates.
            int leftx = padding + (containerSpace * rl.getColIndex() / rl.getNumColumns());
            int rightx = (containerSpace * (rl.getColIndex() + 1) / rl.getNumColumns());

            v.setLayoutParams(new AbsoluteLayout.LayoutParams(rightx - leftx, boty - topy, leftx, topy));

            ThreeRowView contents = v.findViewById(R.id.contents);
            contents.setLabelText(booking.getTitle());

            // Builds "client name / destination / company name"; the client and company parts are
            // left out when they are null. A booking with no work order gets an empty value.
            StringBuilder sb = new StringBuilder();

            Booking.WorkOrder workOrder = booking.getWorkOrder();
            if (workOrder != null) {
                Booking.User u = workOrder.getClient();
                if (u != null) {
                    sb.append(u.getName());
                    sb.append(" / ");
                }
                sb.append(workOrder.getClientDestination());
                Booking.Company company = workOrder.getCompany();
                if (company != null) {
                    sb.append(" / ");
                    sb.append(company.getCompanyName());
                }
                contents.setLabelValue(sb.toString());
            } else {
                contents.setLabelValue("");
            }

            // booking is final so that each cell's listener keeps its own booking.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HostBookingDayActivity.this.doClickBooking(view, booking);
                }
            });
        }
    }

    /**
     * Opens EditTimesheetActivity for this booking and its client. Nothing happens when there is
     * no work order or no client, since the client name is required.
     */
    private void doClockTimesheet(Booking booking) {
        Booking.WorkOrder workOrder = booking.getWorkOrder();
        if (workOrder == null || workOrder.getClient() == null) {
            return;
        }
        Intent i = new Intent(this, EditTimesheetActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("bookingID", booking.getId());
        bundle.putString("type", "Booking");
        bundle.putString("username", workOrder.getClient().getName());
        bundle.putString("bookingname", booking.getTitle());
        bundle.putLong("starttime", booking.getStartDate().getTime());
        i.putExtras(bundle);
        this.startActivity(i);
    }

    /**
     * Reached only from the confirmation dialog. It needs the work order id for cancelBooking and
     * returns silently when there is no work order.
     */
    private void deleteBooking(Booking booking) {
        Booking.WorkOrder workOrder = booking.getWorkOrder();
        if (workOrder == null) {
            return;
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.model.cancelBooking(workOrder.getId(), booking.getId());
    }

    /**
     * Opens BookingDatePickerActivity in editing mode as a host (asClient false), seeded with the
     * booking's service, title and start. selDate is the day count of the start date and selTime
     * is the start in milliseconds. Returns without starting it when there is no work order.
     */
    private void doEditBooking(Booking booking) {
        Intent i = new Intent(this, BookingDatePickerActivity.class);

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
        GregorianDate date = new GregorianDate(booking.getStartDate());
        bundle.putInt("bookingID", booking.getId());
        bundle.putString("bookingTitle", booking.getTitle());
        bundle.putLong("bookingStartDate", booking.getStartDate().getTime());
        bundle.putInt("selDate", date.count);
        bundle.putLong("selTime", booking.getStartDate().getTime());
        bundle.putBoolean("editing", true);
        i.putExtras(bundle);

        this.startActivity(i);
    }

    /**
     * Asks for confirmation before cancelling; only the positive button calls deleteBooking, and
     * the negative button just closes the dialog.
     */
    private void doDeleteBooking(final Booking booking) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.warning_title_cancelbooking);
        builder.setMessage(R.string.warning_message_cancelbooking);
        builder.setPositiveButton(R.string.warning_button_cancelbooking_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HostBookingDayActivity.this.deleteBooking(booking);
            }
        });
        builder.setNegativeButton(R.string.warning_button_cancelbooking_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The client view and timesheet actions are always offered. Edit and cancel are offered only
     * when the start lies after now minus one day: a booking that started 10 hours ago shows them,
     * one that started 30 hours ago does not.
     */
    private void doClickBooking(View v, final Booking booking) {
        ActionSheetBuilder builder = new ActionSheetBuilder(this);
        builder.setTitle(booking.getTitle());
        builder.setSubtitle(DateFormatter.shared.formatNextDateTime(booking.getStartDate()));
        builder.addButton(R.string.action_button_booking_client_view, new ActionSheetBuilder.OnClickListener() {
            public void onClick() {
                HostBookingDayActivity.this.doOpenClientView(booking);
            }
        });

        builder.addButton(R.string.action_button_booking_clock_timesheet, new ActionSheetBuilder.OnClickListener() {
            public void onClick() {
                HostBookingDayActivity.this.doClockTimesheet(booking);
            }
        });

        Date oneDayAgo = new Date(System.currentTimeMillis() - ONEDAY);
        if (booking.getStartDate().compareTo(oneDayAgo) > 0) {
            builder.addButton(R.string.action_button_booking_edit_booking, new ActionSheetBuilder.OnClickListener() {
                public void onClick() {
                    doEditBooking(booking);
                }
            });
            builder.addDestructiveButton(R.string.action_button_booking_cancel_booking, new ActionSheetBuilder.OnClickListener() {
                public void onClick() {
                    HostBookingDayActivity.this.doDeleteBooking(booking);
                }
            });
        }
        builder.setCancelButton(R.string.button_cancel, null);
        builder.show();
    }

    /**
     * Switches the profile to host this client's work order, and opens HostClientMainActivity only
     * when setHosted reports TRUE; false or null just clears the loading flag.
     */
    private void doOpenClientView(final Booking booking) {
        if (this.isLoadingClientHost) {
            return;
        }
        Booking.WorkOrder workOrder = booking.getWorkOrder();
        if (workOrder == null || workOrder.getClient() == null) {
            return;
        }
        this.isLoadingClientHost = true;
        String clientUserID = workOrder.getClient().getUserID();
        int workOrderID = workOrder.getId();
        ProfileStore.shared.setHosted(clientUserID, workOrderID, new Finish<Boolean>() {
            public void success(@Nullable Boolean value) {
                HostBookingDayActivity.this.isLoadingClientHost = false;
                if (!Boolean.TRUE.equals(value)) {
                    return;
                }
                Intent i = new Intent(HostBookingDayActivity.this, HostClientMainActivity.class);
                HostBookingDayActivity.this.startActivity(i);
            }
        });
    }

    /**
     * Starts client selection with next = "booking" and this day's count as selDate, so the
     * booking flow continues from there for this day.
     */
    private void addBooking() {
        Intent i = new Intent(this, SelectClientActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("next", "booking");
        bundle.putInt("selDate", this.date.count);
        i.putExtras(bundle);
        this.startActivity(i);
    }
}
