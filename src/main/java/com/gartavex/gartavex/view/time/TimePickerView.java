/*
 * A horizontal strip of text choices, one card per string, of which at most one is marked
 * selected. The built-in adapter binds each card's label and selected state from items and
 * selectedItem. On click it moves the selection and then calls OnSelectNotification. setItems
 * replaces the list and clears the selection. The selected index survives state saving because
 * TimePickerSaveState wraps the parent's state.
 */
package com.gartavex.gartavex.view.time;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.C;
import com.gartavex.gartavex.view.buttons.SubmitButton;

public class TimePickerView
extends RecyclerView
{
    public interface OnSelectNotification {
        void onChange(int selectedItem);
    }

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private String[] items;
    /**
     * Index into items. It is -1 after setItems, meaning none, though it is 0 until then.
     */
    private int selectedItem;
    private TimePickerView.OnSelectNotification selectNotification;

    public TimePickerView(Context context) {
        super(context);
        internalInit(context);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit(context);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalInit(context);
    }

    private void internalInit(Context context) {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView = inflater.inflate(R.layout.card_time, parent, false);
                return new PickerViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                String item = items[position];

                PickerViewHolder pickerViewHolder = (PickerViewHolder)holder;
                pickerViewHolder.labelView.setText(item);
                // Selected state is set both ways because a recycled holder keeps the state of
                // whatever it showed before.
                if (position == selectedItem) {
                    pickerViewHolder.itemView.setSelected(true);
                } else {
                    pickerViewHolder.itemView.setSelected(false);
                }

                // The listener is rebuilt on each bind and captures the position it was bound at.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is updated before the listener runs, so getSelectedItem
                        // already returns the clicked index inside onChange.
                        setSelectedItem(position);
                        if (selectNotification != null) {
                            selectNotification.onChange(position);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // With no items yet, the list is empty rather than dereferencing null.
                if (items == null) {
                    return 0;
                } else {
                    return items.length;
                }
            }
        };

        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setAdapter(adapter);

        setBackgroundColor(C.color(getContext(), R.color.default_background));

        // Sample labels for the layout editor preview only.
        if (isInEditMode()) {
            items = new String[]{"A", "B", "C"};
        }
    }

    public void setOnSelectNotification(OnSelectNotification selectNotification) {
        this.selectNotification = selectNotification;
    }

    public void setItems(String[] items) {
        // Clearing the selection first keeps an old index from highlighting an entry of the new
        // array.
        selectedItem = -1;

        this.items = items;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parent = super.onSaveInstanceState();
        // Wraps the parent's state so that only selectedItem is added to what RecyclerView saves.
        return new TimePickerSaveState(parent, selectedItem);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof TimePickerSaveState) {
            TimePickerSaveState savestate = (TimePickerSaveState)state;
            // The parent gets its own state back, unwrapped, before the index is restored.
            super.onRestoreInstanceState(savestate.parent);

            this.selectedItem = savestate.selectedItem;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public int getSelectedItem() {
        // An empty or missing list reports -1, whatever the stored index is.
        if ((items == null) || (items.length == 0)) {
            return -1;
        }
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        // Choosing the same index is a no-op, so nothing is rebound or scrolled.
        if (this.selectedItem != selectedItem) {
            int oldSelectedItem = this.selectedItem;
            this.selectedItem = selectedItem;

            // Both the old and the new positions are rebound so the highlight moves; then the list
            // scrolls the new one into view.
            adapter.notifyItemChanged(oldSelectedItem);
            adapter.notifyItemChanged(this.selectedItem);
            scrollToPosition(selectedItem);
        }
    }

    private static class TimePickerSaveState
    implements Parcelable
    {
        Parcelable parent;
        int selectedItem;

        public TimePickerSaveState(Parcelable parent, int selectedItem) {
            this.parent = parent;
            this.selectedItem = selectedItem;
        }

        /**
         * Reads in the order writeToParcel wrote: the int first, then the parent.
         */
        public TimePickerSaveState(Parcel in) {
            selectedItem = in.readInt();

            try {
                // A parent that cannot be unparcelled becomes null instead of failing the whole
                // restore.
                parent = in.readParcelable(null);
            } catch (BadParcelableException e) {
                parent = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(selectedItem);
            out.writeParcelable(parent, flags);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<TimePickerSaveState> CREATOR = new Parcelable.Creator<TimePickerSaveState>() {
            @Override
            public TimePickerSaveState createFromParcel(Parcel source) {
                return new TimePickerSaveState(source);
            }

            @Override
            public TimePickerSaveState[] newArray(int size) {
                return new TimePickerSaveState[size];
            }
        };
    }

    private static class PickerViewHolder
    extends RecyclerView.ViewHolder
    {
        private SubmitButton labelView;

        public PickerViewHolder(View itemView) {
            super(itemView);

            // The card layout's timeView must be a SubmitButton, or this cast throws.
            labelView = (SubmitButton)itemView.findViewById(R.id.timeView);
        }
    }
}
