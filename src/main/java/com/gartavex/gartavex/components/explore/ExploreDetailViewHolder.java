/*
 * Binds a summary card with an optional icon, a title from "name", a subtitle and a trailing
 * arrow, after the base class sets up the favorite button.
 */
package com.gartavex.gartavex.components.explore;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ExploreDetailViewHolder extends ExploreCardViewHolder {
	
	private ImageView summaryImage;
	private TextView summaryTitle;
	private TextView summarySubtitle;
	
	private ImageView arrowImage;
	private TextView unavailable;
	
	public ExploreDetailViewHolder(@NonNull View itemView) {
		super(itemView);
		
		summaryImage = itemView.findViewById(R.id.summaryImage);
		summaryTitle = itemView.findViewById(R.id.summaryTitle);
		summarySubtitle = itemView.findViewById(R.id.summarySubtitle);
		
		arrowImage = itemView.findViewById(R.id.arrowImage);
		unavailable = itemView.findViewById(R.id.unavailable);
	}
	
	@Override
	public void setup(GSFeature tagData, boolean canFavorite, int iconResId) {
		super.setup(tagData, canFavorite, iconResId);
		
		JSONObject properties = tagData.getProperties();
		if (properties == null) return;
		
		String titleText = JSONUtils.getStringWithNull(properties, "name", "");
		String subtitleText;
		boolean hasContent = false;
		
		// The subtitle prefers "description", falls back to "place", then to an empty string, and
		// only a description counts as content for the arrow. For example, a feature with a place
		// but no description shows the place and gets no arrow unless it also has a url.
		String description = JSONUtils.getStringWithNull(properties, "description");
		if (description == null) {
			subtitleText = JSONUtils.getStringWithNull(properties, "place");
			if (subtitleText == null) {
				subtitleText = "";
			}
		}
		else {
			subtitleText = description;
			hasContent = true;
		}
		
		// An icon id of 0 means no icon, and the image view is removed from layout rather than
		// left blank.
		if (iconResId != 0) {
			summaryImage.setImageResource(iconResId);
			summaryImage.setVisibility(View.VISIBLE);
		}
		else {
			summaryImage.setVisibility(View.GONE);
		}
		
		summaryTitle.setText(titleText);
		summarySubtitle.setText(subtitleText);
		
		
		boolean hasURL = JSONUtils.getStringWithNull(properties, "url") != null;
		if (hasContent || hasURL) {
			arrowImage.setVisibility(View.VISIBLE);
		}
		else {
			arrowImage.setVisibility(View.GONE);
		}
	}
}
