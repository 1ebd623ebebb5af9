/*
 * Shows a section title in the provider inbox list. It takes a string resource ID rather than
 * text, so the title is resolved from resources when bound.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

public class InboxProviderTitleViewHolder extends RecyclerView.ViewHolder {
    private LabelView text;

    public InboxProviderTitleViewHolder(@NonNull View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.text);
        // A placeholder space is shown until setContents supplies the resource ID.
        text.setText(" ");
    }

    public void setContents(int titleId) {
        this.text.setText(titleId);
    }
}
