/*
 * Builds a titled segmented control from a filter's options and converts between the control's
 * chosen indices and a comma-joined string of option values. onCreate must run first, since it
 * stores the options and views that getValue and setValue use without a null check. Both a user's
 * tap and setValue end in doUpdated, so changes made from code are reported too.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFieldsOptions;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.MultiSelectSegmentView;

import java.util.HashSet;

/**
 * Segmented choice over the filter options, one segment per option; several may be chosen when the
 * filter is multiselect. The value is the chosen option values joined by commas, in option order.
 */
public class FieldSegment extends FieldComponent
{
    /**
     * Set in onCreate; index i here is segment i, which is how chosen indices map back to values.
     */
    private MapDataLayerFieldsOptions[] options;
    private LabelView textView;
    private MultiSelectSegmentView segmentView;

    @Override
    public View onCreate(Context context, MapDataLayerFields mapDataLayerFields)
    {
        this.options = mapDataLayerFields.getFilters().getOptions();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.field_segment, null);
        textView = view.findViewById(R.id.textView);
        segmentView = view.findViewById(R.id.segments);

        textView.setText(mapDataLayerFields.getTitle());

        // Labels are copied in option order so each segment position lines up with its option
        // index.
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].getLabel();
        }
        segmentView.setItems(labels);
        segmentView.setMultiSelect(mapDataLayerFields.getFilters().getMultiselect());
        segmentView.setOnSelectListener(new MultiSelectSegmentView.OnSelectListener() {
            @Override
            public void onUpdateMultiSelect(MultiSelectSegmentView view) {
                doUpdated();
            }
        });

        return view;
    }

    /**
     * Returns null when nothing is chosen.
     */
    @Override
    public String getValue()
    {
        // Example: options with values a, b, c and selection {2, 0} give "a,c", because the loop
        // walks the options in order, not the set.
        HashSet<Integer> selected = segmentView.getSelect();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < options.length; i++) {
            if (!selected.contains(i)) {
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
     * Matching is case-insensitive; unknown names are dropped and null chooses nothing.
     */
    @Override
    public void setValue(String value)
    {
        HashSet<Integer> selected = new HashSet<>();
        if (value != null) {
            // Each name is checked against every option, so options sharing a value are all
            // chosen; names are not trimmed. Example: "B,x" over a, b, c chooses only index 1.
            for (String name : value.split(",")) {
                for (int idx = 0; idx < options.length; idx++) {
                    if (name.equalsIgnoreCase(options[idx].getValue())) {
                        selected.add(idx);
                    }
                }
            }
        }
        segmentView.setSelect(selected);
        // Called here because the change came from code, not from a tap on the control.
        doUpdated();
    }

    @Override
    public void updateEnabled(boolean enabled)
    {
        // Skips calls made before onCreate has built the views.
        if (textView == null || segmentView == null)
            return;
        textView.setEnabled(enabled);
        segmentView.setEnabled(enabled);
    }
}
