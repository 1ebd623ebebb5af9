/*
 * Lets the user pick a single day, or mark the day as unknown, and returns it to the caller as an
 * integer. The incoming "date" extra is a GregorianDate count, with 0 meaning no date. The
 * selectable range is fixed at 0 to 365 whatever the caller passes. finishPicker runs from the
 * save button, the unknown button or the back key. It returns the selected day's count, or 0 when
 * nothing is selected, together with the caller's "formID".
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;

public class DateUnknownPickerActivity extends BaseNetworkActivity {

  private DayPickerView calendar;
  private LabelView titleView;
  private SubmitButton saveTime;
  private SubmitButton unknownDate;
  private int formID;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dateunknownpicker);
    calendar = (DayPickerView) findViewById(R.id.calendar);

    GregorianDate date = null;
    String titleString;

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // formID has no sentinel default; it is only echoed back so the caller can match the result
      // to its form.
      formID = extras.getInt("formID");

      titleString = extras.getString("title");

      int dateInt = extras.getInt("date", 0);
      if (dateInt != 0) {
        // A non-zero int is taken as a GregorianDate count, the same form finishPicker returns, so
        // a value can round-trip through this screen.
        date = new GregorianDate(dateInt);
      }
    } else {
      titleString = "Pick a date";
    }

    calendar.setMinDate(0);
    calendar.setMaxDate(365);

    titleView = (LabelView) findViewById(R.id.title);
    titleView.setText(titleString);

    saveTime = (SubmitButton) findViewById(R.id.save_time);
    saveTime.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finishPicker();
      }
    });

    unknownDate = (SubmitButton) findViewById(R.id.unknown_time);
    unknownDate.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        // Clearing the selection first makes finishPicker write 0, which the caller reads as an
        // unknown date.
        calendar.setSelectedDate(null);
        finishPicker();
      }
    });

    // Set last so that a null date, from missing extras or a 0 extra, leaves the calendar with
    // nothing selected.
    calendar.setSelectedDate(date);
  }

  @Override public void onBackPressed() {
    finishPicker();
    super.onBackPressed();
  }

  private void finishPicker() {
    Intent intent = new Intent();
    Bundle b = new Bundle();

    GregorianDate date = calendar.getSelectedDate();
    if (date == null) {

      b.putInt("date", 0);
    } else {

      // The day count is returned rather than a timestamp, so the result carries no time of day or
      // time zone.
      b.putInt("date", date.count);
    }
    b.putInt("formID", formID);

    intent.putExtras(b);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
