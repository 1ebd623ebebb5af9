/*
 * Inflates a fixed placeholder layout once in the constructor and hands it out through
 * getRootView; it holds no value and raises no events.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.R;

public class FieldEmpty {

    private View rootView;

    public FieldEmpty(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.field_empty, null);
    }

    public View getRootView() {
        return rootView;
    }
}
