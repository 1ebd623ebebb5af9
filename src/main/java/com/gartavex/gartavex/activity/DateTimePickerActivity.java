/*
 * Lets the user pick a day and a time of day and returns them to the caller as one
 * epoch-millisecond value. onCreate reads the start date, title, subtitle and allowed day range
 * from the intent extras, or uses defaults when there are none. It then fills the DayPickerView
 * and TimePicker. finishPicker, reached from the save button or the back key, combines the
 * selected day with the picker's hour and minute in the default time zone. It returns them under
 * "date", together with the caller's "formIndex", as an OK result.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The time picker stays disabled while no day is selected; formIndex is echoed back unchanged so
 * the caller can tell which form field the result belongs to.
 */
public class DateTimePickerActivity extends BaseNetworkActivity {

  private DayPickerView calendar;
  private TimePicker timePicker;
  private LabelView titleView;
  private Button saveTime;
  private LabelView subtitleView;
  private int formIndex;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_datetimepicker);
    calendar = (DayPickerView) findViewById(R.id.calendar);

    Date date = null;
    String titleString, subtitleString;

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      formIndex = extras.getInt("formIndex", 0);
      // A "date" extra of 0 means no preselected value, so the calendar starts empty and the time
      // picker starts disabled.
      long l = extras.getLong("date", 0);
      if (l != 0) {
        date = new Date(l);
      }

      titleString = extras.getString("title");
      subtitleString = extras.getString("subtitle");

      // The same -28 and 0 defaults are used below when the intent carries no extras at all.
      int minDate = extras.getInt("mindate", -28);
      int maxDate = extras.getInt("maxdate", 0);

      calendar.setMinDate(minDate);
      calendar.setMaxDate(maxDate);

    } else {

      // With no extras, the picker opens on the current moment instead of leaving the date empty.
      date = new Date();

      calendar.setMinDate(-28);
      calendar.setMaxDate(0);

      titleString = "Pick a date";
      subtitleString = "";
    }

    titleView = (LabelView) findViewById(R.id.title);
    subtitleView = (LabelView) findViewById(R.id.subtitle);

    timePicker = (TimePicker) findViewById(R.id.timePicker);
    timePicker.setFocusable(false);
    titleView.setText(titleString);
    subtitleView.setText(subtitleString);

    saveTime = (Button) findViewById(R.id.save_time);
    saveTime.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finishPicker();
      }
    });

    if (date != null) {
      GregorianDate gregorianDate = new GregorianDate(date);
      calendar.setSelectedDate(gregorianDate);

      // The hour and minute are taken in the default time zone, the same zone finishPicker uses,
      // so an unchanged value comes back as the same wall-clock time.
      GregorianCalendar gregorianCalendar = new GregorianCalendar();
      gregorianCalendar.setTimeZone(TimeZone.getDefault());
      gregorianCalendar.setTime(date);
      int hour = gregorianCalendar.get(GregorianCalendar.HOUR_OF_DAY);
      int minute = gregorianCalendar.get(GregorianCalendar.MINUTE);
      timePicker.setCurrentHour(hour);
      timePicker.setCurrentMinute(minute);

    } else {
      calendar.setSelectedDate(null);
      timePicker.setEnabled(false);
    }

    // Choosing any day re-enables the time picker that was disabled when no start date was given.
    calendar.setOnSelectDate(new DayPickerView.OnSelectDate() {
      @Override public void selectDate(GregorianDate date) {
        timePicker.setEnabled(true);
      }
    });
  }

  @Override public void onBackPressed() {
    finishPicker();
    super.onBackPressed();
  }

  /**
   * Returns 0 under "date" when no day is selected, otherwise the chosen day at the picker's hour
   * and minute with seconds set to zero.
   */
  private void finishPicker() {
    Intent intent = new Intent();
    Bundle b = new Bundle();

    // On API 26 and above, invalid typed input in the time picker makes this return early, so the
    // activity stays open and no result is set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (!timePicker.validateInput()) {
        return;
      }
    }

    // Clearing focus lets the time picker take in a value still being typed before getCurrentHour
    // and getCurrentMinute are read.
    timePicker.clearFocus();

    GregorianDate date = calendar.getSelectedDate();
    if (date == null) {

      b.putLong("date", 0);
    } else {

      GregorianCalendar gregorianCalendar = new GregorianCalendar();
      gregorianCalendar.setTimeZone(TimeZone.getDefault());
      // GregorianCalendar months are zero-based while date.month is treated as one-based; for
      // example day 5, month 3 with 14:30 becomes set(year, 2, 5, 14, 30, 0), which is 5 March at
      // 14:30:00 local time.
      gregorianCalendar.set(date.year, date.month - 1, date.day, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);

      b.putLong("date", gregorianCalendar.getTimeInMillis());
    }
    b.putInt("formIndex", formIndex);

    intent.putExtras(b);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
