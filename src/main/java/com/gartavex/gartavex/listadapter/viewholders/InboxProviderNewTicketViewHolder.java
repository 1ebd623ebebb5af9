/*
 * Represents the row that starts a new support ticket. The whole row is the tap target, and
 * setOnClickListener hands the given listener straight to the item view.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

public class InboxProviderNewTicketViewHolder extends RecyclerView.ViewHolder {
    private LabelView text;

    public InboxProviderNewTicketViewHolder(@NonNull View itemView) {
        super(itemView);
        this.text = itemView.findViewById(R.id.text);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        itemView.setOnClickListener(onClickListener);
    }
}
