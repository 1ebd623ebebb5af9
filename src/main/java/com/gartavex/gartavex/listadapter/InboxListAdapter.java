/*
 * Turns an inbox result into a flat list of rows in which items, newest first, are grouped under
 * date header rows. setResults sorts the incoming items, rebuilds the contents array of DateRow
 * and ItemRow entries, and refreshes the whole list. Each row's type() returns the ordinal of its
 * Type, which serves both as the RecyclerView view type and as the branch taken in binding. Item
 * rows forward taps and long presses to optional listeners.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.inbox.InboxData;
import com.gartavex.gartavex.data.inbox.InboxDataItem;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.listadapter.viewholders.InboxDateViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.InboxItemViewHolder;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;
import java.util.Arrays;

public class InboxListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        public void onClickItem(InboxDataItem item);
    }

    public interface OnLongClickListener {
        public void onLongClickItem(InboxDataItem item);
    }

    public interface OnViewProviderClickListener {
        public void onClickItem(InboxSupportProvider item);
    }

    private OnItemClickListener onItemClickListener;
    private OnLongClickListener onLongClickListener;

    /**
     * The ordinals are the view types. onCreateViewHolder and onBindViewHolder compare against the
     * same ordinals, so reordering the constants keeps them consistent.
     */
    private enum Type{
        DATE,
        ITEM
    }

    /**
     * This common base lets one array hold both row kinds in display order.
     */
    private static abstract class Common {
        abstract int type();
    }

    private static class DateRow extends Common {
        private final GregorianDate date;
        public DateRow(GregorianDate date) {
            this.date = date;
        }
        int type() {
            return Type.DATE.ordinal();
        }
    }

    private static class ItemRow extends Common{
        private final InboxDataItem item;
        public ItemRow(InboxDataItem item){
            this.item = item;
        }
        int type() {
            return Type.ITEM.ordinal();
        }
    }

    /**
     * Null until setResults runs, which getItemCount reports as zero rows.
     */
    private InboxListAdapter.Common[] contents;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == Type.DATE.ordinal()) {
            View v = inflater.inflate(R.layout.cell_inbox_date, parent, false);
            return new InboxDateViewHolder(v);
        } else if (viewType == Type.ITEM.ordinal()) {
            View v = inflater.inflate(R.layout.cell_inbox_item, parent, false);
            return new InboxItemViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final InboxListAdapter.Common common = contents[position];
        if (common.type() == Type.DATE.ordinal()) {
            InboxDateViewHolder viewHolder = (InboxDateViewHolder) holder;
            viewHolder.setContents(((DateRow) common).date);
        } else if (common.type() == Type.ITEM.ordinal()) {
            InboxItemViewHolder viewHolder = (InboxItemViewHolder) holder;
            viewHolder.setContents(((ItemRow) common).item);
            // The lambdas capture the row bound at this time and read the listener fields only
            // when the event fires.
            viewHolder.setOnClickListener(v-> {
                if (onItemClickListener != null) {
                    onItemClickListener.onClickItem(((ItemRow) common).item);
                }
            });
            viewHolder.setOnLongClickListener(v-> {
                if (onLongClickListener != null) {
                    onLongClickListener.onLongClickItem(((ItemRow) common).item);
                    // Returning true marks the long press as consumed; with no listener, false
                    // lets the view handle it normally.
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return contents[position].type();
    }

    @Override
    public int getItemCount() {
        if (contents == null) return 0;
        return contents.length;
    }

    /**
     * Sorts the given array in place, so the caller's array order changes too.
     */
    private void rebuildTOC(InboxDataItem[] items) {
        // Sort items from newest to oldest
        Arrays.sort(items, (a, b) -> {
            if (a.updatedAt == null && b.updatedAt == null) {
                return 0;
            }
            // Items with no timestamp sort after all dated ones; two undated items compare as
            // equal.
            if (a.updatedAt == null) {
                return 1;
            }
            if (b.updatedAt == null) {
                return -1;
            }
            // The arguments are reversed so that later timestamps come first.
            return b.updatedAt.compareTo(a.updatedAt);
        });

        // Do we need a date item?
        GregorianDate lastDate =null;
        ArrayList<InboxListAdapter.Common> newTOC = new ArrayList();
        for (InboxDataItem item: items) {
            GregorianDate d = new GregorianDate(item.updatedAt);
            // A date row is added whenever an item's date differs from the previous item's. For
            // sorted items whose dates are d1, d1, d2, the rows become date d1, item, item, date
            // d2, item.
            if (lastDate==null || !lastDate.equals(d)) {
                lastDate = d;
                newTOC.add(new InboxListAdapter.DateRow(d));
            }
            newTOC.add(new InboxListAdapter.ItemRow(item));
        }
        contents = newTOC.toArray(new InboxListAdapter.Common[0]);
    }

    /**
     * Replaces all rows and redraws the full list, since date headers can shift anywhere.
     */
    public void setResults(InboxData results) {
        rebuildTOC(results.items);
        notifyDataSetChanged();
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
