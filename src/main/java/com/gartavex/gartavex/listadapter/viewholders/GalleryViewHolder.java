/*
 * Shows one gallery thumbnail loaded from the item's URL and forwards taps to a listener set
 * later. The click handler is installed once and reads onClickListener at tap time, so the
 * listener can be set or replaced after construction, and a tap with no listener does nothing.
 * getItem returns the item from the latest setGalleryImage call, or null before any bind.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.GalleryItem;
import com.gartavex.gartavex.view.images.BorderedImageView;

public class GalleryViewHolder extends RecyclerView.ViewHolder {
    private GalleryItem item;
    private BorderedImageView imageView;
    private View.OnClickListener onClickListener;

    public GalleryViewHolder(View itemView) {
        super(itemView);

        imageView = (BorderedImageView) itemView.findViewById(R.id.imageView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
    }

    public void setGalleryImage(GalleryItem item) {
        this.item = item;
        imageView.loadUrlImage(item.getUrl());
    }

    public GalleryItem getItem() {
        return item;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }
}
