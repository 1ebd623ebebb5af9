/*
 * Binds an area-tour card. After the base class sets up the favorite button, it reads the
 * feature's name, description, order and color properties. It shows them as a numbered, colored
 * pin with a title and a subtitle, passing "" as the fallback for missing text.
 */
package com.gartavex.gartavex.components.explore;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.view.NumberPinView;

import org.json.JSONObject;

public class ExploreAreaTourViewHolder extends ExploreCardViewHolder {
	
	private NumberPinView areaTourPin;
	private TextView areaTourTitle;
	private TextView areaTourSubtitle;
	private TextView unavailable;
	
	public ExploreAreaTourViewHolder(@NonNull View itemView) {
		super(itemView);
		
		areaTourPin = itemView.findViewById(R.id.areaTourPin);
		areaTourTitle = itemView.findViewById(R.id.areaTourTitle);
		areaTourSubtitle = itemView.findViewById(R.id.areaTourSubtitle);
		unavailable = itemView.findViewById(R.id.unavailable);
		// The unavailable label is hidden once here and nothing in this holder shows it again, so
		// area-tour cards never display an unavailable state.
		unavailable.setVisibility(View.GONE);
	}
	
	@Override
	public void setup(GSFeature tagData, boolean canFavorite, int iconResId) {
		super.setup(tagData, canFavorite, iconResId);
		
		JSONObject properties = tagData.getProperties();
		if (properties == null) return;
		
		String titleText = JSONUtils.getStringWithNull(properties, "name", "");
		String subtitleText = JSONUtils.getStringWithNull(properties, "description", "");
		
		// optInt yields 0 when "order" is missing or not numeric, so such a pin is numbered 0.
		int order = properties.optInt("order");
		String customColor = JSONUtils.getStringWithNull(properties, "color", "");
		int pinColor = ColorUtils.parseColor(customColor, 1.0);
		
		areaTourPin.setIndex(order, pinColor);
		areaTourTitle.setText(titleText);
		areaTourSubtitle.setText(subtitleText);
	}
}
