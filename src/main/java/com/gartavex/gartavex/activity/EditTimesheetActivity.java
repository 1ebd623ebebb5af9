/*
 * Shows a form for a timesheet's type, note, start and end, fills it from a Timesheet parcel or
 * from booking extras, and saves it through EditTimesheetViewModel. onCreate settles the fields
 * and dates. pickStart and pickEnd open picker screens, onActivityResult writes their results into
 * startDate and endDate, and updateDates redraws both rows after any change. doSave checks the
 * form, shows progress and calls update or create on the model. The model's saved LiveData then
 * triggers finishSaved, while abortNetworkRequest undoes the progress state when a request fails.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.EditTimesheetViewModel;
import com.gartavex.gartavex.data.Timesheet;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.Date;

/**
 * Creates or edits one of the host's timesheets. Opened with a "timesheet" to edit it ("isEnding"
 * when clocking it out, which presets the end to now and requires a note), with a booking
 * ("bookingID", "type", "username", "bookingname", "starttime") to clock time for that booking, or
 * with nothing for a new timesheet. After a save the timesheet lists are told to refresh.
 */
public class EditTimesheetActivity extends BaseNetworkActivity {

    private LabelView titleView;
    private LabelView subtitleView;
    private SettingRowView startRow;
    private SettingRowView endRow;
    private EditText typeField;
    private EditText noteField;
    private SubmitButton saveButton;
    private ProgressBar progressBar;

    private EditTimesheetViewModel model;

