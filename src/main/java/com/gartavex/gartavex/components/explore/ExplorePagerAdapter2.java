/*
 * Feeds explore cards to a RecyclerView from an array of map markers, choosing a card layout from
 * each marker's tag type. updateMarkers must run before binding, because it swaps the array,
 * resets the id and lookup maps and refreshes the list. Card clicks and favorite taps reach the
 * registered callbacks by looking the marker up by its feature's unique ID at tap time.
 */
package com.gartavex.gartavex.components.explore;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.Pair;

import java.util.HashMap;

public class ExplorePagerAdapter2 extends RecyclerView.Adapter<ExploreCardViewHolder>
{
    private static final int TYPE_MARKDOWN = 0;
    private static final int TYPE_AREATOUR = 1;
    private static final int TYPE_DETAIL = 2;

    /**
     * Static, so ids keep increasing across all adapter instances and across marker updates.
     */
    private static long positionID = 0;

    private Marker[] markers;
    private Finish<Marker> select;
    private OnFavoriteMarker favoritesSelect;

    /**
     * Maps a (marker id, feature unique ID) pair to the stable item id first assigned to it.
     */
    private HashMap<Pair<String, Integer>, Long> positionMap;
    /**
     * Maps a feature unique ID to its marker; if two markers share a unique ID, the later one in
     * the array wins.
     */
    private HashMap<Integer, Marker> markerMap;

    public ExplorePagerAdapter2()
    {
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ExploreCardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            case TYPE_AREATOUR:
                return new ExploreAreaTourViewHolder(inflater.inflate(R.layout.card_explore_areatour, viewGroup, false));

            case TYPE_DETAIL:
                return new ExploreDetailViewHolder(inflater.inflate(R.layout.card_explore_detailcard, viewGroup, false));

            default:
                return new ExploreMarkdownViewHolder(inflater.inflate(R.layout.card_explore_markdown, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ExploreCardViewHolder vh, int position)
    {
        ExploreMarkerTag tag = (ExploreMarkerTag) markers[position].getTag();
        if (tag == null) return;

        final int uniqueID = tag.getTagData().getUniqueID();
        vh.setup(tag);

        // The listeners capture the unique ID, not the marker. A tap after updateMarkers resolves
        // to the current marker with that ID, or does nothing if none remains.
        vh.setOnClickListener(v -> {
            if (select != null) {
                Marker m = markerMap.get(uniqueID);
                if (m != null) {
                    select.success(m);
                }
            }
        });

        vh.setFavoriteClickListener((v, favorite) -> {
            if (favoritesSelect != null) {
                Marker m = markerMap.get(uniqueID);
                if (m != null) {
                    favoritesSelect.onFavoriteMarker(m, favorite);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ExploreCardViewHolder vh)
    {
        vh.recycle();
    }

    @Override
    public int getItemViewType(int position)
    {
        ExploreMarkerTag tag = (ExploreMarkerTag) markers[position].getTag();
        // Untagged markers get the markdown card, and "area_tour" gets the area-tour card.
        // "data_content", or "category-layer" in any letter case, also gets markdown, and every
        // other type gets the detail card.
        if (tag == null) return TYPE_MARKDOWN;

        String tagType = tag.getTagType();
        if (tagType.contentEquals("area_tour")) {
            return TYPE_AREATOUR;
        }
        else if (tagType.contentEquals("data_content") || tagType.equalsIgnoreCase("category-layer")) {
            return TYPE_MARKDOWN;
        }
        else {
            return TYPE_DETAIL;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Out-of-range positions get -1. Otherwise the first request for a pair takes the next
        // counter value: if the counter is at 4, a new pair gets 5, and later calls return 5 until
        // updateMarkers clears the map.
        if ((position < 0) || (position >= markers.length)) return -1;

        ExploreMarkerTag tag = (ExploreMarkerTag) markers[position].getTag();
        // Untagged markers use unique ID 0, so they are told apart only by their marker id.
        int uniqueID = tag == null ? 0 : tag.getTagData().getUniqueID();
        String markerID = markers[position].getId();

        Pair<String, Integer> p = new Pair<>(markerID, uniqueID);
        Long result = positionMap.get(p);
        if (result == null) {
            result = ++positionID;
            positionMap.put(p, result);
        }

        return result;
    }

    @Override
    public int getItemCount()
    {
        return (markers == null) ? 0 : markers.length;
    }

    public void updateMarkers(Marker[] markers)
    {
        this.markers = markers;
        positionMap = new HashMap<>();
        markerMap = new HashMap<>();

        if (this.markers != null) {
            for (Marker m : this.markers) {
                ExploreMarkerTag tag = (ExploreMarkerTag) m.getTag();
                if (tag != null) {
                    markerMap.put(tag.getTagData().getUniqueID(), m);
                }
            }
        }
        notifyDataSetChanged();
    }

    public Marker[] getMarkers()
    {
        return markers;
    }

    public void setCallback(Finish<Marker> select)
    {
        this.select = select;
    }

    public void setFavoritesCallback(OnFavoriteMarker favorite)
    {
        this.favoritesSelect = favorite;
    }

    public interface OnFavoriteMarker {
        void onFavoriteMarker(Marker m, boolean favorite);
    }
}
