/*
 * Shows a list of past work order search results in a RecyclerView and reports which one was
 * tapped through an optional handler. setSearchResults swaps in a new list and redraws everything;
 * a null list simply shows no rows.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.listadapter.viewholders.PastOrderViewHolder;

import java.util.List;

public class PreviousDestinationListAdapter extends RecyclerView.Adapter<PastOrderViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes to it show up only
     * after the next notify.
     */
    private List<WorkOrderSearch> results;
    private OnItemClickHandler onItemClick = null;

    @NonNull
    @Override
    public PastOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_inactiveworkorder, parent, false);
        return new PastOrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PastOrderViewHolder holder, int position) {
        // Guards binding when no results were ever set; getItemCount returns 0 in that case
        // anyway.
        if ( results == null )
            return;
        WorkOrderSearch wo = results.get(position);
        holder.setWorkOrder( wo );
        // The listener captures this row's work order, so the handler gets the data that was
        // bound, even if it is set after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( onItemClick != null ) {
                    onItemClick.onClickItem(wo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return results != null ? results.size() : 0;
    }

    public void setSearchResults(List<WorkOrderSearch> woList ) {
        results = woList;
        notifyDataSetChanged();
    }

    public void setOnItemClickHandler( OnItemClickHandler ich ) {
        onItemClick = ich;
    }

    public interface OnItemClickHandler {
        void onClickItem( WorkOrderSearch wos );
    }
}
