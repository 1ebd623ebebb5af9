/*
 * Backs a compact word picker row. It stores the offered words, the chosen words and a
 * single-select flag, and shows the chosen words as one comma-separated line in the textView
 * child. The choosing itself happens outside this class; here the values are only kept and
 * displayed.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.Collection;
import java.util.List;

public class OnboardingCompactPickerView extends LinearLayout {
    /**
     * The setters store the caller's collections themselves, so later changes made by the caller
     * show through the getters.
     */
    private List<String> availableWords;
    private Collection<String> selectedWords;
    private boolean singleSelect;

    public OnboardingCompactPickerView(Context context) {
        super(context);
    }

    public OnboardingCompactPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingCompactPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnboardingCompactPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setWords(List<String> words) {
        availableWords = words;
    }

    public List<String> getWords() {
        return availableWords;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean getSingleSelect() {
        return singleSelect;
    }

    /**
     * Joins the words with ", " in iteration order; for example, ["Rent","Food"] shows "Rent,
     * Food". A null or empty collection shows empty text, while the stored field keeps exactly
     * what was passed, including null.
     */
    public void setSelectedWords(Collection<String> words) {
        selectedWords = words;
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        if (words != null) {
            for (String word : words) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(word);
            }
        }

        LabelView view = (LabelView)findViewById(R.id.textView);
        view.setText(builder.toString());
    }

    public Collection<String> getSelectedWords() {
        return selectedWords;
    }

    /**
     * Also sets the arrow icon on each call, so the arrow only appears once a label has been set.
     */
    public void setLabel(String label) {
        LabelView view = (LabelView)findViewById(R.id.prompt);
        view.setText(label);

        ImageView image = (ImageView) findViewById(R.id.arrowImage);
        image.setImageResource(R.drawable.ic_navigate_next);
    }

    public String getLabel() {
        LabelView view = (LabelView)findViewById(R.id.prompt);
        return view.getText().toString();
    }
}
