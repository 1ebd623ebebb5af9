/*
 * Lists city search results as cards and passes the tapped city to an optional click handler.
 * setResults copies the given collection into a new list and redraws the whole list; before any
 * results are set, the list shows no rows.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.SelectCityViewHolder;
import com.gartavex.gartavex.network.CitySearch;

import java.util.ArrayList;
import java.util.Collection;

public class SelectCityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setResults is first called, which getItemCount treats as zero rows.
     */
    private ArrayList<CitySearch.Result> results;

    private OnItemClickHandler clickHandler;

    public SelectCityListAdapter() {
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
        // Only the city's name is shown on the card.
        CitySearch.Result city = results.get(position);
        SelectCityViewHolder vh = (SelectCityViewHolder) holder;
        vh.setContents(city.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any handler is set is ignored.
                if ( clickHandler != null )
                    clickHandler.onClickItem( city  );
            }
        });
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    public void setResults(Collection<CitySearch.Result> res) {
        // The copy keeps the adapter unaffected by later changes to the caller's collection. A
        // null res throws from the ArrayList constructor, so callers must pass an empty collection
        // to clear the list.
        this.results = new ArrayList<CitySearch.Result>(res);
        notifyDataSetChanged();
    }

    public void setClickHandler( OnItemClickHandler och ) {
        clickHandler = och;
    }

    /**
     * Returns the adapter's own list, so a caller that edits it must notify the adapter itself.
     */
    public ArrayList<CitySearch.Result> getResults() {
        return results;
    }

    public interface OnItemClickHandler {
       void onClickItem( CitySearch.Result city );
    }
}
