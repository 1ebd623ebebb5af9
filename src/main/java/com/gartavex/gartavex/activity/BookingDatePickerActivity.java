/*
 * Screen for picking a day and one free time slot for a booking, plus the service and, when not
 * acting as the client, the client, before handing off to BookingServiceSpinnerActivity to create
 * or update the booking. onCreate seeds state from the intent extras and wires the views to a
 * BookingDateViewModel, which loads the work order and the free times for the chosen date. Its
 * LiveData results flow into loadFromWorkOrder and loadFreeList. Every selection change ends in
 * refreshBookButtonState, and the freeTimes list is kept index-aligned with the time picker's
 * items so a picked row maps back to its Date. Any broadcast of CLOSEINTERMEDIATE finishes the
 * screen.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.BookingDateViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.FreeTimes;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;
import com.gartavex.gartavex.view.time.TimePickerView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class BookingDatePickerActivity extends BaseNetworkActivity {

    /**
     * True when the user books as the client, false in the host flow; defaults to true when the
     * intent has no extras.
     */
    private boolean asClient;
    /**
     * Starts from the "workOrder" extra (0 when absent) and is replaced when the host picks a
     * client.
     */
    private int workOrderID;
    private int bookingID;
    /**
     * The incoming extras; later screens receive a copy of all its keys, with chosen keys
     * overwritten, so unknown keys pass through; replaced by an empty Bundle when the intent
     * carries no extras.
     */
    private Bundle extraParams;
    private DayPickerView calendar;
    private TimePickerView timePickerRow;
    private LabelView noTimeLabel;
    private ProgressBar progress;
    private SettingRowView serviceRow;
    private int serviceID;
    private String serviceName;
    private SettingRowView clientRow;
    private BroadcastReceiver receiver;
    /**
     * Backs the time picker item for item: editService and bookNewService fetch the chosen Date
     * with the picker's selected index.
     */
    private List<Date> freeTimes;
    private BookingDateViewModel model;
    private LabelView timezoneLabel;
    private boolean isEditing;
    private ScrollView contentScrollView;

    /**
     * Date preselected by the caller; together with selTime it decides whether the earlier slot is
     * merged back into the list.
     */
    private GregorianDate selDate;
    /**
     * Epoch-millisecond time preselected by the caller, or null when the extra is missing or 0.
     */
    private Date selTime;
    /**
     * Forwarded to the next screen only when non-null.
     */
    private String fromPageData;
    private DrawableButton todayButton;
    private String serviceCategory;
    private String serviceDescription;
    private LabelView subtitle;
    private SubmitButton bookServiceButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectdate);

        // Whatever sends the CLOSEINTERMEDIATE action closes this screen; the receiver is
        // unregistered in onDestroy.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                finish();
            }
        };
        final IntentFilter filter = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, filter);

        timezoneLabel = (LabelView)findViewById(R.id.timezoneLabel);
        timezoneLabel.setText(getString(R.string.label_timezone) + ' ' + DateFormatter.timezone());

        extraParams = getIntent().getExtras();
        if (extraParams != null) {
            asClient = extraParams.getBoolean("asClient", true);
            workOrderID = extraParams.getInt("workOrder", 0);
            // Defaults to 0 when missing, like the other int extras.
            bookingID = extraParams.getInt("bookingID");
            serviceID = extraParams.getInt("serviceID", 0);
            serviceName = extraParams.getString("serviceName", "");
            serviceCategory = extraParams.getString("serviceCategory");
            serviceDescription = extraParams.getString("serviceDescription");
            // A stored value of 0 means no preselected date, and selDate stays null.
            final int date = extraParams.getInt("selDate");
            if (date != 0) {
                selDate = new GregorianDate(date);
            }
            fromPageData = extraParams.getString("fromPageData");
            // getLong returns 0 for a missing key, so absent and 0 both leave selTime null.
            final long time = extraParams.getLong("selTime");
            if (time != 0) {
                selTime = new Date(time);
            } else {
                selTime = null;
            }
            isEditing = extraParams.getBoolean("editing");
        } else {
            asClient = true;
            workOrderID = 0;
            bookingID = 0;
            serviceID = 0;
            isEditing = false;
            extraParams = new Bundle();
        }

        // ViewModelProvider scopes the model to this activity, so it and its LiveData values can
        // outlive a configuration change; that is why the loaders are also called with the current
        // values further down.
        model = new ViewModelProvider(this).get(BookingDateViewModel.class);
        addFailureObserver(model);

        subtitle = (LabelView)findViewById(R.id.subtitle);
        todayButton = (DrawableButton)findViewById(R.id.todayButton);
        bookServiceButton = (SubmitButton)findViewById(R.id.book_button);
        calendar = (DayPickerView)findViewById(R.id.calendar);
        timePickerRow = (TimePickerView)findViewById(R.id.timePickerRow);
        noTimeLabel = (LabelView)findViewById(R.id.noTimeLabel);
        progress = (ProgressBar)findViewById(R.id.progressBar);
        serviceRow = (SettingRowView)findViewById(R.id.serviceRow);
        clientRow = (SettingRowView)findViewById(R.id.clientRow);
        contentScrollView = (ScrollView)findViewById(R.id.scrollView);

        if (isEditing) {
            bookServiceButton.setText(R.string.button_update_service);
        } else {
            bookServiceButton.setText(R.string.button_book_service);
        }

        // Client mode never shows the client row, and an edit locks the service (no arrow, matched
        // by the click guard below). Host mode hides the client row when editing and makes it
        // tappable otherwise.
        if (asClient) {
            clientRow.setVisibility(View.GONE);
            if (isEditing) {
                serviceRow.setAccessory(SettingRowView.Accessory.NONE);
            } else {
                serviceRow.setAccessory(SettingRowView.Accessory.ARROW);
            }
        } else {
            serviceRow.setAccessory(SettingRowView.Accessory.ARROW);
            if (isEditing) {
                clientRow.setVisibility(View.GONE);
            } else {
            clientRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    analyticsTrack("Pick Client For Booking");
                    selectClient();
                }
            });
        }
        }

        // With a preselected date, the spinner is shown and free times for that date are requested
        // before any user input.
        if (selDate != null) {
            calendar.setSelectedDate(selDate);
            noTimeLabel.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            model.setDate(selDate);
        }
        // Picking a day clears the old slots, which disables the button until loadFreeList fills
        // the picker with the new day's times.
        calendar.setOnSelectDate(new DayPickerView.OnSelectDate() {

            @Override
            public void selectDate(final GregorianDate date) {
                timePickerRow.setItems(null);
                noTimeLabel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                refreshBookButtonState();
                model.setDate(date);
                // The scroll to the bottom is posted to the main looper 250 ms later instead of
                // running at once.
                final Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 250);
            }
        });
        // Same steps as picking a day in the calendar, for the current date, but without the
        // scroll.
        todayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final GregorianDate date = new GregorianDate();
                calendar.setSelectedDate(date);
                timePickerRow.setItems(null);
                noTimeLabel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                refreshBookButtonState();
                model.setDate(date);
            }
        });
        timePickerRow.setOnSelectNotification(new TimePickerView.OnSelectNotification() {

            @Override
            public void onChange(final int index) {
                refreshBookButtonState();
                contentScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        reloadServiceRow();
        serviceRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Client edits keep their service, matching the row that shows no arrow.
                if (asClient && isEditing) {
                    return;
                }
                analyticsTrack("Pick Booking Service");
                selectServiceRow();
            }
        });
        // Both branches record the same analytics label, "Update Booking".
        bookServiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                analyticsTrack("Update Booking");
                if (isEditing) {
                    doEditBooking();
                } else {
                    doBookService();
                }
            }
        });

        // In client mode the model finds the work order itself; the host passes workOrderID, which
        // may still be 0.
        if (asClient) {
            model.setClientWorkOrderID();
        } else {
            model.setWorkOrderID(workOrderID);
        }
        if (isEditing) {
            model.setBookingID(bookingID);
        }

        // The request starts before the observers are attached. Each loader is then also called
        // with the current value, and both accept null.
        model.runNetworkRequest();

        model.getFreeTimesLiveData().observe(this, new Observer<FreeTimes>() {
            @Override
            public void onChanged(final FreeTimes freeTimes) {
                loadFreeList(freeTimes);
            }
        });
        loadFreeList(model.getFreeTimesLiveData().getValue());

        model.getWorkOrderLiveData().observe(this, new Observer<WorkOrderDetail>() {
            @Override
            public void onChanged(final WorkOrderDetail workOrderDetail) {
                loadFromWorkOrder(workOrderDetail);
            }
        });
        loadFromWorkOrder(model.getWorkOrderLiveData().getValue());

        // Puts the button in its starting state, usually disabled until a service, a day and a
        // slot are all set.
        refreshBookButtonState();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    /**
     * Fills the subtitle (and, for hosts, the client row) from the loaded work order; null means
     * it has not arrived yet.
     */
    private void loadFromWorkOrder(final WorkOrderDetail workOrder) {
        if (workOrder == null) {
            return;
        }

        if (asClient) {
            // A work order without a host throws NullPointerException here, which is caught and
            // leaves the subtitle empty, as does a missing first name.
            try {
                if (workOrder.getHost().getFirstName() == null) {
                    subtitle.setText("");
                } else {
                    final Resources resources = getResources();
                    final String fmt = resources.getString(R.string.label_you_and);
                    final String firstName = workOrder.getHost().getFirstName();
                    subtitle.setText(fmt + ' ' + firstName);
                }
            } catch (final NullPointerException npe) {
                subtitle.setText("");
            }
        } else {
            // Hosts see "<client name> / <destination>", e.g. "Ann / Office", in both the subtitle
            // and the client row.
            final String clientInfo = workOrder.getClient().getName()
                    + " / " + workOrder.getClientDestination();
            subtitle.setText(clientInfo);
            clientRow.setLabelValue(clientInfo);
        }
    }

    /**
     * serviceName becomes null after a client pick, so the row then shows an empty value.
     */
    private void reloadServiceRow() {
        if (serviceName != null) {
            serviceRow.setLabelValue(serviceName);
        } else {
            serviceRow.setLabelValue("");
        }
        refreshBookButtonState();
    }

    /**
     * Enables booking only when a service id is non-zero, a day is selected and the picker reports
     * a row other than -1 (no selection).
     */
    private void refreshBookButtonState() {
        if (serviceID != 0 && calendar.getSelectedDate() != null
                && timePickerRow.getSelectedItem() != -1) {
            bookServiceButton.setEnabled(true);
        } else {
            bookServiceButton.setEnabled(false);
        }
    }

    /**
     * The copied extras are overridden with the current asClient and workOrderID, so a work order
     * chosen through the client picker replaces the one originally passed in.
     */
    private void selectServiceRow() {
        final Intent intent = new Intent(this, BookingServicePickerActivity.class);
        final Bundle extras = new Bundle();
        extras.putAll(extraParams);
        extras.putBoolean("asClient", asClient);
        extras.putInt("workOrder", workOrderID);
        extras.putString("next", "back");
        intent.putExtras(extras);
        startActivityForResult(intent, Constants.REQUEST_SELECTSERVICE);
    }
    private void selectClient() {
        final Intent intent = new Intent(this, SelectClientActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("next", "finish");
        intent.putExtras(extras);
        startActivityForResult(intent, Constants.REQUEST_PICKCLIENT);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
        case Constants.REQUEST_SELECTSERVICE:
            if (resultCode == Activity.RESULT_OK) {
                final Bundle extras = data.getExtras();
                // Service details come back in the result extras, which are assumed present on
                // RESULT_OK.
                serviceID = extras.getInt("serviceID");
                serviceName = extras.getString("serviceName", "");
                serviceCategory = extras.getString("serviceCategory");
                serviceDescription = extras.getString("serviceDescription");
                reloadServiceRow();
            }
            break;
        case Constants.REQUEST_PICKCLIENT:
            if (resultCode == Activity.RESULT_OK) {
                final Bundle extras = data.getExtras();
                // A new client means a new work order, so the service is cleared and the button
                // disables until a service is picked again.
                serviceID = 0;
                serviceName = null;
                serviceCategory = null;
                serviceDescription = null;
                reloadServiceRow();
                workOrderID = extras.getInt("workOrderID");
                model.setWorkOrderID(workOrderID);
                // update any active work order activity
                final Intent updateIntent = new Intent(Constants.UPDATEWORKORDER);
                final Bundle params = new Bundle();
                params.putInt("workOrder", workOrderID);
                updateIntent.putExtras(params);
                // setPackage limits the broadcast to receivers in this application's package.
                updateIntent.setPackage(MainApplication.getPackage());
                sendBroadcast(updateIntent);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Fills the time picker from a FreeTimes result and always hides the spinner; a null result
     * shows the no-times label.
     */
    private void loadFreeList(final FreeTimes freeList) {
        progress.setVisibility(View.GONE);
        if (freeList == null) {
            timePickerRow.setItems(null);
            noTimeLabel.setVisibility(View.VISIBLE);
            refreshBookButtonState();
            return;
        }

        noTimeLabel.setVisibility(View.GONE);

        List<Date> freeTimes = freeList.getFreeTimes();

        // Add the previously selected time on its date, even when it is
        // not among the queried free times.

        if (selTime != null && calendar.getSelectedDate().equals(selDate)) {
            final TreeSet<Date> timesSet = new TreeSet<>(freeTimes);
            timesSet.add(selTime);
            freeTimes = new ArrayList<>(timesSet);
        }

        // Stored after the merge so its indexes line up with the picker rows built below.
        this.freeTimes = freeTimes;
        final List<String> times = new ArrayList<>();
        String[] items;
        int i = 0;
        int selectedItem = -1;
        // Formats each time for display and remembers where selTime landed; in the example above
        // 9:30 gives selectedItem 1.
        for (final Date freeTime : freeTimes) {
            times.add(DateFormatter.shared.formatTime(freeTime));
            if (freeTime.equals(selTime)) {
                selectedItem = i;
            }
            i++;
        }

        items = times.toArray(new String[times.size()]);

        timePickerRow.setItems(items);
        // The earlier selection is restored only when selTime is in the list; otherwise the picker
        // keeps no selection.
        if (items.length == 0) {
            noTimeLabel.setVisibility(View.VISIBLE);
        } else {
            if (selectedItem != -1) {
                timePickerRow.setSelectedItem(selectedItem);
            }
        }
        refreshBookButtonState();
    }

    /**
     * Client edits always notify; a host chooses through an action sheet whether to notify, and
     * its cancel button has no listener, so nothing happens.
     */
    private void doEditBooking() {
        if (asClient) {
            editService(true);
        } else {
            final ActionSheetBuilder actionBuilder = new ActionSheetBuilder(this);
            actionBuilder.setTitle(R.string.action_message_notify);
            actionBuilder.addButton(R.string.action_button_notify_yes,
                    new ActionSheetBuilder.OnClickListener() {

                @Override
                public void onClick() {
                    editService(true);
                }
            });
            actionBuilder.addButton(R.string.action_button_notify_no,
                    new ActionSheetBuilder.OnClickListener() {

                @Override
                public void onClick() {
                    editService(false);
                }
            });
            actionBuilder.setCancelButton(R.string.action_button_notify_cancel, null);
            actionBuilder.show();
        }
    }

    /**
     * Relies on the button being enabled only with a selected row, so index is not -1 and is
     * within freeTimes. Keys put after putAll overwrite the same keys from extraParams; addService
     * false together with bookingID marks an update.
     */
    private void editService(final boolean notify) {
        final int index = timePickerRow.getSelectedItem();
        final Date selectedTime = freeTimes.get(index);

        final Bundle extras = new Bundle();
        extras.putAll(extraParams);
        extras.putBoolean("asClient", asClient);
        extras.putBoolean("addService", false);
        extras.putBoolean("notify", notify);
        extras.putInt("bookingID", bookingID);
        extras.putInt("serviceID", serviceID);
        extras.putString("serviceName", serviceName);
        extras.putString("serviceCategory", serviceCategory);
        extras.putString("serviceDescription", serviceDescription);
        extras.putLong("selTime", selectedTime.getTime());
        extras.putBoolean("hostingFlag", true);
        if (fromPageData != null) {
            extras.putString("fromPageData", fromPageData);
        }
        final Intent intent = new Intent(this, BookingServiceSpinnerActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Same hand-off as editService, but with addService true and no bookingID put, which marks a
     * new booking.
     */
    private void bookNewService(final boolean notify) {
        final int index = timePickerRow.getSelectedItem();
        final Date selectedTime = freeTimes.get(index);

        final Bundle extras = new Bundle();
        extras.putAll(extraParams);
        extras.putBoolean("asClient", asClient);
        extras.putBoolean("addService", true);
        extras.putBoolean("notify", notify);
        extras.putInt("serviceID", serviceID);
        extras.putString("serviceName", serviceName);
        extras.putString("serviceCategory", serviceCategory);
        extras.putString("serviceDescription", serviceDescription);
        extras.putLong("selTime", selectedTime.getTime());
        extras.putBoolean("hostingFlag", true);
        if (fromPageData != null) {
            extras.putString("fromPageData", fromPageData);
        }
        final Intent intent = new Intent(this, BookingServiceSpinnerActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }


    /**
     * Same notify choice as doEditBooking, leading to bookNewService.
     */
    private void doBookService() {
        if (asClient) {
            bookNewService(true);
        } else {
            final ActionSheetBuilder actionBuilder = new ActionSheetBuilder(this);
            actionBuilder.setTitle(R.string.action_message_notify);
            actionBuilder.addButton(R.string.action_button_notify_yes,
                    new ActionSheetBuilder.OnClickListener() {

                @Override
                public void onClick() {
                    bookNewService(true);
                }
            });
            actionBuilder.addButton(R.string.action_button_notify_no,
                    new ActionSheetBuilder.OnClickListener() {

                @Override
                public void onClick() {
                    bookNewService(false);
                }
            });
            actionBuilder.setCancelButton(R.string.action_button_notify_cancel, null);
            actionBuilder.show();
        }
    }
}
