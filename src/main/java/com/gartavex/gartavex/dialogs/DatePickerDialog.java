/*
 * Shows a year, month and day wheel dialog for choosing a date from the current year to ten years
 * ahead, and passes it to OnSetDateListener. When no date is given, the wheels start 90 days from
 * today. An optional Clear button reports null instead. Each wheel change goes through
 * updatePicker, which clamps the day to the month length and keeps the date field current for the
 * OK button.
 */
package com.gartavex.gartavex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;

public class DatePickerDialog extends AlertDialog
{
    public interface OnSetDateListener
    {
        void onSetDate( GregorianDate date );
    }

    /**
     * The number of days added to today's day count for the default date when none is supplied.
     */
    private static final int DEFAULT_DELTA = 90;
    private boolean required;
    /**
     * Records whether a date was passed in, before the constructor replaces null with the default
     * date.
     */
    private boolean hasDate;
    private GregorianDate date;
    private final OnSetDateListener listener;
    private NumberPicker month;
    private NumberPicker year;
    private NumberPicker day;

    public DatePickerDialog(Context context, GregorianDate date, boolean required, OnSetDateListener listener )
    {
        super(context);
        this.date = date;
        this.listener = listener;
        this.required = required;
        this.hasDate = date != null;

        if( date == null )
        {
            GregorianDate today = new GregorianDate();
            this.date = new GregorianDate( today.count + DEFAULT_DELTA );
        }

        internalInit( context );
    }

    private void internalInit( Context context )
    {
        View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_datepicker, null);
        setView(dialog);

        // Clear is offered only when an existing date may be removed, and it reports null rather
        // than a date.
        if( hasDate && !required )
            setButton(BUTTON_NEUTRAL, context.getString(R.string.button_clear), (i1, i2) -> listener.onSetDate( null ) );

        setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), (i1, i2) -> listener.onSetDate( date ) );
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (i1, i2) -> cancel() );

        year = dialog.findViewById(R.id.year);
        month = dialog.findViewById(R.id.month);
        day = dialog.findViewById(R.id.day);
        populatePicker();
    }

    private void populatePicker()
    {
        GregorianDate now = new GregorianDate();

        // The range must be set before setValue, so that a date within the next ten years lands on
        // its own year.
        year.setMinValue( now.year );
        year.setMaxValue( now.year + 10 );
        year.setValue( date.year );
        year.setOnValueChangedListener((picker, oldVal, newVal) -> updatePicker(false));

        month.setMinValue( 1 );
        month.setMaxValue( 12 );
        month.setDisplayedValues(GregorianUtilities.getLongMonths());
        month.setValue( date.month );
        month.setOnValueChangedListener((picker, oldVal, newVal) -> updatePicker(false));

        // Needs the year and month values set just above, since the day range depends on both.
        updateDayPicker();
        day.setValue( date.day );
        day.setOnValueChangedListener((picker, oldVal, newVal) -> updatePicker(true));
        updatePicker(true);
    }

    private void updateDayPicker()
    {
        int value = day.getValue();
        // The value is 0 only on the first call, while the wheel is still unconfigured. Otherwise
        // the current day is kept and clamped to the month length, so 31 becomes 29 for February
        // in a leap year.
        if( value == 0 )
            value = 1;

        int numDays = GregorianUtilities.daysInMonth( month.getValue(), year.getValue() );
        day.setMinValue( 1 );
        day.setMaxValue( numDays );
        if( value > numDays )
            value = numDays;
        day.setValue( value );
    }

    private void updatePicker( boolean daySet )
    {
        int y = year.getValue();
        int m = month.getValue();
        // A year or month change can shorten the month, so the day wheel is refreshed before its
        // value is read.
        if( !daySet )
            updateDayPicker();
        int d = day.getValue();
        date = new GregorianDate( y, m, d );
    }
}
