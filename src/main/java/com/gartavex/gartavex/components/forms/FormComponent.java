package com.gartavex.gartavex.components.forms;

/**
 * Base for one field of a form. It keeps the form field's id, whether the current value passes the
 * field's rules, and the callback told of user edits. Subclasses build the views and convert the
 * value.
 */
public abstract class FormComponent {

    public interface Callback {
        void onUpdate(FormComponent component);
    }

    /**
     * 0 until setFieldID is called.
     */
    private int fieldID;
    /**
     * Starts false until a subclass sets it.
     */
    private boolean valid;
    private Callback callback;

    public abstract Object getValue();
    public abstract void setValue(Object newValue);

    public int getFieldID() {
        return fieldID;
    }

    public void setFieldID(int fieldID) {
        this.fieldID = fieldID;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A value for this field pushed from the server, for example another user's edit, replaces
     * the shown value. The callback is not told, since the change did not come from this user.
     */
    public void setPusherMessage(String message) {
        // The message string is handed to setValue unchanged; each subclass converts it as it does
        // any other value.
        setValue(message);
    }
}
