/*
 * Binds a FormField to a single-line input whose kind is chosen from the field's value type.
 * "integer" and "float", in any letter case, get a numeric keyboard and a matching numeric
 * watcher; anything else gets text input and a StringLimitTextWatcher. The chosen kind is stored
 * in fieldType, which getValue later uses to return an Integer, a Float or the raw string. Watcher
 * callbacks update the valid flag and required-dot, and forward edits to the component callback
 * only when the text differs from lastSetValue. setValue fills lastSetValue before writing the
 * text.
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
import com.gartavex.gartavex.utils.watchers.FloatLimitTextWatcher;
import com.gartavex.gartavex.utils.watchers.FormWatcher;
import com.gartavex.gartavex.utils.watchers.IntegerLimitTextWatcher;
import com.gartavex.gartavex.utils.watchers.StringLimitTextWatcher;
import com.gartavex.gartavex.utils.watchers.ValidateWatcher;

@SuppressWarnings("WeakerAccess")
public class FormTextField extends FormComponent {
    private View rootView;

    private TextView titleView;
    private EditText contentsView;
    private ImageView requiredDot;

    private String lastSetValue = "";
    /**
     * Null until set() runs; until then getValue falls through to returning the plain text.
     */
    private FieldType fieldType;

    private enum FieldType {
        TEXT,
        INTEGER,
        FLOAT
    }

    public FormTextField(View rootView) {
        super();

        this.rootView = rootView;

        this.titleView = rootView.findViewById(R.id.textView);
        this.contentsView = rootView.findViewById(R.id.textField);

        this.requiredDot = rootView.findViewById(R.id.requiredDot);
    }

    public void set(FormField field) {
        setFieldID(field.getId());

        this.titleView.setText(field.getTitle());
        this.contentsView.setHint(field.getExtra().getPlaceholder());

        FormWatcher watcher;
        // The comparison ignores case, so "Integer" and "INTEGER" also pick this branch. Any
        // unrecognised type, such as "date", ends in the text branch.
        if (field.getValueType().equalsIgnoreCase("integer")) {
            this.fieldType = FieldType.INTEGER;

            int inputType = InputType.TYPE_CLASS_NUMBER;
            if (field.getExtra().isPassword()) {
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
            this.contentsView.setInputType(inputType);
            watcher =
                new IntegerLimitTextWatcher
                (   field.getRules().isRequired(),
                    field.getRules().getMin(),
                    field.getRules().getMax()
                );
            this.contentsView.addTextChangedListener(watcher);
        } else if (field.getValueType().equalsIgnoreCase("float")) {
            this.fieldType = FieldType.FLOAT;

            // The decimal flag lets the keyboard offer a decimal separator; the integer branch
            // omits it.
            int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            if (field.getExtra().isPassword()) {
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
            this.contentsView.setInputType(inputType);
            watcher =
                new FloatLimitTextWatcher
                (   field.getRules().isRequired(),
                    field.getRules().getMin(),
                    field.getRules().getMax()
                );
            this.contentsView.addTextChangedListener(watcher);
        } else {
            // TEXT
            this.fieldType = FieldType.TEXT;

            int inputType = InputType.TYPE_CLASS_TEXT;
            if (field.getExtra().isPassword()) {
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            this.contentsView.setInputType(inputType);
            FormRules rules = field.getRules();

            watcher =
                new StringLimitTextWatcher
                (   rules.isRequired(),
                    rules.isEMail(),
                    rules.getMin(),
                    rules.getMax()
                );

            this.contentsView.addTextChangedListener(watcher);
        }

        // One callback serves all three watcher kinds through the shared FormWatcher variable
        // declared above.
        watcher.setCallback(new ValidateWatcher() {
            @Override
            public void onValidChanged(boolean isValid) {
                FormTextField.this.setValid(isValid);
                FormTextField.this.requiredDot.setVisibility(FormTextField.this.isValid() ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onChanged() {
                String temp = FormTextField.this.contentsView.getText().toString();
                if (! temp.contentEquals(lastSetValue)) {
                    lastSetValue = temp;

                    Callback callback = FormTextField.this.getCallback();
                    if (callback != null) {
                        callback.onUpdate(FormTextField.this);
                    }
                }
            }
        });
        // Seeds validity and the dot from the watcher's verdict on empty content, as nothing has
        // been typed yet.
        setValid(watcher.isEmptyValid());

        this.requiredDot.setVisibility(isValid() ? View.INVISIBLE : View.VISIBLE);
    }

    public Object getValue() {
        String temp = this.contentsView.getText().toString();

        // For example, "42" in an INTEGER field returns Integer 42. Empty or non-numeric text
        // returns the String "0", not a number, so callers can receive either type.
        if (this.fieldType == FieldType.INTEGER) {
            try {
                Integer intValue = new Integer(temp);
                return intValue;
            } catch(NumberFormatException ex) {
                return "0";
            }
        } else if (this.fieldType == FieldType.FLOAT) {
            try {
                // Text such as "1.5" or "-2" parses to a Float. Text that fails returns the String
                // "0", as in the integer branch.
                Float floatValue = new Float(temp);
                return floatValue;
            } catch(NumberFormatException ex) {
                return "0";
            }
        }

        return temp;
    }

    public void setValue(Object newValue) {
        // Reset first so null or unsupported types clear the field. CharSequence and Number values
        // are shown via toString, so Integer 7 becomes "7" and Float 2.5f becomes "2.5".
        this.lastSetValue = "";
        if (newValue != null) {
            if (newValue instanceof CharSequence) {
                this.lastSetValue = newValue.toString();
            } else if (newValue instanceof Number) {
                this.lastSetValue = newValue.toString();
            }
        }
        // lastSetValue already matches the new text, so if the watcher reports this change the
        // callback is not notified.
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
