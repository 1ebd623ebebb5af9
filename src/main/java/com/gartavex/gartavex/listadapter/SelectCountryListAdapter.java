/*
 * Lists country prefix entries as cards and passes the tapped entry to an optional click handler.
 * setResults copies the given collection into a new list and redraws it. Before the first
 * setResults, the list shows no rows.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.SelectCountryViewHolder;
import com.gartavex.gartavex.view.phonenumber.CountryPrefix;

import java.util.ArrayList;
import java.util.Collection;

public class SelectCountryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setResults is first called, and getItemCount reports zero rows in that case.
     */
    private ArrayList<CountryPrefix.Entry> results;

    private OnItemClickHandler clickHandler;

    public SelectCountryListAdapter() {
        super();
    }

    @NonNull
    @Override

    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_country, parent, false);
        return new SelectCountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CountryPrefix.Entry country = results.get(position);
        SelectCountryViewHolder vh = (SelectCountryViewHolder) holder;
        // The whole entry goes to the view holder, which decides which of its fields to show.
        vh.setContents(country);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no handler is set.
                if ( clickHandler != null )
                    clickHandler.onClickItem( country  );
            }
        });
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    public void setResults(Collection<CountryPrefix.Entry> res) {
        // The copy keeps the caller's collection and the adapter's rows independent. A null res
        // throws from the ArrayList constructor.
        this.results = new ArrayList<CountryPrefix.Entry>(res);
        notifyDataSetChanged();
    }

    public void setClickHandler( OnItemClickHandler och ) {
        clickHandler = och;
    }

    /**
     * Returns the adapter's own list; changes made through it are not shown until the adapter is
     * notified.
     */
    public ArrayList<CountryPrefix.Entry> getResults() {
        return results;
    }

    public interface OnItemClickHandler {
        void onClickItem( CountryPrefix.Entry country );
    }
}
