/*
 * Lists address search results as city cards and passes the tapped result to an optional click
 * handler. setResults swaps in a new array and redraws the whole list; a null array shows no rows.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.AddressSearchViewModel;
import com.gartavex.gartavex.listadapter.viewholders.SelectCityViewHolder;

public class SelectAddressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored by reference; getResults hands back this same array, so edits made through either
     * side affect the displayed rows.
     */
    private AddressSearchViewModel.Result[] results;

    private OnItemClickHandler clickHandler;

    public SelectAddressListAdapter() {
        super();
    }

    @NonNull
    @Override

    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_city, parent, false);
        return new SelectCityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only the result's name is shown, through the same city card layout and view holder used
        // for city search results.
        AddressSearchViewModel.Result address = results[position];
        SelectCityViewHolder vh = (SelectCityViewHolder) holder;
        vh.setContents(address.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any handler is set is ignored rather than failing.
                if ( clickHandler != null )
                    clickHandler.onClickItem( address  );
            }
        });
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.length;
    }

    /**
     * Passing null empties the list, because getItemCount treats a null array as 0 rows.
     */
    public void setResults(AddressSearchViewModel.Result[] res) {
        this.results = res;
        notifyDataSetChanged();
    }

    public void setClickHandler( OnItemClickHandler och ) {
        clickHandler = och;
    }

    public AddressSearchViewModel.Result[] getResults() {
        return results;
    }

    public interface OnItemClickHandler {
        void onClickItem( AddressSearchViewModel.Result address );
    }
}
