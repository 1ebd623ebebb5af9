package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.twilio.tickets.messages.LinkRow;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class TicketChatLinkHolder extends RecyclerView.ViewHolder {
    private LabelView title;
    private LabelView description;
    private BorderedImageView image;

    public TicketChatLinkHolder(View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.title);
        this.description = itemView.findViewById(R.id.description);
        this.image = itemView.findViewById(R.id.imageView);
    }

    /**
     * Expects a non-null summary; title, description and image are all taken from it.
     */
    public void setContents(LinkRow row) {
        LinkSummaryStore.Summary summary = row.summary;
        this.title.setText(summary.title);
        this.description.setText(summary.description);
        this.image.loadUrlImage(summary.imageURL);
    }
}
