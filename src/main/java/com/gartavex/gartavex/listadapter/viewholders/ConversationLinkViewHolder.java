/*
 * Renders a link preview row in the community list from the row's LinkSummaryStore.Summary. Its
 * title and description go into two labels, and its image URL is handed to
 * BorderedImageView.loadUrlImage. Each bind sets all three views from the new summary.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.CommunityListAdapter;
import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class ConversationLinkViewHolder extends RecyclerView.ViewHolder
{
    private LabelView title;
    private LabelView description;
    private BorderedImageView image;

    public ConversationLinkViewHolder(View itemView)
    {
        super(itemView);

        title = (LabelView)itemView.findViewById(R.id.title);
        description = (LabelView)itemView.findViewById(R.id.description);
        image = (BorderedImageView) itemView.findViewById(R.id.imageView);
    }

    public void setContents(CommunityListAdapter.LinkRow item) {
        LinkSummaryStore.Summary summary = item.getSummary();

        title.setText(summary.title);
        description.setText(summary.description);
        image.loadUrlImage(summary.imageURL);
    }
}
