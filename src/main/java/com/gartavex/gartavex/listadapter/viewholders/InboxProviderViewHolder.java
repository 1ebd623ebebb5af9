/*
 * Shows one support provider row with the provider name and a separate "view all" label. The click
 * listener goes only onto the viewAll label, so a tap elsewhere on the row triggers nothing set
 * here.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.view.text.LabelView;

public class InboxProviderViewHolder extends RecyclerView.ViewHolder {
    LabelView title;
    LabelView viewAll;

    public InboxProviderViewHolder(@NonNull View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.title);
        this.viewAll = itemView.findViewById(R.id.viewAll);
        // Only the title gets a placeholder, and viewAll keeps whatever text its layout gives it.
        this.title.setText(" ");
    }

    public void setContents(InboxSupportProvider supportProvider) {
        this.title.setText(supportProvider.providerName);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        viewAll.setOnClickListener(onClickListener);
    }
}
