/*
 * Builds one switch row per filter option under a title and converts between the switch states and
 * a comma-joined string of option values. onCreate sets up options, switches and labels with a
 * shared index and must run before getValue or setValue. Every toggle, by the user or by setValue,
 * reports through doUpdated. setValue can therefore report once for each switch whose state it
 * changes.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFieldsOptions;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * A titled list of switches, one per filter option. The value is the values of the options
 * switched on, joined by commas in option order.
 */
public class FieldSwitchGroup extends FieldComponent
{
    /**
     * Parallel to switches and labels: index i in each refers to the same option.
     */
    private MapDataLayerFieldsOptions[] options;
    private LabelView textView;
    private Switch[] switches;
    private LabelView[] labels;

    @Override
    public View onCreate(Context context, MapDataLayerFields mapDataLayerFields)
    {
        this.options = mapDataLayerFields.getFilters().getOptions();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.field_switchgroup, null);
        textView = view.findViewById(R.id.textView);
        ViewGroup stack = view.findViewById(R.id.stack);

        textView.setText(mapDataLayerFields.getTitle());

        switches = new Switch[options.length];
        labels = new LabelView[options.length];
        for (int i = 0; i < options.length; i++) {
            // Inflated with the stack as parent but not attached, so the row takes the stack's
            // layout params; addView below attaches it.
            View row = inflater.inflate(R.layout.field_switchitem, stack, false);
            labels[i] = row.findViewById(R.id.textView);
            switches[i] = row.findViewById(R.id.button);
            labels[i].setText(options[i].getLabel());
            // The listener ignores which switch changed, since getValue rereads every switch.
            switches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    doUpdated();
                }
            });
            stack.addView(row);
        }

        return view;
    }

    /**
     * Returns null when every switch is off.
     */
    @Override
    public String getValue()
    {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: options a, b, c with b and c on give "b,c".
        for (int i = 0; i < options.length; i++) {
            if (!switches[i].isChecked()) {
                continue;
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append(options[i].getValue());
        }
        if (stringBuilder.length() == 0) {
            return null;
        }
        return stringBuilder.toString();
    }

    /**
     * Matching is case-insensitive; unknown names are dropped and null switches everything off.
     */
    @Override
    public void setValue(String value)
    {
        // Null becomes an empty list, so the loop below turns every switch off; names are not
        // trimmed, so " b" does not match b.
        String[] names = value == null ? new String[0] : value.split(",");
        for (int i = 0; i < options.length; i++) {
            boolean on = false;
            for (String name : names) {
                if (name.equalsIgnoreCase(options[i].getValue())) {
                    on = true;
                }
            }
            // Set for every option, so options that are not named are switched off rather than
            // left as they were.
            switches[i].setChecked(on);
        }
    }

    @Override
    public void updateEnabled(boolean enabled)
    {
        // Skips calls made before onCreate; labels is built alongside switches, so checking
        // switches also covers labels.
        if (textView == null || switches == null)
            return;
        textView.setEnabled(enabled);
        for (int i = 0; i < switches.length; i++) {
            labels[i].setEnabled(enabled);
            switches[i].setEnabled(enabled);
        }
    }
}
