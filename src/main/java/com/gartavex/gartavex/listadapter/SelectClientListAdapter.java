/*
 * Shows work order search results as client cards and reports the tapped row's index and work
 * order to an optional handler. Each card has a title, the client name, and a detail line built
 * from the stage, the optional company and the client destination. setWorkOrderArray copies the
 * collection and redraws the list.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.data.workorder.WorkOrderSearchCompany;
import com.gartavex.gartavex.listadapter.viewholders.SelectClientViewHolder;

import java.util.ArrayList;
import java.util.Collection;

public class SelectClientListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<WorkOrderSearch> results;

    private OnItemClickHandler clickHandler;

    /**
     * Set through setDisplayType and defaults to SEARCHCLIENT; binding and layout inflation do not
     * read it.
     */
    private DisplayType displayType = DisplayType.SEARCHCLIENT;

    public SelectClientListAdapter() {
        super();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_client, parent, false);
        return new SelectClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        WorkOrderSearch wo = results.get(position);
        SelectClientViewHolder vh = (SelectClientViewHolder) holder;

        // getClient is dereferenced directly, so each work order needs a client.
        String label = wo.getClient().getName();
        // Builds "stage / company / destination", dropping the company segment when there is none:
        // stage S, company C and destination D give "S / C / D", and without a company the line is
        // "S / D".
        StringBuilder sb = new StringBuilder();
        sb.append(wo.getStage());
        sb.append(" / ");
        WorkOrderSearchCompany wc = wo.getCompany();
        if ( wc != null) {
            sb.append( wc.getName() );
            sb.append(" / ");
        }
        sb.append( wo.getClientDestination() );
        vh.setContents(label, sb.toString() );
        // The listener sits on the holder's activityRowView, not on itemView, so only that part of
        // the card responds to taps.
        vh.activityRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time, so it matches the list only until the
                // data changes and the rows are rebound.
                if ( clickHandler != null )
                    clickHandler.onClickItem( position, wo );
            }
        });
    }

    public void setDisplayType( DisplayType display ) {
        displayType = display;
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    public void setWorkOrderArray(Collection<WorkOrderSearch> res) {
        // Copying keeps later edits to res from affecting the rows. A null res throws from the
        // ArrayList constructor.
        this.results = new ArrayList<WorkOrderSearch>( res );
        notifyDataSetChanged();
    }

    public void setClickHandler( OnItemClickHandler och ) {
        clickHandler = och;
    }

    public ArrayList<WorkOrderSearch> getResults() {
        return results;
    }

    public interface OnItemClickHandler {
       void onClickItem( int index, WorkOrderSearch wo );
    }

    public enum DisplayType { SEARCHCLIENT, SHOWCLIENT }
}
