/*
 * Inflates the field_section layout once in the constructor and writes the title into its label.
 * It then hands out the root view for placing in a parent and the inner stack group.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * A titled group of filter fields: the caller adds each field's view to the stack view.
 */
public class FieldSection {

    private View rootView;
    private ViewGroup stackView;

    public FieldSection(Context context, String title) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root gets no layout params until the caller adds it to a
        // container.
        rootView = inflater.inflate(R.layout.field_section, null);
        stackView = rootView.findViewById(R.id.stack);
        LabelView titleView = rootView.findViewById(R.id.title);
        titleView.setText(title);
    }

    public View getRootView() {
        return rootView;
    }

    public ViewGroup getStackView() {
        return stackView;
    }
}
