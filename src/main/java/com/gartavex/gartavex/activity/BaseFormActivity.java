package com.gartavex.gartavex.activity;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.forms.FormComponent;
import com.gartavex.gartavex.components.forms.FormTextArea;
import com.gartavex.gartavex.components.forms.FormTextField;
import com.gartavex.gartavex.data.forms.FormAnswer;
import com.gartavex.gartavex.data.forms.FormData;
import com.gartavex.gartavex.data.forms.FormField;
import com.gartavex.gartavex.data.forms.FormSection;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.PusherCore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base for screens that show a server-defined form: builds one header per section and one input
 * per field, fills in the answers already given, and reports each user edit to the subclass.
 * Answers pushed from the server for the same work order replace the shown values.
 */
public abstract class BaseFormActivity extends BaseNetworkActivity {

    /**
     * Pusher event sent when an answer of a form field changes; its data is the answer object.
     */
    private static final String answerEventID = "App\\\\Events\\\\FormAnswerUpdated";

    /**
     * A section of the form: its title and the header view that starts it in the form's box.
     */
    public static class Section {
        private String title;
        private View view;

        public Section(String title, View view) {
            this.title = title;
            this.view = view;
        }

        public String getTitle() {
            return title;
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Null until loadFormDataContents has built the form.
     */
    protected ArrayList<Section> headers;

    /**
     * Keyed by field id. A later field with the same id replaces the earlier entry, so answers,
     * pushes and validation reach only the last one. The map is cleared on every load.
     */
    private HashMap<Integer, FormComponent> components = new HashMap<>();
    /**
     * Posts pushed answers to the main thread, where the views and the components map are used.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A user edit of one field. The value is what the field's input returns: a String, or an
     * Integer or Float for number fields.
     */
    protected abstract void updateField(FormField field, Object value);

    /**
     * Several answers at once: the answers the form already had when it was loaded.
     */
    protected abstract void updateFields(ArrayList<FormAnswer> answers);

    /**
     * Replaces the contents of box with the form. With a subscription, answers pushed for this
     * work order are shown as they arrive.
     */
    protected void loadFormDataContents(ViewGroup box, PusherCore.Subscription subscription, FormData formData) {
        // Clearing both the views and the map lets a second load replace the form rather than
        // append to it. Components from the previous load no longer receive answers.
        box.removeAllViews();
        components.clear();
        headers = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (FormSection section : formData.getSections()) {
            // A null title becomes "", so the header text and Section.getTitle() are never null.
            String title = section.getTitle() == null ? "" : section.getTitle();
            View header = inflater.inflate(R.layout.cell_formheader, box, false);
            ((TextView) header.findViewById(R.id.title)).setText(title);
            box.addView(header);
            headers.add(new Section(title, header));

            for (FormField field : section.getFields()) {
                FormComponent component;
                // The match ignores case. Any other type, including null, gets a single-line text
                // field.
                if ("textarea".equalsIgnoreCase(field.getType())) {
                    View view = inflater.inflate(R.layout.cell_formtextarea, box, false);
                    FormTextArea textArea = new FormTextArea(view);
                    textArea.set(field);
                    box.addView(view);
                    component = textArea;
                } else {
                    View view = inflater.inflate(R.layout.cell_formtextfield, box, false);
                    FormTextField textField = new FormTextField(view);
                    textField.set(field);
                    box.addView(view);
                    component = textField;
                }
                // The lambda captures this field, so each edit is reported against the field that
                // made it.
                component.setCallback(c -> updateField(field, c.getValue()));
                components.put(field.getId(), component);
            }
        }

        // Answers already given are shown without being reported as edits, then passed on
        // together.
        ArrayList<FormAnswer> answers = formData.getAnswers();
        for (FormAnswer answer : answers) {
            FormComponent component = components.get(answer.getFormFieldID());
            // An answer for a field that is not on the form is not shown, but it is still passed
            // to updateFields.
            if (component != null) {
                component.setValue(answer.getValue());
            }
        }
        // With no stored answers, updateFields is not called at all.
        if (!answers.isEmpty()) {
            updateFields(answers);
        }

        if (subscription != null) {
            subscription.subscribe(answerEventID, event -> {
                JSONObject data = JSONUtils.parseJSON(event.getData());
                // Event data that does not parse as a JSON object is dropped.
                if (data == null) {
                    return;
                }
                FormAnswer answer = new FormAnswer(data);
                // Pusher events arrive on its own thread; the views change on the main thread.
                handler.post(() -> {
                    // The lookup runs on the main thread, so it sees the components of the most
                    // recent load.
                    FormComponent component = components.get(answer.getFormFieldID());
                    if (component != null) {
                        Object value = answer.getValue();
                        // A JSON null clears the field; any other value is shown as its text, for
                        // example 3 becomes "3".
                        component.setPusherMessage(value == JSONObject.NULL ? "" : value.toString());
                    }
                });
            });
        }
    }

    /**
     * True when every field's current value passes its rules.
     */
    protected boolean isFormValid() {
        // A form with no fields counts as valid.
        for (FormComponent component : components.values()) {
            if (!component.isValid()) {
                return false;
            }
        }
        return true;
    }
}
