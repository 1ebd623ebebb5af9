/*
 * Holds a single view with no bound data; the constructor only passes itemView to
 * RecyclerView.ViewHolder.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BottomMarkerViewHolder extends RecyclerView.ViewHolder {
    public BottomMarkerViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
