/*
 * Shows one week of timesheets as a list of cells plus a date ruler, fed by a TimesheetsViewModel
 * shared at activity scope. onCreateView wires the observers: "now" and the week offset drive the
 * week picker, each timesheet result rebuilds the list and ruler, and the open-timesheet loaded
 * flag decides whether the add or clock-out button shows. User actions go back either as model
 * calls (week change, delete, clock-out update) or as launches of EditTimesheetActivity. A
 * REFRESHTIMESHEETS broadcast, registered in onCreate, asks the model to reload over the network
 * and shows the progress bar until the next result arrives.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.TimesheetsViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.activity.EditTimesheetActivity;
import com.gartavex.gartavex.data.Timesheet;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;
import com.gartavex.gartavex.view.CheckOutButton;
import com.gartavex.gartavex.view.DateRulerView;
import com.gartavex.gartavex.view.WeekPickerView;
import com.gartavex.gartavex.view.widgets.ThreeRowView;

import java.util.Date;
import java.util.TreeMap;

/**
 * Extends AbstractTodayFragment, whose gotoToday hook this class overrides to jump back to the
 * current week.
 */
public class TimesheetsFragment extends AbstractTodayFragment {
    /**
     * Assigned in onCreateView, so it stays null between onCreate and view creation; the receiver
     * checks for that.
     */
    private TimesheetsViewModel model;

    /*
     * 2 hours for a timesheet before it's considered stale.
     */
    public static final long MAXCLOCKOUTTIME = 1000 * 60 * 60 * 2;

    /*
     * UI
     */
    private DateRulerView dateRulerView;
    private WeekPickerView weekPickerView;
    private ImageButton addButton;
    private CheckOutButton checkoutButton;
    private ViewGroup contents;
    private TextView noTimesheets;
    private ProgressBar progressBar;

