/*
 * Backs a single-choice list of countries, where a row shows a country's name and a check mark
 * when its mcode matches the selected country. A tap first makes that country the selection and
 * redraws every row. It then passes the country to the optional click handler, which already sees
 * the new choice through getSelected.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.ListViewHolder;
import com.gartavex.gartavex.utils.UN;

public class CitizenshipAdapter extends RecyclerView.Adapter<ListViewHolder> {
    public interface OnItemClickHandler {
        void onClick(UN.Country country);
    }

    private UN.Country[] items;
    /**
     * Null means no row is checked; rows compare mcode values, so a different Country object with
     * the same mcode still shows as selected.
     */
    private UN.Country selected = null;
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
        final UN.Country country = items[position];
        holder.setTitle(country.name);
        holder.setCheckState(selected != null && selected.mcode == country.mcode);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection changes before the handler runs, so the handler reads the updated
                // state.
                setSelected(country);
                final OnItemClickHandler handler = clickHandler;
                if( handler != null ) {
                    handler.onClick(country);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public UN.Country[] getItems() {
        return items;
    }

    public void setItems(UN.Country[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public OnItemClickHandler getClickHandler() {
        return clickHandler;
    }

    public UN.Country getSelected() {
        return selected;
    }

    public void setSelected(UN.Country selected) {
        this.selected = selected;
        // Redraws the whole list because the position of the previously checked row is not
        // tracked.
        notifyDataSetChanged();
    }

    public void setClickHandler(OnItemClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }
}
