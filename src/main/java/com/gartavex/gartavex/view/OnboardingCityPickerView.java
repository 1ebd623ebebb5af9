/*
 * Gives typed access to the prompt label and the chosen value of an inflated city row. Each call
 * looks up the prompt and textView LabelView children; the view keeps no state of its own.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

public class OnboardingCityPickerView extends LinearLayout {
    public OnboardingCityPickerView(Context context) {
        super(context);
    }

    public OnboardingCityPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingCityPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnboardingCityPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setLabel(String label) {
        // Assumes the layout provides a LabelView with id prompt; nothing is created here if it is
        // absent.
        LabelView view = (LabelView)findViewById(R.id.prompt);
        view.setText(label);
    }

    public String getLabel() {
        LabelView view = (LabelView)findViewById(R.id.prompt);
        return view.getText().toString();
    }

    public void setValue(String value) {
        LabelView view = (LabelView)findViewById(R.id.textView);
        view.setText(value);
    }

    public String getValue() {
        // Returns whatever text the value child currently shows, not a separately stored value.
        LabelView view = (LabelView)findViewById(R.id.textView);
        return view.getText().toString();
    }
}
