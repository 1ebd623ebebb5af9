package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * On/off field. On reads as "true"; off reads as null, so the filter is left out.
 */
public class FieldSwitchItem extends FieldComponent
{
    private LabelView textView;
    private Switch switchView;

    @Override
    public View onCreate(Context context, MapDataLayerFields mapDataLayerFields)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.field_switchitem, null);
        textView = view.findViewById(R.id.textView);
        switchView = view.findViewById(R.id.button);

        textView.setText(mapDataLayerFields.getTitle());
        // Fires on every change, including the setChecked in setValue.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                doUpdated();
            }
        });

        return view;
    }

    @Override
    public String getValue()
    {
        // Never returns "false". Any value that turns the switch on reads back as "true", so
        // setValue("yes") then getValue gives "true".
        return switchView.isChecked() ? "true" : null;
    }

    /**
     * Null, "false" and "0" turn the switch off; any other value turns it on.
     */
    @Override
    public void setValue(String value)
    {
        // Only the exact string "0" counts as off, so "00" or " 0" turn the switch on; "false" is
        // matched in any case, so "FALSE" is off.
        switchView.setChecked(value != null && !value.equalsIgnoreCase("false") && !value.contentEquals("0"));
    }

    @Override
    public void updateEnabled(boolean enabled)
    {
        // May be called before onCreate, when the views do not exist yet; the call is then
        // ignored.
        if (textView == null || switchView == null)
            return;
        textView.setEnabled(enabled);
        switchView.setEnabled(enabled);
    }
}
