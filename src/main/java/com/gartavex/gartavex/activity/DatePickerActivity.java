/*
 * A single-date picker. Intent extras set the selectable range, the initial day and the title and
 * subtitle texts. Both the save button and back return RESULT_OK, with the selection as an int
 * "date" (0 when nothing is selected) and the caller's "formIndex" echoed back. Without extras,
 * fixed defaults are used.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;

public class DatePickerActivity extends BaseNetworkActivity {
    private DayPickerView calendar;
    private LabelView titleView;
    private LabelView subtitleView;
    private Button saveTime;
    private int formIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datepicker);

        calendar = (DayPickerView)findViewById(R.id.calendar);
        titleView = (LabelView)findViewById(R.id.title);
        subtitleView = (LabelView)findViewById(R.id.subtitle);

        GregorianDate defaultDate;
        String titleText, subtitleText;

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Echoed back unchanged in finishPicker so the caller can tell which form field the
            // date belongs to.
            formIndex = b.getInt("formIndex", 0);
            int date = b.getInt("date", 0);
            // A date of 0 means there is no preselected day, the same encoding finishPicker uses
            // for an empty selection.
            defaultDate = date == 0 ? null : new GregorianDate(date);
            titleText = b.getString("title");
            subtitleText = b.getString("subtitle");
            // These defaults match the range used when no extras are given, -28 and 0.
            int mindate = b.getInt("mindate", -28);
            int maxdate = b.getInt("maxdate", 0);

            calendar.setMinDate(mindate);
            calendar.setMaxDate(maxdate);
        } else {
            defaultDate = new GregorianDate();
            calendar.setMinDate(-28);
            calendar.setMaxDate(0);
            titleText = "Pick a date";
            subtitleText = "";
        }

        titleView.setText(titleText);
        subtitleView.setText(subtitleText);

        saveTime = (Button)findViewById(R.id.save_time);
        saveTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPicker();
            }
        });

        calendar.setSelectedDate(defaultDate);
    }

    @Override
    public void onBackPressed() {
        // Back still reports RESULT_OK with the current selection, so the caller gets a result
        // either way; back is not a cancel here. The result has to be set before the activity
        // finishes.
        finishPicker();
        super.onBackPressed();
    }

    private void finishPicker() {
        Intent resultIntent = new Intent();
        Bundle b = new Bundle();
        GregorianDate date = calendar.getSelectedDate();
        // A null selection is returned as 0, so callers have to treat 0 as "no date".
        if (date == null)
            b.putInt("date", 0);
        else
            b.putInt("date", date.count);
        b.putInt("formIndex", formIndex);
        resultIntent.putExtras(b);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
