/*
 * Forwards a prompt text and an integer value with its bounds to two child views, a LabelView with
 * id prompt and a CounterButton with id counterButton. Both are looked up on every call with no
 * null check, so the layout must be inflated first or each call throws.
 */
package com.gartavex.gartavex.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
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

    public OnboardingIntegerPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnboardingIntegerPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setLabel(String label) {
        LabelView labelView = (LabelView) findViewById(R.id.prompt);
        labelView.setText(label);
    }

    public String getLabel() {
        LabelView labelView = (LabelView) findViewById(R.id.prompt);
        return labelView.getText().toString();
    }

    public void setValue(int value) {
        CounterButton button = (CounterButton) findViewById(R.id.counterButton);
        button.setValue(value);
    }

    /**
     * Minimum is set before maximum; nothing here checks that minValue <= maxValue.
     */
    public void setRange(int minValue, int maxValue) {
        CounterButton button = (CounterButton) findViewById(R.id.counterButton);
        button.setMinValue(minValue);
        button.setMaxValue(maxValue);
    }

    public int getValue() {
        CounterButton button = (CounterButton) findViewById(R.id.counterButton);
        return button.getValue();
    }
}
