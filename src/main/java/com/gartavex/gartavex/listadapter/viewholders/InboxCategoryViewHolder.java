/*
 * Shows one support category's title as a single text row in the inbox list, filled by setContents
 * after the holder is created.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.inbox.InboxSupportCategory;
import com.gartavex.gartavex.view.text.LabelView;

public class InboxCategoryViewHolder extends RecyclerView.ViewHolder {
    private LabelView text;

    public InboxCategoryViewHolder(@NonNull View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.text);
        // The label holds a single space until setContents supplies the category title.
        text.setText(" ");
    }

    public void setContents(InboxSupportCategory supportCategory) {
        this.text.setText(supportCategory.title);
    }
}
