/*
 * Shows one booking named by the intent's booking and work-order ids, and lets a future booking be
 * edited or cancelled. onCreate reads the extras, starts the ClientBookingDetailViewModel request
 * and observes three LiveData streams: the work order fills the subtitle, the booking detail fills
 * the title, date, buttons and activity list, and the delete result drives the dialog shown after
 * a cancel. Edit and cancel stay disabled until a booking detail with a future start date arrives.
 * Cancelling goes through a confirmation dialog and the model, then comes back through the delete
 * LiveData, which posts a bookings-update notification and closes the screen; a CLOSEINTERMEDIATE
 * broadcast also closes it.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientBookingDetailViewModel;
import com.gartavex.gartavex.data.Activity;
import com.gartavex.gartavex.data.BookingDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.ActivityRowView;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.segment.analytics.Properties;

import java.util.Date;

public class BookingDetailActivity extends BaseNetworkActivity {

    /**
     * True when the screen is seen from the client side; it selects the subtitle format and is
     * forwarded to the date picker when editing.
     */
    private boolean asClient;
    private int workOrderID;
    private int bookingID;

    private LabelView textTitle;
    private LabelView textSubtitle;
    private ProgressBar progressBar;
    private LabelView activityLabel;

    private ShadowLinearLayout box;

    private SubmitButton editButton;
    private SubmitButton cancelButton;

    private SettingRowView whenRow;

    /**
     * Finishes this screen on a CLOSEINTERMEDIATE broadcast; registered at the end of onCreate and
     * unregistered in onDestroy.
     */
    BroadcastReceiver receiver;

    ClientBookingDetailViewModel model;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookingdetail);

        textTitle = findViewById(R.id.textTitle);
        textSubtitle = findViewById(R.id.textSubtitle);
        progressBar = findViewById(R.id.progressBar);
        whenRow = findViewById(R.id.whenRow);
        activityLabel = findViewById(R.id.textTitleActivity);

        box = findViewById(R.id.box2);

        editButton = findViewById(R.id.editBooking);

        cancelButton = findViewById(R.id.cancelBooking);

        box.setVisibility(View.GONE);
        activityLabel.setVisibility(View.GONE);

        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editBooking();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelBooking();
            }
        });

        // The extras are read without a null check, so the launching intent must carry them; a
        // missing id reads as 0 and a missing asClient as false.
        Bundle extras = getIntent().getExtras();
        asClient = extras.getBoolean("asClient");

        workOrderID = extras.getInt("workOrderID");
        bookingID = extras.getInt("bookingID");

        // Buttons start disabled and the title and date start blank, so nothing can be tapped
        // before loadBookingDetails has a booking to act on.
        editButton.setEnabled(false);
        cancelButton.setEnabled(false);

        whenRow.setAccessory(SettingRowView.Accessory.NONE);
        textTitle.setText(R.string.empty);
        whenRow.setLabelValue("");

        model = new ViewModelProvider(this) .get(ClientBookingDetailViewModel.class);
        addFailureObserver(model);
        // Parameters are set before the request runs so that it fetches the booking and work order
        // named by the extras.
        model.setParameters(bookingID, workOrderID);
        model.runNetworkRequest();

        model.getWorkOrderDetailLiveData().observe(this, new Observer<WorkOrderDetail>() {
            @Override
            public void onChanged(WorkOrderDetail workOrder) {
                loadFromWorkOrder(workOrder);
            }
        });
        // Each direct load after an observe call renders any value the model already holds, such
        // as one kept by the ViewModel across a configuration change; every loader returns early
        // on null.
        loadFromWorkOrder(model.getWorkOrderDetailLiveData().getValue());

        model.getBookingDetailLiveData().observe(this, new Observer<BookingDetail>() {
            @Override
            public void onChanged(BookingDetail bookingDetail) {
                loadBookingDetails(bookingDetail);
            }
        });
        loadBookingDetails(model.getBookingDetailLiveData().getValue());

        model.getDeleteLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean deleted) {
                handleDelete(deleted);
            }
        });
        handleDelete(model.getDeleteLiveData().getValue());

        receiver = new BroadcastReceiver() {
            public void onReceive (Context context, Intent intent) {
                finish();
            }
        };

        IntentFilter intFil = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, intFil);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver goes away with the activity.
        unregisterReceiver(receiver);
    }


    /**
     * Client view shows the you-and label followed by the host's first name, and a blank subtitle
     * when the name is null or the host lookup throws NullPointerException; otherwise it shows the
     * client name and destination, e.g. client X going to Y gives "X / Y".
     */
    private void loadFromWorkOrder(final WorkOrderDetail workOrder) {
        if (workOrder == null) return;

        if (asClient) {
            try {
                String hostName = workOrder.getHost().getFirstName();
                if (hostName == null) {
                    textSubtitle.setText("");
                } else {
                    String you_and = getResources().getString(R.string.label_you_and);
                    textSubtitle.setText(String.format("%s %s", you_and, hostName));
                }
            } catch (NullPointerException e) {
                textSubtitle.setText("");
            }
        } else {
            String clientName = workOrder.getClient().getName();
            String destination = workOrder.getClientDestination();

            textSubtitle.setText(String.format("%s / %s", clientName, destination));
        }
    }

    /**
     * Fills title and date, enables editing only for future start dates, and rebuilds the activity
     * box from the booking's activities; the progress bar is hidden here because a non-null detail
     * means loading is done.
     */
    private void loadBookingDetails(final BookingDetail bookingDetail) {
        if (bookingDetail == null) return;

        Date bookingDate = bookingDetail.getStartDate();

        textTitle.setText(bookingDetail.getServiceName());

        whenRow.setLabelValue(DateFormatter.shared.formatMediumDateTime(bookingDate));

        // Only bookings that lie in the future can be edited or cancelled
        int comparison = bookingDate.compareTo(new Date());
        // Date.compareTo returns -1, 0 or 1, so below 1 means a start at or before now; a booking
        // that began an hour ago gives -1 and stays locked.
        if (comparison < 1) {
            editButton.setEnabled(false);
            cancelButton.setEnabled(false);
            whenRow.setAccessory(SettingRowView.Accessory.NONE);
        } else {
            editButton.setEnabled(true);
            cancelButton.setEnabled(true);
            whenRow.setAccessory(SettingRowView.Accessory.ARROW);
            // In the future case the date row also opens the editor, matching its arrow accessory.
            whenRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editBooking();
                }
            });
        }

        progressBar.setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT converts dp to pixels. For example, at 480 dpi the scale is 3.0, so a
        // 60dp row is 180px and a 5dp margin is 15px.
        float scale = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Cleared first so a repeated delivery of the booking does not stack duplicate rows.
        box.removeAllViews();

        final Activity[] activities = bookingDetail.getActivities();

        // Client profiles never see the list; this is judged by the stored profile, not by
        // asClient.
        if (ProfileStore.shared.isClient()) {
            box.setVisibility(View.GONE);
            activityLabel.setVisibility(View.GONE);

        } else if (activities != null && activities.length > 0) {
            box.setVisibility(View.VISIBLE);
            activityLabel.setVisibility(View.VISIBLE);

            // One row per activity, 60dp high with a 5dp margin on every side; at a scale of 2.0
            // that is 120px with 10px margins.
            for (Activity activity : activities) {
                ActivityRowView rowView = (ActivityRowView) inflater.inflate(R.layout.cell_activity, null);
                box.addView(rowView);
                LinearLayout.LayoutParams vp =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (60.0f * scale));
                int less = (int) (5.0f * scale);
                vp.setMargins(less, less, less, less);
                rowView.setLayoutParams(vp);

                rowView.setLabelText(DateFormatter.shared.formatMediumDateTime(activity.getDate()));
                rowView.setLabelValue(activity.getDescription());
                rowView.setAccessory(ActivityRowView.Accessory.NONE);
            }
        } else {
            // A non-client booking with a null or empty activity array gets a single placeholder
            // cell of the same height, without margins.
            box.setVisibility(View.VISIBLE);
            activityLabel.setVisibility(View.VISIBLE);

            View v = inflater.inflate(R.layout.cell_emptyactivity, null);
            box.addView(v);
            LinearLayout.LayoutParams vp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (60.0f * scale));
            v.setLayoutParams(vp);
        }
    }


    /**
     * Reads the loaded booking and work order from the model, so both must be non-null; the
     * enabled buttons and row imply this for the booking. Opens BookingDatePickerActivity in
     * editing mode with the service fields and the current start, given both as a GregorianDate
     * count and as epoch milliseconds.
     */
    private void editBooking() {
        BookingDetail bookingDetail = model.getBookingDetailLiveData().getValue();

        Properties props = new Properties();
        props.put("booking_id", bookingDetail.getId());
        analyticsTrack("Cancel Booking", props);

        Intent intent = new Intent(this, BookingDatePickerActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("asClient", asClient);
        extras.putInt("workOrder", model.getWorkOrderDetailLiveData().getValue().getId());

        extras.putInt("serviceID", bookingDetail.getServiceID());
        extras.putString("serviceName", bookingDetail.getServiceName());
        extras.putString("serviceDescription", bookingDetail.getDescription());
        extras.putInt("bookingID", bookingDetail.getId());

        GregorianDate gregorianDate = new GregorianDate(bookingDetail.getStartDate());
        extras.putInt("selDate", gregorianDate.count);
        extras.putLong("selTime", bookingDetail.getStartDate().getTime());
        extras.putBoolean("editing", true);

        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Asks for confirmation; only the positive button tracks the event and asks the model to
     * cancel, and the outcome arrives through the delete LiveData and handleDelete. The negative
     * button just lets the dialog close.
     */
    private void cancelBooking() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning_title_cancelbooking);
        builder.setMessage(R.string.warning_message_cancelbooking);

        builder.setPositiveButton(R.string.warning_button_cancelbooking_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Properties props = new Properties();
                props.put("booking_id", model.getBookingDetailLiveData().getValue().getId());
                analyticsTrack("Cancel Booking",  props);

                model.cancelBooking();
            }
        });

        builder.setNegativeButton(R.string.warning_button_cancelbooking_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts the update-bookings notification with this activity as sender, then finishes.
     */
    private void finishAfterDelete() {
        NotificationCenter.shared.postNotification("NOTIFICATION_UPDATEBOOKINGS", this);
        finish();
    }

    /**
     * A null result means no cancel outcome yet and false shows nothing; true shows a notice whose
     * dismissal ends the screen.
     */
    private void handleDelete(Boolean result) {
        if (result == null) return;

        if (result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.message_title_canceledbooking);
            builder.setMessage(R.string.message_message_canceledbooking);

            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAfterDelete();
                }
            });

            // Back and outside taps cannot dismiss the notice, so OK is the way out; the cancel
            // listener sends any cancel through the same finish path.
            builder.setCancelable(false);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishAfterDelete();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
