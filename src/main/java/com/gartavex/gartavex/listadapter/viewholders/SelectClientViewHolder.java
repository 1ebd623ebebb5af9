package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.widgets.ActivityRowView;

/**
 * Row that shows a client as a title/detail pair inside an ActivityRowView.
 */
public class SelectClientViewHolder extends RecyclerView.ViewHolder {
    public final ActivityRowView activityRowView;

    public SelectClientViewHolder(View itemView) {
        super(itemView);
        activityRowView = (ActivityRowView) itemView.findViewById(R.id.contents);
    }

    public void setContents(String title, String detail) {
        this.activityRowView.setLabelText(title);
        this.activityRowView.setLabelValue(detail);

    }
}
