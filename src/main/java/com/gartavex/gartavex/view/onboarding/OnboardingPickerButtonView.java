/*
 * A labelled picker row: a prompt text, a value text, and an extra string held for the caller but
 * never shown. Texts are read from and written to child LabelViews with ids prompt and textView,
 * looked up on every call, so the layout must be inflated before any accessor runs.
 */
package com.gartavex.gartavex.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

public class OnboardingPickerButtonView extends LinearLayout {

    private String extra;

    public OnboardingPickerButtonView(Context context) {
        super(context);
    }

    public OnboardingPickerButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingPickerButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnboardingPickerButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setLabel(String label) {
        LabelView labelView = (LabelView) findViewById(R.id.prompt);
        labelView.setText(label);
    }

    public String getLabel() {
        LabelView labelView = (LabelView) findViewById(R.id.prompt);
        CharSequence text = labelView.getText();
        // Converts a null text to a null result instead of throwing.
        return text == null ? null : text.toString();
    }

    public void setValue(String value) {
        LabelView textView = (LabelView) findViewById(R.id.textView);
        textView.setText(value);
    }

    public String getValue() {
        LabelView textView = (LabelView) findViewById(R.id.textView);
        CharSequence text = textView.getText();
        // A null label text gives null here, not an empty string.
        return text == null ? null : text.toString();
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