    /**
     * Non-null only when editing; doSave uses it to choose an update over a create.
     */
    private Timesheet timesheet;
    private boolean isEnding;
    /**
     * Stays 0 when neither the timesheet's booking nor the extras supply one, and that 0 is sent
     * to the model as is.
     */
    private int bookingID;
    /**
     * Taken only from an existing timesheet, so a new timesheet is saved with a null service type.
     */
    private String serviceType;
    private Date startDate;
    /**
     * May stay null for an open timesheet, and the end row then shows an empty value.
     */
    private Date endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_timesheet);

        titleView = findViewById(R.id.textTitle);
        subtitleView = findViewById(R.id.nameSubtitle);
        startRow = findViewById(R.id.startRow);
        endRow = findViewById(R.id.endRow);
        typeField = findViewById(R.id.typeField);
        noteField = findViewById(R.id.editText);
        saveButton = findViewById(R.id.save_button);
        progressBar = findViewById(R.id.progressBar);

        progressBar.setVisibility(View.GONE);
        startRow.setLabelText(getString(R.string.label_timesheet_start));
        endRow.setLabelText(getString(R.string.label_timesheet_end));

        String title = null;
        String subtitle = null;
        String type = null;
        String note = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            timesheet = extras.getParcelable("timesheet");
            isEnding = extras.getBoolean("isEnding");
            if (timesheet != null) {
                type = timesheet.getType();
                serviceType = timesheet.getServiceType();
                note = timesheet.getNote();
                startDate = timesheet.getStartDate();
                endDate = timesheet.getEndDate();
                if (timesheet.getBooking() != null) {
                    bookingID = timesheet.getBooking().getId();
                    subtitle = timesheet.getBooking().getTitle();
                }
                if (timesheet.getWorkOrder() != null && timesheet.getWorkOrder().getClient() != null) {
                    title = timesheet.getWorkOrder().getClient().getName();
                }
                // Clocking out ends the timesheet now unless an end was already set.
                if (isEnding && endDate == null) {
                    endDate = new Date();
                }
            } else {
                bookingID = extras.getInt("bookingID");
                type = extras.getString("type");
                title = extras.getString("username");
                subtitle = extras.getString("bookingname");
                // A missing or 0 "starttime" leaves startDate null, so the fallback below sets it
                // to now.
                long startTime = extras.getLong("starttime", 0);
                if (startTime != 0) {
                    startDate = new Date(startTime);
                }
            }
        }
        // Every path leaves startDate non-null from here on, and pickStart, pickEnd and
        // updateDates all read it without a check.
        if (startDate == null) {
            startDate = new Date();
        }

        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_timesheet);
        }
        subtitleView.setText(subtitle == null ? "" : subtitle);
        // A null type or note leaves its field empty.
        typeField.setText(type);
        noteField.setText(note);
        updateDates();

        startRow.setOnClickListener(v -> pickStart());
        endRow.setOnClickListener(v -> pickEnd());
        saveButton.setOnClickListener(v -> doSave());

        model = new ViewModelProvider(this).get(EditTimesheetViewModel.class);
        addFailureObserver(model);
        // The observer is tied to this activity's lifecycle. finishSaved runs only for a true
        // value, so false or null leaves the form open.
        model.getSavedResultsLiveData().observe(this, saved -> {
            if (saved != null && saved) {
                finishSaved();
            }
        });
    }

    @Override
    protected void abortNetworkRequest() {
        // Undoes doSave's busy state so the user can correct the form and try again.
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    private void updateDates() {
        startRow.setLabelValue(DateFormatter.shared.formatShortDateTime(startDate));
        endRow.setLabelValue(endDate == null ? "" : DateFormatter.shared.formatShortDateTime(endDate));
    }

    private void pickStart() {
        Bundle bundle = new Bundle();
        bundle.putLong("date", startDate.getTime());
        bundle.putString("title", getString(R.string.label_timesheet_start));
        bundle.putString("subtitle", subtitleView.getText() == null ? "" : subtitleView.getText().toString());
        Intent intent = new Intent(this, DateTimePickerActivity.class);
        intent.putExtras(bundle);
        // Request codes 1043 (start) and 1044 (end) are routed in onActivityResult.
        startActivityForResult(intent, 1043);
    }

    private void pickEnd() {
        Bundle bundle = new Bundle();
        bundle.putLong("date", (endDate == null ? new Date() : endDate).getTime());
        // The picker also gets the start, and the subtitle shows it formatted, as context for
        // choosing the end.
        bundle.putLong("startDate", startDate.getTime());
        // While clocking out the end time cannot be removed.
        bundle.putBoolean("canClearTime", !isEnding);
        bundle.putString("title", getString(R.string.label_timesheet_end));
        bundle.putString("subtitle", DateFormatter.shared.formatShortDateTime(startDate));
        Intent intent = new Intent(this, TimePickerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1044);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1043 && resultCode == RESULT_OK) {
            // A result of 0 or a missing date leaves the start unchanged, but the rows are still
            // redrawn.
            long date = data.getExtras().getLong("date", 0);
            if (date != 0) {
                startDate = new Date(date);
                // An end before the new start no longer makes sense.
                if (endDate != null && endDate.before(startDate)) {
                    endDate = null;
                }
            }
            updateDates();
        } else if (requestCode == 1044 && resultCode == RESULT_OK) {
            // 0 means the end time was cleared.
            long date = data.getExtras().getLong("date", 0);
            endDate = date == 0 ? null : new Date(date);
            updateDates();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void doSave() {
        // Both values are trimmed, so text made only of spaces counts as empty in the checks
        // below.
        String type = typeField.getText().toString().trim();
        String note = noteField.getText().toString().trim();

        // A missing type stops the save without a message: the focus moves to the field and no
        // request is made.
        if (type.isEmpty()) {
            typeField.requestFocus();
            return;
        }
        // Clocking out needs a note, which is why the timesheet list sent the user here.
        if (isEnding && note.isEmpty()) {
            noteField.requestFocus();
            return;
        }

        // The button stays disabled until the saved result finishes the activity or
        // abortNetworkRequest enables it again, so a second tap cannot send a second request.
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);

        // Editing sends the timesheet's id along with the possibly changed dates; otherwise a new
        // timesheet is created for bookingID.
        if (timesheet != null) {
            model.updateUserTimesheet(timesheet.getId(), bookingID, type, startDate, endDate, serviceType, note);
        } else {
            model.createUserTimesheet(bookingID, type, startDate, endDate, serviceType, note);
        }
    }

    private void finishSaved() {
        // The broadcast is limited to this app's package, so only the app's own receivers of
        // REFRESHTIMESHEETS get it.
        Intent refresh = new Intent(Constants.REFRESHTIMESHEETS);
        refresh.setPackage(MainApplication.getPackage());
        sendBroadcast(refresh);
        finish();
    }
}
