/*
 * Base holder for explore cards: it finds the favorite button and shows or hides it on each setup
 * call. Subclasses add their own binding by overriding the three-argument setup and calling super
 * first. Clicks go through overlayView, which subclasses may override to move the tap target, and
 * recycle is an empty hook for holders that keep resources.
 */
package com.gartavex.gartavex.components.explore;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.view.buttons.FavoritesButton;

import org.json.JSONObject;

public class ExploreCardViewHolder extends RecyclerView.ViewHolder {
	
	public interface OnFavoriteListener {
		void onFavorited(View v, boolean favorited);
	}
	
	private FavoritesButton favoriteButton;
	
	public ExploreCardViewHolder(@NonNull View itemView) {
		super(itemView);
		
		favoriteButton = itemView.findViewById(R.id.favoriteButton);
	}
	
	/**
	 * Being final, this unpacks every tag-based bind into the overridable three-argument setup.
	 */
	public final void setup(ExploreMarkerTag tag) {
		setup(tag.getTagData(), tag.canFavorite(), tag.getIconID());
	}
	
	public void setup(GSFeature tagData, boolean canFavorite, int iconResId) {
		JSONObject properties = tagData.getProperties();
		if (properties == null) return;
		
		if (canFavorite) {
			favoriteButton.setVisibility(View.VISIBLE);
			
			boolean isLiked = JSONUtils.getBoolean(properties, "is_liked", false);
			boolean isRecommended = JSONUtils.getBoolean(properties, "is_recommended", false);
			favoriteButton.setLiked(isLiked);
			favoriteButton.setRecommended(isRecommended);
		}
		else {
			favoriteButton.setVisibility(View.GONE);
		}
	}
	
	protected View overlayView() {
		return itemView;
	}
	
	public void recycle() {
	}
	
	public void setOnClickListener(View.OnClickListener l) {
		overlayView().setOnClickListener(l);
	}
	
	/**
	 * The button's liked state is toggled before notifying, so the listener receives the new
	 * value; with a null listener a click changes nothing.
	 */
	public void setFavoriteClickListener(final OnFavoriteListener l) {
		favoriteButton.setOnClickListener(v -> {
			if (l != null) {
				boolean liked = !favoriteButton.isLiked();
				favoriteButton.setLiked(liked);
				l.onFavorited(v, liked);
			}
		});
	}
}
