/*
 * A FrameLayout card that shows one CustomMapResult. setMapData looks up its child views on first
 * use, then sets the title, the pin icon and, when the map has a background color, that color plus
 * a white or black title chosen by how dark it is. getTransitionOptions builds a scene-transition
 * animation around the child with id transitionCard and gives it the same transition name. The
 * card's children must already be inflated when setMapData runs; a missing title or pin view is
 * skipped.
 */
package com.gartavex.gartavex.view.cards;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.searchresult.CustomMapResult;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.view.MapPinView;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.layouts.ColorView;
import com.gartavex.gartavex.view.text.LabelView;

public class CustomMapCardView extends FrameLayout implements StartCardView {
    /**
     * Cached child views, found by id on the first setMapData call that finds the title view.
     */
    private MapPinView mapPinView;
    private ColorView blackView;
    private LabelView titleText;
    private ImageView iconView;
    private View transitionView;

    public CustomMapCardView(Context context) {
        super(context);
    }

    public CustomMapCardView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CustomMapCardView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public CustomMapCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setMapData(CustomMapResult map){
        // The title field marks that the lookup has run; if the layout has no titleText view, the
        // lookups repeat on every call.
        if (titleText == null) {
            mapPinView = findViewById(R.id.mapPinView);
            blackView = findViewById(R.id.blackView);
            titleText = findViewById(R.id.titleText);
            iconView = findViewById(R.id.iconView);
            transitionView = findViewById(R.id.transitionCard);
        }

        if (titleText != null) titleText.setText(map.getName());
        if (mapPinView != null) {
            String icon = map.getIcon();
            mapPinView.setIcon(icon);
        }
        if (blackView != null) {
            int bg = map.getBackgroundColor();
            // A color of 0 is treated as "no color", so the background and the title color keep
            // their current values.
            if (bg != 0) {
                blackView.setColor(bg);
                // Dark backgrounds get opaque white text and all others get opaque black, so the
                // title stays readable on either.
                if (ColorUtils.isDarkColor(bg))
                    titleText.setTextColor(0xFFFFFFFF);
                else
                    titleText.setTextColor(0xFF000000);
            }
        }
    }

    @Override
    public ActivityOptions getTransitionOptions(Activity activity) {
        // The view and the Pair both use the name "transitionCard", so the launched activity must
        // use that same name for the element to animate.
        return ActivityOptions.makeSceneTransitionAnimation(activity,
                new Pair<>(getTransitionView(R.id.transitionCard, "transitionCard"), "transitionCard"));
    }

    /**
     * The id must resolve to a descendant of this card; if findViewById returns null, the next
     * line throws a NullPointerException.
     */
    public View getTransitionView(int id, String transitionName) {
        View v = findViewById(id);
        v.setTransitionName(transitionName);
        return v;
    }
}
