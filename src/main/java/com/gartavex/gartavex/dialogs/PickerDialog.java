/*
 * Shows a single wheel of string choices under a title and passes the index of the chosen entry to
 * OnSelectListener when OK is pressed. Cancel only closes the dialog.
 */
package com.gartavex.gartavex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gartavex.gartavex.R;

public class PickerDialog extends AlertDialog
{

    public interface OnSelectListener
    {
        void onSelectItem( int index );
    }

    private final int stringTitleID;
    private final String[] items;
    private int selIndex;
    private final OnSelectListener listener;
    private NumberPicker list;

    public PickerDialog(Context context, int stringTitleID, String[] items, int selIndex, OnSelectListener listener)
    {
        super( context );
        this.stringTitleID = stringTitleID;
        this.listener = listener;
        this.items = items;
        this.selIndex = selIndex;
        internalInit(context);
    }

    private void internalInit( Context context )
    {
        View dialog = LayoutInflater.from(context).inflate( R.layout.dialog_picker, null );
        setView(dialog);

        // The wheel's value is the item index itself, so it is read at click time and no change
        // listener is needed.
        setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), (i1, i2) -> listener.onSelectItem( list.getValue() ));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (i1, i2) -> cancel());

        list = dialog.findViewById(R.id.list);
        // Values 0 to length-1 map one to one onto items, so items needs at least one entry and
        // selIndex has to lie in that range.
        list.setMinValue(0);
        list.setMaxValue(items.length-1);
        list.setDisplayedValues(items);
        list.setValue( selIndex );

        TextView title = dialog.findViewById( R.id.title );
        title.setText(stringTitleID);
    }
}
