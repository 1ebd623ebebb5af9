/*
 * Inflates a layout with a reset button and forwards taps on it to the click listener when one is
 * set. It holds no field value and is not a FieldComponent.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.Call;
import com.gartavex.gartavex.view.buttons.SubmitButton;

public class FieldResetFilter {

    private View rootView;
    /**
     * Invoked with this instance; while it is null, taps do nothing.
     */
    private Call<FieldResetFilter> click;
    private SubmitButton resetButton;

    public FieldResetFilter(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.field_resetfilter, null);
        resetButton = rootView.findViewById(R.id.reset_button);
        // The listener is read at tap time, so setClick may be called after construction.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (click != null) {
                    click.invoke(FieldResetFilter.this);
                }
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public Call<FieldResetFilter> getClick() {
        return click;
    }

    public void setClick(Call<FieldResetFilter> click) {
        this.click = click;
    }
}
