/*
 * Lists bookings from BookingsViewModel as tappable rows and shows the work order's client name as
 * the subtitle. Both live values are observed and also applied once directly, so a model that
 * survived recreation fills the screen at once. An empty list swaps the rows for a panel whose
 * button opens the services link. A REFRESHBOOKINGS broadcast, sent after a booking succeeds,
 * makes the model fetch again. Tapping a row logs analytics and opens BookingDetailActivity.
 */
package com.gartavex.gartavex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.BookingsViewModel;
import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.BookingList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.segment.analytics.Properties;

public class BookingsActivity extends BaseNetworkActivity {
    private LabelView nameLabel;
    private ShadowLinearLayout layout;
    private ViewGroup noBookings;
    private SubmitButton noBookingsButton;
    private BookingsViewModel model;
    private BroadcastReceiver receiver;
    /**
     * Screen pixels per dp, used to size each row.
     */
    private float density;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookings);

        //	Build the receiver for new bookings notification
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // model is assigned later in onCreate, so a broadcast that arrives before that is
                // ignored.
                if (model != null) {
                    model.runNetworkRequest();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(Constants.REFRESHBOOKINGS);
        registerReceiverInternal(receiver, intentFilter);

        nameLabel = (LabelView)findViewById(R.id.subtitle);
        layout = (ShadowLinearLayout)findViewById(R.id.contents);
        noBookings = (ViewGroup)findViewById(R.id.noBookings);
        noBookings.setVisibility(View.GONE);

        noBookingsButton = (SubmitButton)findViewById(R.id.noBookingsButton);
        noBookingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                URLDispatcher.shared.openURL("gartavex://services", BookingsActivity.this);
            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // densityDpi divided by 160; at 480 dpi this gives 3.0, so each 60 dp row is 180 px tall.
        density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        //	Connect to the model...
        model = new ViewModelProvider(this).get(BookingsViewModel.class);
        addFailureObserver(model);
        model.getBookingsLiveData().observe(this, new Observer<BookingList>() {
            @Override
            public void onChanged(BookingList bookingList) {
                reloadBookings(bookingList);
            }
        });

        //	If this is an existing instance, refresh the bookings
        reloadBookings(model.getBookingsLiveData().getValue());

        //	Watch workorder data changes
        model.getWorkOrderLiveData().observe(this, new Observer<WorkOrderData>() {
            @Override
            public void onChanged(WorkOrderData workOrder) {
                updateWorkOrder(workOrder);
            }
        });

        //	If this is an existing instance, display the workorder...
        updateWorkOrder(model.getWorkOrderLiveData().getValue());
    }

    private void updateWorkOrder(WorkOrderData workOrder) {
        String name;
        // Until the work order loads, a single space is shown instead of a name.
        if (workOrder == null) {
            name = " ";
        } else {
            name = workOrder.getClient().getName();
        }
        nameLabel.setText(name);
    }

    private void reloadBookings(BookingList bookingList) {
        // Null means nothing has loaded yet, and the existing rows stay as they are.
        if (bookingList == null) {
            return;
        }

        // Rows are rebuilt from scratch on every load, so a refresh never duplicates them.
        layout.removeAllViews();

        Booking[] bookings = bookingList.getBookings();
        if ((bookings == null) || (bookings.length == 0)) {
            noBookings.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        } else {
            noBookings.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            int count = bookings.length;
            for (int i = 0; i < count; ++i) {
                Booking booking = bookings[i];
                SettingRowView view = new SettingRowView(this);
                view.setLabelText(booking.getServiceName());
                // Only rows before the last draw a bottom margin: with three bookings, rows 0 and
                // 1 draw it and row 2 does not.
                view.setDrawBottomMargin(i < count - 1);
                // Each lambda captures its own loop-local booking, so every row opens the booking
                // it shows.
                view.setOnClickListener(v -> openBooking(booking));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int)(60 * density),
                        0
                );
                layout.addView(view, params);
            }
        }
    }

    private void openBooking(Booking booking) {
        WorkOrderData workOrder = model.getWorkOrderLiveData().getValue();
        // The work order ID is needed for analytics and for the detail screen, so taps do nothing
        // until it loads.
        if (workOrder == null) {
            return;
        }

        Properties properties = new Properties();
        properties.put("booking_id", booking.getId());
        properties.put("workorder_id", workOrder.getId());
        analyticsTrack("Show Booking", properties);

        Bundle bundle = new Bundle();
        bundle.putBoolean("asClient", true);
        bundle.putInt("workOrderID", workOrder.getId());
        bundle.putInt("bookingID", booking.getId());
        bundle.putString("bookingTitle", booking.getTitle());
        // The start date is passed as epoch milliseconds, since a Bundle carries a long but not a
        // Date.
        bundle.putLong("bookingStartDate", booking.getStartDate().getTime());
        Intent intent = new Intent(this, BookingDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the screen.
        unregisterReceiver(receiver);
    }
}
