/*
 * Routes a date through a DayPickerView child with id dayPicker and keeps a flag telling callers
 * whether a time of day was meant. If that child is missing, setters do nothing and getters return
 * null. A date-time goes in as its calendar day and comes back as that day's midnight(0), so the
 * time of day is not kept.
 */
package com.gartavex.gartavex.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.time.DayPickerView;

import java.util.Date;

public class OnboardingDateView extends LinearLayout {

    private boolean showTime;

    public OnboardingDateView(Context context) {
        super(context);
    }

    public OnboardingDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnboardingDateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDate(GregorianDate date) {
        DayPickerView dayPicker = (DayPickerView) findViewById(R.id.dayPicker);
        if (dayPicker != null) {
            dayPicker.setSelectedDate(date);
            // The flag is cleared only when the picker exists; setDateTime then sets it to true
            // whatever happened here.
            showTime = false;
        }
    }

    public GregorianDate getDate() {
        DayPickerView dayPicker = (DayPickerView) findViewById(R.id.dayPicker);
        if (dayPicker != null) {
            return dayPicker.getSelectedDate();
        }
        return null;
    }

    public void setDateTime(Date date) {
        setDate(new GregorianDate(date));
        showTime = true;
    }

    public Date getDateTime() {
        GregorianDate d = getDate();
        if (d == null) {
            return null;
        }
        // The Date handed to setDateTime is not returned; the result is rebuilt from the picked
        // day.
        return d.midnight(0);
    }

    public void setShowTime(boolean b) {
        showTime = b;
    }

    public boolean showingTime() {
        return showTime;
    }
}
