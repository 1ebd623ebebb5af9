/*
 * Shows a year, month and day wheel dialog for choosing a birth date, and passes the chosen
 * GregorianDate to a listener when OK is pressed. The constructor settles the starting date and
 * internalInit inflates the layout, wires the buttons and configures the wheels. Every wheel
 * change runs updatePicker, which keeps the day range valid for the month and rebuilds the date
 * field that the OK button hands over.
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

public class DateOfBirthPickerDialog extends AlertDialog {

    public interface OnSetDateListener
    {
        void onSetDate( GregorianDate date );
    }

    /**
     * Twelve years of 365 days plus 3 leap days, 4383 in all, taken from today's day count so the
     * default date is about twelve years back.
     */
    private static final int TWELVE_YEARS = 365*12 + 3;
    private GregorianDate date;
    private final DateOfBirthPickerDialog.OnSetDateListener listener;
    private NumberPicker month;
    private NumberPicker year;
    private NumberPicker day;

    public DateOfBirthPickerDialog( Context context, GregorianDate date, OnSetDateListener listener )
    {
        super(context);
        this.date = date;
        this.listener = listener;

        if( date == null )
        {
            GregorianDate today = new GregorianDate();
            this.date = new GregorianDate(today.count - TWELVE_YEARS );
        }

        internalInit(context);
    }

    private void internalInit( Context context )
    {
        View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_dobpicker, null);
        setView(dialog);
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

        year.setMaxValue( now.year );
        // The years offered run from 140 years ago up to the current year.
        year.setMinValue( now.year - 140 );
        year.setValue( date.year );
        year.setOnValueChangedListener((picker, oldVal, newVal) -> updatePicker(false));

        month.setMinValue( 1 );
        month.setMaxValue( 12 );
        month.setDisplayedValues(GregorianUtilities.getLongMonths());
        month.setValue( date.month );
        month.setOnValueChangedListener((picker, oldVal, newVal) -> updatePicker(false));

        // This has to come after year and month are set, because the day range is computed from
        // their values.
        updateDayPicker();
        day.setValue( date.day );
        day.setOnValueChangedListener((picker, oldVal, newVal) -> updatePicker(true));
        // Rebuilds date from the wheels so that it matches the day value after any clamping.
        updatePicker(true);
    }

    private void updateDayPicker()
    {
        int value = day.getValue();
        // A freshly inflated NumberPicker reports 0, so the first call starts at day 1. Later
        // calls keep the current day if it still fits, so 31 becomes 28 when the wheel moves to
        // February of a non-leap year.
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
        // A year or month change can shorten the month, so the day range is refreshed before the
        // day is read. A day change needs no refresh.
        if( !daySet )
            updateDayPicker();
        int d = day.getValue();
        date = new GregorianDate( y, m, d );
    }
}
