/*
 * Shows a horizontally scrolling row of buttons, one per map layer, and keeps them in line with
 * the layers' selection. setLayers finds the contents group, then inflates one button per layer in
 * list order; taps only report the layer id through the OnSelectNotification callback and change
 * no state here. After the caller updates the layers' isSelected flags, synchronizeSelected copies
 * them onto the buttons by index, and showSelection scrolls the first selected button into view.
 * setLayers must run before the other two, since both read lists it creates.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.models.explore.ExploreMapLayer;
import com.gartavex.gartavex.view.buttons.SubmitButton;

import java.util.ArrayList;
import java.util.List;

public class ExploreHorizontalPickerView extends HorizontalScrollView {
    /**
     * Pixels per DP, from the screen's densityDpi divided by the default density; used for the 10
     * DP scroll margin.
     */
    private float density;
    private ViewGroup contents;
    /**
     * Holders in the same order as pickerLayers; synchronizeSelected pairs the two lists by index.
     */
    private ArrayList<PickerViewHolder> pickerViews;
    private List<ExploreMapLayer> pickerLayers;

    /**
     * Wraps each inflated card so its itemView and the SubmitButton inside can be reached;
     * isSelected records the state last pushed to the button.
     */
    private static class PickerViewHolder extends RecyclerView.ViewHolder {
        private boolean isSelected = false;
        private SubmitButton labelView;
        public PickerViewHolder(View v) {
            super(v);
            this.labelView = v.findViewById(R.id.buttonView);
        }
        public void setSelected(boolean state) {
            this.isSelected = state;
            this.labelView.setSelected(state);
        }
        public boolean getSelected() {
            return this.isSelected;
        }
    }

    public interface OnSelectNotification {
        void onChange(String id);
    }
    private OnSelectNotification selectNotification;
    public OnSelectNotification getOnSelectNotification() { return this.selectNotification; }
    public void setOnSelectNotification(OnSelectNotification notification) { this.selectNotification = notification; }

    public ExploreHorizontalPickerView(Context context) {
        super(context);
        this.internalInit();
    }

    public ExploreHorizontalPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.internalInit();
    }

    public ExploreHorizontalPickerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.internalInit();
    }

    public ExploreHorizontalPickerView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.internalInit();
    }

    private void internalInit() {
        this.density = (float)this.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    private void addButton(String title, final String layerId) {
        // Inflates with attachToRoot false so layout params come from contents, while the view is
        // added only after its listener is set.
        View v = LayoutInflater.from(this.getContext()).inflate(R.layout.card_explore, this.contents, false);
        // create the holder
        PickerViewHolder vh = new PickerViewHolder(v);
        vh.labelView.setText(title);
        // handle the event
        vh.itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check to see if notif
                if (selectNotification != null) selectNotification.onChange(layerId);
            }
        });
        // add
        this.pickerViews.add(vh);
        this.contents.addView(v);
    }

    public void setLayers(List<ExploreMapLayer> layers) {
        // contents is looked up once and cached, so a child with id pickerViewContents must exist
        // by the first call.
        if (this.contents == null) this.contents = findViewById(R.id.pickerViewContents);
        // clear title
        this.contents.removeAllViews();
        this.pickerViews = new ArrayList<>();
        // The list is kept by reference, so later isSelected changes on these layers are what
        // synchronizeSelected reads.
        this.pickerLayers = layers;
        for (ExploreMapLayer layer : layers) {
            this.addButton(layer.layer.getName(), layer.layer.getId());
        }
    }

    public void synchronizeSelected() {
        int i = 0;
        // The count comes from pickerLayers, so that list must hold no more entries than setLayers
        // turned into buttons.
        for (int j = this.pickerLayers.size(); i < j; i++) {
            this.pickerViews.get(i).setSelected(this.pickerLayers.get(i).isSelected);
        }
    }

    public void showSelection() {
        // Only the first selected holder is considered. With density 2 the margin is 20 px; for a
        // button at left 500, width 200, view width 600 and scroll 0, the left check passes, the
        // right edge 700 exceeds 580, so it scrolls to 700 - 580 = 120.
        int margin = (int)(10.0f * this.density);
        for (PickerViewHolder holder : this.pickerViews) {
            if (true == holder.getSelected()) {
                // but if it overlaps, then jump back to the left
                int buttonLeft = holder.labelView.getLeft();
                int buttonWidth = holder.labelView.getWidth();
                int viewWidth = getWidth();
                int scrollX = this.getScrollX();
                // assume that it is nice and already in place
                boolean atLeft;
                // Left edge hidden or nearer than the margin to the visible left side: the button
                // is aligned margin pixels in from the left.
                if (buttonLeft - scrollX < margin) {
                    atLeft = true;
                } else {
                    int rightBorder = buttonLeft + buttonWidth;
                    int maxbound = viewWidth - margin;
                    if (rightBorder - scrollX <= maxbound) {
                        // no need to alter since it is completely in view
                        return;
                    } else {
                        atLeft = false;
                    }
                }
                // The right-side case puts the button's right edge margin pixels inside the view's
                // right edge.
                int scrollTo = atLeft ? (buttonLeft - margin) : ((buttonLeft + buttonWidth) - (viewWidth - margin));
                this.smoothScrollTo(scrollTo, 0);
                return;
            }
        }
        // No suitable selected viewholder? Scroll to the head and then leave.
        this.smoothScrollTo(0, 0);
    }
}
