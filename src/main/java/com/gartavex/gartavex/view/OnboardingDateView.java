/*
 * Wraps a DayPickerView child with id dayPicker. It forwards the selected day, and tracks through
 * showTime whether the value was last given as a full date-time. Every method quietly does
 * nothing, or returns null, when the picker child is absent.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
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

    public OnboardingDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnboardingDateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * showTime is only reset when the picker exists. setDateTime relies on this call coming first
     * and then sets the flag back to true.
     */
    public void setDate(GregorianDate date) {
        DayPickerView view = (DayPickerView)findViewById(R.id.dayPicker);
        if (view != null) {
            view.setSelectedDate(date);
            showTime = false;
        }
    }

    public GregorianDate getDate() {
        DayPickerView view = (DayPickerView)findViewById(R.id.dayPicker);
        if (view != null) {
            return view.getSelectedDate();
        }
        return null;
    }

    public void setDateTime(Date date) {
        setDate(new GregorianDate(date));
        showTime = true;
    }

    /**
     * The result is built from the selected day only, through midnight(0), so any time of day
     * passed to setDateTime is not returned here.
     */
    public Date getDateTime() {
        GregorianDate date = getDate();
        if (date == null) {
            return null;
        }
        return date.midnight(0);
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean showingTime() {
        return showTime;
    }
}
