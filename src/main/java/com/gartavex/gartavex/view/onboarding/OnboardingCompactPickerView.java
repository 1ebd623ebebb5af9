/*
 * Shows a prompt, the currently selected words joined into one line, and a next arrow, all looked
 * up by id among the inflated children on each call. The available words and the single-select
 * flag are only stored here for callers to read back. setSelectedWords both keeps the collection
 * and rewrites the visible text, so the child views with ids prompt, textView and arrowImage must
 * already exist before the setters run.
 */
package com.gartavex.gartavex.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.StringUtils;
import com.gartavex.gartavex.view.images.Icon;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.Collection;
import java.util.List;

public class OnboardingCompactPickerView extends LinearLayout {
    private List<String> availableWords;
    private boolean singleSelect;

    /**
     * Holds the caller's collection itself; later changes to it show through getSelectedWords but
     * reach the label only when setSelectedWords is called again.
     */
    private Collection<String> selectedWords;

    public OnboardingCompactPickerView(Context context) {
        super(context);
    }

    public OnboardingCompactPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingCompactPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnboardingCompactPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setWords(List<String> words) {
        this.availableWords = words;
    }

    public List<String> getWords() {
        return availableWords;
    }

    public void setSingleSelect(boolean single) {
        this.singleSelect = single;
    }

    public boolean getSingleSelect() {
        return singleSelect;
    }

    public void setSelectedWords(Collection<String> selectedWords) {
        this.selectedWords = selectedWords;

        StringBuilder builder = new StringBuilder();

        // The separator is written only between items, so a single word gets no comma; a null or
        // empty collection leaves the label empty.
        boolean isFirst = true;
        if (selectedWords != null) {
            for (String word : selectedWords) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(", ");
                }
                builder.append(StringUtils.desnakifiy(word));
            }
        }

        // There is no null check, so calling this before the layout is inflated throws.
        LabelView textView = (LabelView) findViewById(R.id.textView);
        textView.setText(builder.toString());

    }

    public Collection<String> getSelectedWords() {
        return selectedWords;
    }

    /**
     * Every call also resets the arrow icon's drawable, so the arrow appears once a label has been
     * set.
     */
    public void setLabel(String label) {
        LabelView labelView = (LabelView) findViewById(R.id.prompt);
        labelView.setText(label);
        Icon arrowImage = (Icon) findViewById(R.id.arrowImage);
        arrowImage.setDrawableID(R.drawable.ic_navigate_next);
    }

    public String getLabel() {
        LabelView labelView = (LabelView) findViewById(R.id.prompt);
        return labelView.getText().toString();
    }
}
