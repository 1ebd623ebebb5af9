/*
 * Binds a FormField to a multi-line text input. set() copies the title, placeholder and input type
 * into the views, then attaches a StringLimitTextWatcher built from the field's rules. The watcher
 * reports validity changes, which drive the valid flag and the required-dot. It also reports
 * content changes, which reach the component callback only when the text differs from
 * lastSetValue.
 */
package com.gartavex.gartavex.components.forms;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.forms.FormField;
import com.gartavex.gartavex.data.forms.FormRules;
import com.gartavex.gartavex.utils.watchers.StringLimitTextWatcher;
import com.gartavex.gartavex.utils.watchers.ValidateWatcher;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FormTextArea extends FormComponent {
    private View rootView;

    private TextView titleView;
    private EditText contentsView;
    private ImageView requiredDot;

    // Holds the last text pushed in by setValue or already reported through onChanged. It starts
    // empty, so the first non-empty edit is reported.
    private String lastSetValue = "";

    public FormTextArea(View rootView) {
        super();

        this.rootView = rootView;

        this.titleView = rootView.findViewById(R.id.title);
        this.contentsView = rootView.findViewById(R.id.contents);
        this.requiredDot = rootView.findViewById(R.id.requiredDot);
    }

    public void set(FormField field) {
        setFieldID(field.getId());

        this.titleView.setText(field.getTitle());
        this.contentsView.setHint(field.getExtra().getPlaceholder());
        if (field.getExtra().isPassword()) {
            this.contentsView.setInputType(
                            InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            this.contentsView.setInputType(
                            InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        // Keeps the EditText multi-line whichever input type was chosen above.
        this.contentsView.setSingleLine(false);

        FormRules rules = field.getRules();

        StringLimitTextWatcher watcher =
            new StringLimitTextWatcher
            (   rules.isRequired(),
                rules.isEMail(),
                rules.getMin(),
                rules.getMax()
            );

        this.contentsView.addTextChangedListener(watcher);
        watcher.setCallback(new ValidateWatcher() {
            @Override
            public void onValidChanged(boolean isValid) {
                FormTextArea.this.setValid(isValid);
                // INVISIBLE rather than GONE keeps the dot's space in the layout. The dot shows
                // only while the content is invalid.
                FormTextArea.this.requiredDot.setVisibility(FormTextArea.this.isValid() ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onChanged() {
                String temp = FormTextArea.this.contentsView.getText().toString();
                if (! temp.contentEquals(lastSetValue)) {
                    lastSetValue = temp;

                    Callback callback = FormTextArea.this.getCallback();
                    if (callback != null) {
                        callback.onUpdate(FormTextArea.this);
                    }
                }
            }
        });
        // Initial validity is the watcher's verdict on empty content, and the dot is set to match,
        // because no change has been reported yet.
        this.setValid(watcher.isEmptyValid());
        this.requiredDot.setVisibility(isValid() ? View.INVISIBLE : View.VISIBLE);
    }

    public Object getValue() {
        return this.contentsView.getText().toString();
    }

    public void setValue(Object newValue) {
        // Only CharSequence values are shown; null, numbers and any other type clear the field to
        // an empty string.
        if ((newValue != null) && ((newValue instanceof CharSequence))) {
            this.lastSetValue = newValue.toString();
        } else {
            this.lastSetValue = "";
        }
        // lastSetValue is updated before setText, so if the watcher reports this change, onChanged
        // sees equal text and does not notify the callback.
        this.contentsView.setText(this.lastSetValue);
    }

    public void setPusherMessage(String message) {
        // ignore pushed updates while the user is editing
        if (this.contentsView.hasFocus()) {
            return;
        }
        super.setPusherMessage(message);
    }
}
