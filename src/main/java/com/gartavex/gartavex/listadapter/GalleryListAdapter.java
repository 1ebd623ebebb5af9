/*
 * Shows gallery items taken from a Bundle's "gallery" parcelable list, one card_gallery card per
 * item, and reports a tapped item to an optional SelectCallback.
 */
package com.gartavex.gartavex.listadapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.GalleryViewHolder;
import com.gartavex.gartavex.utils.GalleryItem;

import java.util.ArrayList;

/**
 *
 * Gallery image list adapter and data
 *
 */

public class GalleryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the item whose card was tapped; it is set through setCallback.
     */
    public interface SelectCallback {
        public void doItemSelect(GalleryItem galleryItem);
    }

    private ArrayList<GalleryItem> items;
    private SelectCallback callback;

    public SelectCallback getCallback() {
        return callback;
    }

    public void setCallback(SelectCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public GalleryItem getGalleryItem(final int position) {
        return items.get(position);
    }

    /**
     * Reads the list once under the "gallery" key; every count and bind afterwards uses that same
     * list.
     */
    public GalleryListAdapter(Bundle bundle) {
        items = bundle.getParcelableArrayList("gallery");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_gallery,parent,false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder groupHolder = (GalleryViewHolder) holder;
        // The item is captured at each bind, so a recycled card reports the item it is currently
        // showing.
        final GalleryItem item = items.get(position);
        groupHolder.setGalleryImage(item);
        groupHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is read at tap time, so one set after binding still receives taps;
                // with none set, a tap does nothing.
                if (callback != null) {
                    callback.doItemSelect(item);
                }
            }
        });
    }
}
