/*
 * Multi-select field whose options come from the field's filter options in onCreate; the chosen
 * options are kept as a set of option indices. setSelected rebuilds the row text from the labels
 * in option order and fires updated. setValue maps a comma-separated list of option values to
 * indices and then goes through setSelected. getValue joins the selected option values with
 * commas, or returns null when nothing is selected.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFieldsOptions;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.HashSet;

public class FieldDropDown extends FieldComponent
{
    private MapDataLayerFieldsOptions[] options;
    /**
     * Indices into options; being a set, a value repeated in setValue is added only once.
     */
    private HashSet<Integer> selected;
    private SettingRowView content;

    public FieldDropDown()
    {
        selected = new HashSet<>();
    }

    @Override
    public View onCreate(Context context, MapDataLayerFields mapDataLayerFields)
    {
        this.options = mapDataLayerFields.getFilters().getOptions();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.field_dropdown, null);

        content = view.findViewById(R.id.settingsRow);
        content.setLabelText(mapDataLayerFields.getTitle());
        content.setLabelValue("");
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap is forwarded; the enabled flag is not checked here.
                doClick();
            }
        });

        return view;
    }

    public HashSet<Integer> getSelected() {
        return selected;
    }

    public MapDataLayerFieldsOptions[] getOptions() {
        return options;
    }

    /**
     * Requires onCreate to have run, since options and content are used. The given set itself
     * becomes the selection. Example: options labelled A, B, C with selected {2, 0} show "A, C".
     */
    public void setSelected(HashSet<Integer> selected)
    {
        this.selected = selected;
        boolean firstItem = true;
        StringBuilder stringBuilder = new StringBuilder();

        int count = options.length;
        for (int i = 0; i < count; i++) {
            MapDataLayerFieldsOptions opt = options[i];
            if (selected.contains(i)) {
                if (firstItem) {
                    firstItem = false;
                } else {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(opt.getLabel());
            }
        }

        String value = stringBuilder.toString();
        content.setLabelValue(value);

        doUpdated();
    }

    @Override
    public String getValue()
    {
        StringBuilder stringBuilder = new StringBuilder();
        boolean firstItem = true;
        // Output order follows HashSet iteration, not option order.
        for (Integer i : selected) {
            if (firstItem) {
                firstItem = false;
            } else {
                stringBuilder.append(',');
            }
            stringBuilder.append(options[i].getValue());
        }
        if (firstItem) {
            return null;
        } else {
            return stringBuilder.toString();
        }
    }

    @Override
    public void setValue(String value)
    {
        // The current set is cleared in place and refilled, and setSelected then stores that same
        // set.
        selected.clear();

        if (value == null) {
            setSelected(selected);
        } else {
            String[] allNames = value.split(",");
            int allOptions = options.length;
            for (String name : allNames) {
                for (int idx = 0; idx < allOptions; idx++) {
                    // Matching ignores case, and a name that matches no option value is skipped.
                    if (name.equalsIgnoreCase(options[idx].getValue())) {
                        selected.add(idx);
                    }
                }
            }

            setSelected(selected);
        }
    }

    @Override
    public void updateEnabled(boolean enabled) {
        if (content == null)
            return;
        content.setEnabled(enabled);
    }
}
