/*
 * Base for filter-field widgets. create stores the field description, lets the subclass build its
 * view in onCreate, then pushes the current enabled flag to that view. Subclasses raise the
 * clicked and updated listeners through doClick and doUpdated. They read and write their state as
 * one string through getValue and setValue.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.View;

import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.utils.Call;

public abstract class FieldComponent
{
    /**
     * Defaults to false, so a field built before any setEnabled(true) call starts disabled.
     */
    private boolean enabled;
    private Call<FieldComponent> clicked;
    private Call<FieldComponent> updated;
    protected MapDataLayerFields field;

    protected abstract View onCreate(Context context, MapDataLayerFields mapDataLayerFields);
    protected abstract void updateEnabled(boolean enabled);

    public abstract void setValue(String value);
    public abstract String getValue();

    public View create(Context context, MapDataLayerFields mapDataLayerFields)
    {
        field = mapDataLayerFields;
        View response =  onCreate(context, mapDataLayerFields);
        // Re-applied here because setEnabled may run before the views exist, and subclasses'
        // updateEnabled returns early in that case.
        updateEnabled(enabled);
        return response;
    }

    protected void doClick() {
        if (clicked != null) {
            clicked.invoke(this);
        }
    }

    public Call<FieldComponent> getClicked() {
        return clicked;
    }

    public void setClicked(Call<FieldComponent> clicked) {
        this.clicked = clicked;
    }

    /**
     * Listeners are optional; with none set the event is dropped.
     */
    protected void doUpdated() {
        if (updated != null) {
            updated.invoke(this);
        }
    }

    public Call<FieldComponent> getUpdated() {
        return updated;
    }

    public void setUpdated(Call<FieldComponent> updated) {
        this.updated = updated;
    }

    public MapDataLayerFields getField() {
        return field;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.updateEnabled(this.enabled);
    }
}
