/*
 * Lets the user pick a time of day and returns it to the caller as a full timestamp. onCreate
 * reads the launch extras, shows the title and subtitle, seeds the picker from the "date" extra
 * and wires the save button and the optional clear button. Saving runs finishPicker, which puts
 * the picked hour and minute on the calendar day of the "startDate" extra and moves it a day
 * forward when it would fall before that start. The result goes back as "date" together with any
 * passed timesheet, while clearing returns a "date" of 0.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.Timesheet;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimePickerActivity extends BaseNetworkActivity {
    private TimePicker timePicker;
    private Button clearTime;
    private boolean canClearTime;
    private Button saveTime;
    private TextView titleView;
    private TextView subtitleView;

    private Date date;
    private Date startDate;

    private Timesheet ts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timepicker);

        // The activity must be started with extras; without them extras is null and the first
        // getLong throws, while missing "date" or "startDate" keys read as 0, the epoch.
        Bundle extras = getIntent().getExtras();

        long t = extras.getLong("date");
        date = new Date(t);

        long t2 = extras.getLong("startDate");
        startDate = new Date(t2);

        // An absent "canClearTime" reads as false, which hides the clear button.
        canClearTime = extras.getBoolean("canClearTime");

        String title = extras.getString("title");
        String subtitle = extras.getString("subtitle");

        ts = extras.getParcelable("timesheet");

        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        timePicker = findViewById(R.id.timePicker);
        timePicker.setFocusable(false);

        titleView.setText(title);
        subtitleView.setText(subtitle);

        saveTime = findViewById(R.id.save_time);
        saveTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPicker();
            }
        });

        clearTime = findViewById(R.id.clear_time);
        if (canClearTime == false) {
            clearTime.setVisibility(View.GONE);
        } else {
            clearTime.setVisibility(View.VISIBLE);
            clearTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    // Zero is the value this screen returns for a cleared time, and no timesheet
                    // is put back on this path.
                    bundle.putLong("date", 0);
                    data.putExtras(bundle);

                    setResult(Activity.RESULT_OK, data);
                    TimePickerActivity.this.finish();
                }
            });
        }

        // Converts date in the device's default time zone so the picker opens on its local hour
        // and minute.
        if (date != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTime(date);

            int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
            int minute = calendar.get(GregorianCalendar.MINUTE);

            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    private void finishPicker() {
        Intent data = new Intent();
        Bundle bundle = new Bundle();

        // On API 26 and above, invalid text typed into the picker keeps the screen open and
        // returns nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !timePicker.validateInput()) {
            return;
        }

        timePicker.clearFocus();

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());
        // Only the calendar day of startDate is kept; its own hour and minute are replaced by the
        // picked ones with seconds set to 0.
        calendar.setTime(startDate);

        int year = calendar.get(GregorianCalendar.YEAR);
        int month = calendar.get(GregorianCalendar.MONTH);
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        GregorianCalendar finalCalendar = new GregorianCalendar();
        finalCalendar.setTimeZone(TimeZone.getDefault());
        finalCalendar.set(year, month, day, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);

        Date finalDate = finalCalendar.getTime();
        // Example: startDate 22:30 on the 5th with 01:15 picked gives 01:15 on the 5th, which is
        // earlier, so 24 hours are added to give 01:15 on the 6th, whereas 23:00 stays on the 5th;
        // a pick equal to startDate is not shifted.
        if (finalDate.compareTo(startDate) < 0) {
            // Move 24 hours later
            finalDate = new Date(finalDate.getTime() + 1000 * 60 * 60 * 24);
        }

        bundle.putLong("date", finalDate.getTime());
        // The timesheet from the launch extras is returned alongside the time only when one was
        // given.
        if (ts != null) {
            bundle.putParcelable("timesheet", ts);
        }

        data.putExtras(bundle);

        setResult(Activity.RESULT_OK, data);
        TimePickerActivity.this.finish();
    }
}
