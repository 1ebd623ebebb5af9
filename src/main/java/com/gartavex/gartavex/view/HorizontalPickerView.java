package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Paged picker over a fixed list of titles, such as service categories. A tap on a card tells the
 * OnSelectNotification the card's index, then centres the card.
 */
public class HorizontalPickerView extends FormHorizontalPickerView implements FormHorizontalPickerView.Delegate {

    public interface OnSelectNotification {
        void onChange(int selected);
    }

    private String[] items = new String[0];
    private OnSelectNotification selectNotification;

    public HorizontalPickerView(Context context) {
        super(context);
        // The view is its own delegate, so the base class reads its cards from items.
        setDelegate(this);
    }

    public HorizontalPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setDelegate(this);
    }

    public OnSelectNotification getOnSelectNotification() { return this.selectNotification; }
    public void setOnSelectNotification(OnSelectNotification notification) { this.selectNotification = notification; }

    /**
     * Rebuilds the cards; a null list leaves the picker empty.
     */
    public void setItems(String[] items) {
        // The caller's array is held as it is, not copied.
        this.items = items == null ? new String[0] : items;
        reloadData();
    }

    @Override
    public int formHorizontalPickerViewItemCount(FormHorizontalPickerView theView) {
        return items.length;
    }

    @Override
    public String formHorizontalPickerViewText(FormHorizontalPickerView theView, int index) {
        // Throws ArrayIndexOutOfBoundsException for an index at or past items.length.
        return items[index];
    }

    @Override
    public void formHorizontalPickerViewSelectedItem(FormHorizontalPickerView theView, int index) {
        // With no listener set, a selection is dropped.
        if (selectNotification != null) selectNotification.onChange(index);
    }
}
