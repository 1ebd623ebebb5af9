/*
 * Shows an array of favorite map markers as cards in a RecyclerView, each backed by the
 * FavoriteMarkerTag stored on its marker. Markers with a content record id get the markdown card
 * and all others get the detail card. updateMarkers replaces the array and rebinds everything.
 * Card clicks and favorite toggles pass the bound marker to the two callbacks, and ids come from
 * each feature's unique id.
 */
package com.gartavex.gartavex.components.explore;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.JSONUtils;

public class FavoritesPagerAdapter2 extends RecyclerView.Adapter<ExploreCardViewHolder> {
	private final static int TYPE_MARKDOWN = 0;
	private final static int TYPE_DETAIL = 2;
	private Marker[] markers;

	private Finish<Marker> select;

	private OnFavoriteMarker favoritesSelect;

	public interface OnFavoriteMarker {
		void onFavoriteMarker(Marker marker, boolean selected);
	}

	/**
	 * Stable ids let RecyclerView match cards across updates by getItemId rather than by position.
	 */
	public FavoritesPagerAdapter2() {
		setHasStableIds(true);
	}

	@NonNull
	@Override
	public ExploreCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Every view type other than TYPE_DETAIL, including TYPE_MARKDOWN, inflates the markdown
		// card.
		if (viewType != TYPE_DETAIL) {
			return new FavoriteMarkdownViewHolder(inflater.inflate(R.layout.card_explore_markdown, parent, false));
		} else {
			return new ExploreDetailViewHolder(inflater.inflate(R.layout.card_explore_detailcard, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(@NonNull ExploreCardViewHolder holder, final int position) {
		final Marker marker = markers[position];
		FavoriteMarkerTag tag = (FavoriteMarkerTag)marker.getTag();
		// A marker without a tag leaves the holder without setup or listeners.
		if (tag == null) {
			return;
		}

		long uniqueID = tag.getTagData().getUniqueID();

		holder.setup(tag.getTagData(), true, tag.getIconID().resourceID);
		// The listeners read the callback fields when clicked, so callbacks set after binding
		// still take effect.
		holder.setOnClickListener((view) -> {
			if (select != null) {
				select.success(marker);
			}
		});
		holder.setFavoriteClickListener((view, selected) -> {
			if (favoritesSelect != null) {
				favoritesSelect.onFavoriteMarker(marker, selected);
			}
		});
	}

	@Override
	public void onViewRecycled(@NonNull ExploreCardViewHolder holder) {
		// Lets the holder release its content, which for markdown cards blanks the web view.
		holder.recycle();
	}

	@Override
	public int getItemViewType(int position) {
		Marker marker = markers[position];
		FavoriteMarkerTag tag = (FavoriteMarkerTag)marker.getTag();

		if (tag == null) {
			return TYPE_MARKDOWN;
		}

		// Content records are shown as markdown cards
		if (JSONUtils.getStringWithNull(tag.getTagData().getProperties(), "data_content_record_id") != null) {
			return TYPE_MARKDOWN;
		}

		return TYPE_DETAIL;
	}

	@Override
	public long getItemId(int position) {
		if (position < 0 || position >= markers.length) {
			return RecyclerView.NO_ID;
		}

		// A missing tag or a tag of another class is caught here and reported as NO_ID instead of
		// failing.
		try {
			FavoriteMarkerTag tag = (FavoriteMarkerTag)markers[position].getTag();
			return tag.getTagData().getUniqueID();
		} catch (Throwable t) {
			return RecyclerView.NO_ID;
		}
	}

	@Override
	public int getItemCount() {
		// Before the first updateMarkers call the array is null and the list is empty.
		if (markers == null) {
			return 0;
		}

		return markers.length;
	}

	public void updateMarkers(Marker[] markers) {
		this.markers = markers;
		// The whole list is rebound, since no per-item change information is kept.
		notifyDataSetChanged();
	}

	public Marker[] getMarkers() {
		return markers;
	}

	public void setCallback(Finish<Marker> select) {
		this.select = select;
	}

	public void setFavoritesCallback(OnFavoriteMarker select) {
		this.favoritesSelect = select;
	}
}
