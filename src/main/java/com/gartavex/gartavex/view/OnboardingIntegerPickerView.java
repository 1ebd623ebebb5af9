/*
 * Exposes the prompt text and an integer chosen with the counterButton child. All state lives in
 * those children, looked up by id on each call.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.CounterButton;

public class OnboardingIntegerPickerView extends LinearLayout {
    public OnboardingIntegerPickerView(Context context) {
        super(context);
    }

    public OnboardingIntegerPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingIntegerPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnboardingIntegerPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setLabel(String label) {
        LabelView labelView = (LabelView)findViewById(R.id.prompt);
        labelView.setText(label);
    }

    public String getLabel() {
        LabelView labelView = (LabelView)findViewById(R.id.prompt);
        return labelView.getText().toString();
    }

    /**
     * Forwarded as given; any clamping to the range belongs to CounterButton.
     */
    public void setValue(int value) {
        CounterButton counterButton = (CounterButton)findViewById(R.id.counterButton);
        counterButton.setValue(value);
    }

    /**
     * Forwards the minimum first and then the maximum to the same counter.
     */
    public void setRange(int min, int max) {
        CounterButton counterButton = (CounterButton)findViewById(R.id.counterButton);
        counterButton.setMinValue(min);
        counterButton.setMaxValue(max);
    }

    public int getValue() {
        CounterButton counterButton = (CounterButton)findViewById(R.id.counterButton);
        return counterButton.getValue();
    }
}
