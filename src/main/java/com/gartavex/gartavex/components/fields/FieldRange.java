/*
 * Min/max picker. onCreate gives two drop buttons the filter's min and max option lists, and a
 * change on either button fires updated. getValue encodes the chosen option values as "min,max",
 * with either side possibly empty, and setValue maps such a string back to indices. A missing or
 * comma-free value selects defaults: the first option whose value is empty, otherwise the first
 * min and the last max.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFieldsOptions;
import com.gartavex.gartavex.utils.Call;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.RingDropButton;

public class FieldRange extends FieldComponent
{
    private MapDataLayerFieldsOptions[] minValues;
    private MapDataLayerFieldsOptions[] maxValues;

    private LabelView label;
    private RingDropButton left;
    private RingDropButton right;

    @Override
    public View onCreate(Context context, MapDataLayerFields mapDataLayerFields)
    {
        this.minValues = mapDataLayerFields.getFilters().getMin();
        this.maxValues = mapDataLayerFields.getFilters().getMax();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.field_range, null);

        label = view.findViewById(R.id.title);
        left = view.findViewById(R.id.left);
        right = view.findViewById(R.id.right);

        left.setKeyValues(minValues);
        right.setKeyValues(maxValues);

        left.setOnValueChanged(new Call<RingDropButton>() {
            @Override
            public void invoke(RingDropButton ringDropButton) {
                doUpdated();
            }
        });

        right.setOnValueChanged(new Call<RingDropButton>() {
            @Override
            public void invoke(RingDropButton ringDropButton) {
                doUpdated();
            }
        });

        label.setText(mapDataLayerFields.getTitle());

        return view;
    }

    /**
     * Returns the index selected on the left button; getValue treats -1 as no selection.
     */
    public int getMinIndex() {
        return left.getSelectedKeyValue();
    }

    public void setMinIndex(int index) {
        left.setSelectedKeyValue(index);
    }

    public int getMaxIndex() {
        return right.getSelectedKeyValue();
    }

    public void setMaxIndex(int index) {
        right.setSelectedKeyValue(index);
    }

    public String getValue()
    {
        int l = left.getSelectedKeyValue();
        int r = right.getSelectedKeyValue();

        // Example: min values "", "10", "20" with l = 1 and r = -1 give "10,".
        if (l == -1 && r == -1) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        if (l >= 0 && l < minValues.length) {
            stringBuilder.append(minValues[l].getValue());
        }

        stringBuilder.append(',');

        if (r >= 0 && r < maxValues.length) {
            stringBuilder.append(maxValues[r].getValue());
        }

        // Only the comma was written, so neither index was in range.
        if (stringBuilder.length() == 1)
            return null;

        return stringBuilder.toString();
    }

    /**
     * On each side, prefers an option whose value is empty. Without one, min falls back to index 0
     * and max to the last index.
     */
    private void setStupidDefaults()
    {
        int minInt = 0;
        for (int i = 0, n = minValues.length; i < n; i++) {
            if (minValues[i].getValue().contentEquals("")) {
                minInt = i;
                break;
            }
        }
        int maxInt = maxValues.length - 1;
        for (int i = 0, n = maxValues.length; i < n; i++) {
            if (maxValues[i].getValue().contentEquals("")) {
                maxInt = i;
                break;
            }
        }

        setMinIndex(minInt);
        setMaxIndex(maxInt);
    }

    public void setValue(String value)
    {
        if (value == null) {
            setStupidDefaults();
            return;
        }

        // Splits at the first comma only, so any later commas stay in the max part.
        int comma = value.indexOf(',');
        if (comma == -1) {
            setStupidDefaults();
            return;
        }

        String minValueString = value.substring(0, comma);
        String maxValueString = value.substring(comma + 1);

        int minLength = minValues.length;
        int i = 0;
        for ( ; i < minLength; i++) {
            String opt = minValues[i].getValue();
            // Exact, case-sensitive match against each option value.
            if (opt.contentEquals(minValueString)) {
                setMinIndex(i);
                break;
            }
        }
        // The loop ran out without a match, so min goes to the first option.
        if (i >= minLength) {
            setMinIndex(0);
        }

        int maxLength = maxValues.length;
        i = 0;
        for ( ; i < maxLength; i++) {
            String opt = maxValues[i].getValue();
            if (opt.contentEquals(maxValueString)) {
                setMaxIndex(i);
                break;
            }
        }
        // No max match, so max goes to the last option.
        if (i >= maxLength) {
            setMaxIndex(maxLength - 1);
        }

        // Raised only on this path; null or comma-free input resets the buttons without firing
        // updated here.
        doUpdated();
    }

    @Override
    public void updateEnabled(boolean enabled) {
        if (left == null || right == null)
            return;
        left.setEnabled(enabled);
        right.setEnabled(enabled);
    }
}