    /*
     * Receiver for REFRESH_TIMESHEETS
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refresh broadcasts are ignored until onCreateView has set the model, because progressBar
        // and model are both created there.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (model != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    model.runNetworkRequest();
                }
            }
        };
        registerReceiverInternal(receiver, new IntentFilter(Constants.REFRESHTIMESHEETS));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver lives for the whole fragment
        // lifetime rather than only while the view exists.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timesheets, null);

        progressBar = view.findViewById(R.id.progressBar);
        dateRulerView = view.findViewById(R.id.dateRulerView);
        contents = view.findViewById(R.id.timesheetContents);
        weekPickerView = view.findViewById(R.id.weekPickerView);
        // Offsets run from 30 weeks back to one week ahead of the week containing today.
        weekPickerView.setToday(new GregorianDate());
        weekPickerView.setWeekRange(-30, 1);

        noTimesheets = view.findViewById(R.id.noTimesheets);
        noTimesheets.setVisibility(View.GONE);

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newTimesheet();
            }
        });
        checkoutButton = view.findViewById(R.id.checkOutButton);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timesheet timesheet = model.getOpenTimesheetLiveData().getValue();
                if (timesheet != null) {
                    doClockoutTimesheet(timesheet);
                }
            }
        });
        // Both buttons stay hidden until the model reports the open timesheet as loaded;
        // enableButtons then shows exactly one of them.
        addButton.setVisibility(View.GONE);
        checkoutButton.setVisibility(View.GONE);

        /*
         * View Model
         */
        model = new ViewModelProvider(getActivity()).get(TimesheetsViewModel.class);
        addFailureObserver(model);
        model.getNowRecord().observe(getViewLifecycleOwner(), new Observer<Date>() {
            @Override
            public void onChanged(Date newDate) {
                weekPickerView.setToday(new GregorianDate(newDate));
            }
        });
        model.getWeekOffsetRecord().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                weekPickerView.setSelectedWeek(integer);
            }
        });
        model.getTimesheetLiveData().observe(getViewLifecycleOwner(), new Observer<TimesheetsViewModel.TimesheetResult>() {
            @Override
            public void onChanged(TimesheetsViewModel.TimesheetResult timesheetResult) {
                reloadTimesheetList(timesheetResult);
            }
        });
        // Applies the model's current values straight away so the picker and list match the model
        // before any observer runs.
        weekPickerView.setToday(new GregorianDate(model.getNowRecord().getValue()));
        weekPickerView.setSelectedWeek(model.getWeekOffsetRecord().getValue());
        reloadTimesheetList(model.getTimesheetLiveData().getValue());

        weekPickerView.setOnWeekChangedNotification(new WeekPickerView.OnWeekChangedNotification() {
            @Override
            public void onChange(int weekOffset) {
                // The model is updated first; progress stays visible and the empty label stays
                // hidden until reloadTimesheetList receives the new week's result.
                model.setWeekOffset(weekOffset);
                progressBar.setVisibility(View.VISIBLE);
                noTimesheets.setVisibility(View.GONE);
            }
        });
        model.getOpenTimesheetLoaded().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                enableButtons(loaded);
            }
        });
        enableButtons(model.getOpenTimesheetLoaded().getValue());

        return view;
    }

    /**
     * Reload the current week's data (this week).
     */
    @Override
    public void gotoToday() {
        // Moves both the picker and the model to offset 0, the week containing today.
        weekPickerView.setSelectedWeek(0);
        model.setWeekOffset(0);

        progressBar.setVisibility(View.VISIBLE);
        noTimesheets.setVisibility(View.GONE);
    }

    /**
     * With false nothing changes, so buttons keep their last visibility; with true an open
     * timesheet shows the clock-out button, which starts counting from that timesheet's start
     * date, and no open timesheet shows the add button.
     */
    private void enableButtons(boolean enable) {
        if (enable) {
            Timesheet timesheet = model.getOpenTimesheetLiveData().getValue();
            if (timesheet == null) {
                addButton.setVisibility(View.VISIBLE);
                checkoutButton.setVisibility(View.GONE);
            }
            else {
                addButton.setVisibility(View.GONE);
                checkoutButton.setVisibility(View.VISIBLE);
                checkoutButton.setStartDate(timesheet.getStartDate());
            }
        }
    }

    /**
     * An open timesheet (no end date) gives the starting label plus its start time; a closed one
     * gives "start - end (duration)", the duration being end minus start in milliseconds, e.g.
     * 9:00 to 10:30 passes 5,400,000.
     */
    private String timesheetTimeFormat(final Timesheet timesheet) {
        StringBuffer time = new StringBuffer();

        if (timesheet.getEndDate() == null) {
            time.append(getResources().getString(R.string.label_starting));
            time.append(' ');
            time.append(DateFormatter.shared.formatTime(timesheet.getStartDate()));
        }
        else {
            time.append(DateFormatter.shared.formatTime(timesheet.getStartDate()));
            time.append(" - ");
            time.append(DateFormatter.shared.formatTime(timesheet.getEndDate()));
            time.append(" (");
            time.append(DateFormatter.shared.formatReservedDuration(timesheet.getEndDate().getTime() - timesheet.getStartDate().getTime()));
            time.append(")");
        }
        return time.toString();
    }

    /**
     * Reload the timesheet list
     *
     * @param result Result of TimesheetsViewModel
     */
    private void reloadTimesheetList(final TimesheetsViewModel.TimesheetResult result) {
        // A null result, such as the model's value before any data has loaded, leaves the current
        // list untouched.
        if (result == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Converts dp to pixels relative to the 160 dpi baseline; on a 320 dpi screen scale is
        // 2.0, so each cell is 84 * 2.0 = 168 px tall.
        float scale = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Any delivered result ends a pending load, so the spinner is hidden before the list is
        // rebuilt.
        progressBar.setVisibility(View.GONE);

        final GregorianDate today = result.getDate();
        final int weekOffset = result.getWeekOffset();
        if (!result.getDate().equals(today) || weekOffset != result.getWeekOffset()) {
            return;
        }

        /*
         * Flush the entire contents and rebuild.
         */
        contents.removeAllViews();

        // The week shown is derived from the result's own date and offset, not the picker, so list
        // and ruler always describe the data received.
        final GregorianDate startOfWeek = GregorianUtilities.startOfWeek(today, weekOffset);
        final TreeMap<GregorianDate, Timesheet[]> timesheetsByDay = result.getData().getTimesheetsByDay();
        boolean hasNoTimesheets = true;
        // Walks the seven days of the week in order, offsetting startOfWeek's count by 0 through
        // 6, so cells appear grouped by day; days missing from the map or with empty arrays add
        // nothing.
        for (int i = 0; i < 7; i++) {
            GregorianDate date = new GregorianDate(startOfWeek.count + i);
            Timesheet[] timesheets = timesheetsByDay.get(date);
            if (timesheets == null || timesheets.length <= 0) {
                continue;
            }
            for (final Timesheet timesheet: timesheets) {
                /*
                 * Generate UI ThreeRowListItem
                 */
                View view = inflater.inflate(R.layout.cell_timesheet, null);
                contents.addView(view);
                // Height is set after addView so the LinearLayout parameters apply to the inflated
                // cell; 84 dp matches the height the ruler reports per event.
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (84.0f * scale)));
                ThreeRowView threeRowView = view.findViewById(R.id.contents);

                String type = timesheet.getType();
                threeRowView.setLabelText(type);
                String title = null;
                // Booking entries are titled "client / booking title", or just the booking title
                // when there is no work order or client; other types, or bookings without a
                // booking object, fall back to the note, or an empty string when that is null.
                if (type.equalsIgnoreCase("Booking")) {
                    final Timesheet.Booking booking = timesheet.getBooking();
                    if (booking != null) {
                        final StringBuilder desc = new StringBuilder();
                        Timesheet.WorkOrder workOrder = timesheet.getWorkOrder();
                        if (workOrder != null && workOrder.getClient() != null) {
                            desc.append(workOrder.getClient().getName());
                            desc.append(" / ");
                        }
                        desc.append(booking.getTitle());
                        title = desc.toString();
                    }
                }
                if (title == null) {
                    String note = timesheet.getNote();
                    title = note == null ? "" : note;
                }
                threeRowView.setLabelValue(title);
                threeRowView.setLabelTime(timesheetTimeFormat(timesheet));
                // The accessory marks editable cells; taps on non-editable ones reach
                // editTimesheet, which returns at once.
                if (timesheet.isEditable()) {
                    threeRowView.setAccessory(true);
                } else {
                    threeRowView.setAccessory(false);
                }

                /*
                 * Click gesture
                 */
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editTimesheet(timesheet);
                    }
                });
                // Set only inside the inner loop, so the empty label shows exactly when no day in
                // the week produced a cell.
                hasNoTimesheets = false;
            }
        }

        if (hasNoTimesheets) {
            noTimesheets.setVisibility(View.VISIBLE);
        }
        else {
            noTimesheets.setVisibility(View.GONE);
        }

        /*
         * Reload date ruler data source
         */
        DateRulerView.DataSource dataSource = new DateRulerView.DataSource() {
            @Override
            public GregorianDate getStartOfWeek() {
                return startOfWeek;
            }

            @Override
            public Date getNow() {
                return model.getNowRecord().getValue();
            }

            @Override
            public int getEventCount(GregorianDate date) {
                Timesheet[] timesheets = timesheetsByDay.get(date);
                return timesheets == null ? 0 : timesheets.length;
            }

            @Override
            public Date getEventDate(GregorianDate date, int index) {
                Timesheet[] timesheets = timesheetsByDay.get(date);
                if (timesheets == null || timesheets.length == 0) {
                    return null;
                }
                // Each event is positioned by its timesheet's start time; index follows the same
                // array order used to build the list.
                Timesheet timesheet = timesheets[index];
                return timesheet.getStartDate();
            }

            @Override
            public boolean getEventFlag(GregorianDate date, int index) {
                return false;
            }

            @Override
            public int getEventHeightDP(GregorianDate date, int index) {
                // Matches the 84 dp cell height used in the list.
                return 84;
            }

            @Override
            public int getSpacingDP() {
                return 10;
            }
        };
        dateRulerView.setDataSource(dataSource);
    }

    private void newTimesheet() {
        Intent i = new Intent(getActivity(), EditTimesheetActivity.class);
        startActivity(i);
    }

    /**
     * Action Sheet User Case for editing a timesheet.
     *
     * @param timesheet Timesheet
     */
    private void editTimesheet(final Timesheet timesheet) {
        // Non-editable timesheets open no action sheet.
        if (!timesheet.isEditable()) {
            return;
        }

        final ActionSheetBuilder actionSheet = new ActionSheetBuilder((AppCompatActivity) getActivity());
        actionSheet.setTitle(timesheet.getType());
        actionSheet.setSubtitle(timesheetTimeFormat(timesheet));

        // The clock-out action is only offered while the timesheet is still open, i.e. has no end
        // date.
        if (timesheet.getEndDate() == null) {
            actionSheet.addButton(
                R.string.action_button_timesheet_clockout,
                new ActionSheetBuilder.OnClickListener() {
                @Override
                public void onClick() {
                    doClockoutTimesheet(timesheet);
                }
            });
        }

        actionSheet.addButton(
            R.string.action_button_timesheet_edit,
            new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                // Opens the editor with isEnding false, an ordinary edit rather than a clock-out.
                doEditTimesheet(timesheet, false);
            }
        });

        actionSheet.addDestructiveButton(
            R.string.action_button_timesheet_delete,
            new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                deleteTimesheet(timesheet);
            }
        });

        actionSheet.setCancelButton(R.string.button_cancel, null);

        actionSheet.show();
    }

    /**
     * Deletion only happens after the user confirms; the negative button and cancelling the dialog
     * both do nothing.
     */
    private void deleteTimesheet(final Timesheet timesheet) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(R.string.warning_title_canceltimesheet);
        builder.setMessage(R.string.warning_message_canceltimesheet);
        builder.setPositiveButton(R.string.warning_button_cancelbooking_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doDeleteTimesheet(timesheet);
            }
        });
        builder.setNegativeButton(R.string.warning_button_cancelbooking_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    private void doDeleteTimesheet(final Timesheet timesheet) {
        // The spinner stays up until reloadTimesheetList receives the next result from the model.
        progressBar.setVisibility(View.VISIBLE);
        model.doDeleteTimesheet(timesheet.getId());
    }

    /**
     * Packs the timesheet as a Parcelable under "timesheet" and the clock-out flag under
     * "isEnding" for EditTimesheetActivity.
     */
    private void doEditTimesheet(final Timesheet timesheet, boolean clockout) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("timesheet", timesheet);
        bundle.putBoolean("isEnding", clockout);

        Intent i = new Intent(getActivity(), EditTimesheetActivity.class);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Clock out this Timesheet and send to the server.
     *
     * @param timesheet Timesheet to clock out.
     */
    private void doClockoutTimesheet(final Timesheet timesheet) {

        /*
         * Do not call the API if there is no note or the timesheet is older than MAXCLOCKOUTTIME.
         * Pass to User Interface instead.
         */
        final Date now = new Date();
        // MAXCLOCKOUTTIME is 1000 * 60 * 60 * 2 = 7,200,000 ms; a timesheet started 3 hours ago
        // gives 10,800,000, which exceeds it, so the editor opens in clock-out mode instead of
        // updating directly, as it does for a null or empty note.
        if (timesheet.getNote() == null || timesheet.getNote().isEmpty()
            || (now.getTime() - timesheet.getStartDate().getTime()) > MAXCLOCKOUTTIME) {
            /*
             * Pass object to User Interface
             */
            doEditTimesheet(timesheet, true);
            return;
        }

        // Only a timesheet with a note, started within the last two hours, is closed directly with
        // the current time as its end.
        model.doUpdateTimesheet(timesheet, now);
    }
}
