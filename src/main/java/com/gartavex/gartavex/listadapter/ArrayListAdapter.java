/*
 * Backs a RecyclerView list of plain strings in which each row can show a check mark. Rows take
 * their titles from the items array and their checked state from a set of row indexes. Taps go to
 * an optional handler as the tapped index. The handler does not change the selection, so callers
 * toggle it through setChecked.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.ListViewHolder;

import java.util.HashSet;

public class ArrayListAdapter extends RecyclerView.Adapter<ListViewHolder> {
    public interface OnItemClickHandler {
        void onClick(int index);
    }

    private String[] items;
    /**
     * Holds row positions rather than strings, so a checked index stays checked even after
     * setItems swaps in an array with different contents.
     */
    private HashSet<Integer> selected = new HashSet<>();
    private OnItemClickHandler clickHandler;

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate your layout and pass it to view holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_list, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, final int position) {
        holder.setTitle(items[position]);
        holder.setCheckState(selected.contains(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read into a local so the null check and the call use the same handler; the index
                // reported is the position this cell was bound at.
                final OnItemClickHandler handler = clickHandler;
                if( handler != null ) {
                    handler.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public OnItemClickHandler getClickHandler() {
        return clickHandler;
    }

    public HashSet<Integer> getSelected() {
        return selected;
    }

    public void setSelected(HashSet<Integer> selected) {
        // Keeps the given set itself, so later changes made through setChecked or clearChecked
        // also act on the caller's set.
        this.selected = selected;
        notifyDataSetChanged();
    }

    public void setClickHandler(OnItemClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Redraws only the one row; removing an index that was never checked leaves the set as it was
     * but still rebinds that row.
     */
    public void setChecked(int index, boolean checked) {
        if( checked ) {
            selected.add(index);
        } else {
            selected.remove(index);
        }
        notifyItemChanged(index);
    }

    public boolean isChecked(int index) {
        return selected.contains(index);
    }

    public void clearChecked() {
        selected.clear();
        notifyDataSetChanged();
    }
}
