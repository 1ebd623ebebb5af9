/*
 * Free-text field. onCreate inflates a title label and an edit box, sets the hint, and fires
 * updated after every text change. getValue turns empty text into null, and setValue writes null
 * as empty text.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.view.text.LabelView;

public class FieldInput extends FieldComponent
{
    private LabelView textView;
    private EditText editView;

    @Override
    public View onCreate(Context context, MapDataLayerFields mapDataLayerFields)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.field_input, null);
        textView = view.findViewById(R.id.textView);
        editView = view.findViewById(R.id.textField);

        textView.setText(mapDataLayerFields.getTitle());
        // Registered before the setText below, so that call and every later setValue also raise
        // updated through afterTextChanged.
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                doUpdated();
            }
        });
        editView.setText("");

        // Uses the field's extra helper text when present, otherwise "Enter " followed by the
        // title.
        String placeHint = null;
        if (mapDataLayerFields.getExtra() != null) {
            placeHint = mapDataLayerFields.getExtra().getFilterHelperText();
        }

        if (placeHint == null) {
            placeHint = "Enter " + mapDataLayerFields.getTitle();
        }

        editView.setHint(placeHint);

        return view;
    }

    @Override
    public String getValue() {
        // Needs onCreate to have run, because editView is null before that.
        String text = editView.getText().toString();
        if (text.length() == 0) {
            return null;
        }
        return text;
    }

    @Override
    public void setValue(String value)
    {
        if (value == null) {
            editView.setText("");
        } else {
            editView.setText(value);
        }
    }

    @Override
    public void updateEnabled(boolean enabled)
    {
        // Returns early when called before onCreate; create re-applies the flag afterwards.
        if (textView == null || editView == null)
            return;

        textView.setEnabled(enabled);
        editView.setEnabled(enabled);
    }
}
