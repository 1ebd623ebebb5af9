/*
 * An empty RecyclerView view holder that only wraps the given item view.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class WelcomeViewHolder extends RecyclerView.ViewHolder {
    public WelcomeViewHolder(View view) {
        super(view);
    }
}
