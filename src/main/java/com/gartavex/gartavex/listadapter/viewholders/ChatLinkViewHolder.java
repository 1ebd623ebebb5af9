/*
 * Fills a link preview cell from a ChatListAdapter.LinkRow: its summary's title and description go
 * into two LabelViews, and its imageURL is loaded into a BorderedImageView. The three views are
 * looked up once by id in the constructor, and each setContents call sets all three again.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class ChatLinkViewHolder extends RecyclerView.ViewHolder {
    private LabelView title;
    private LabelView description;
    private BorderedImageView image;

    public ChatLinkViewHolder(@NonNull View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.title);
        this.description = itemView.findViewById(R.id.description);
        this.image = itemView.findViewById(R.id.imageView);
    }

    public void setContents(ChatListAdapter.LinkRow row) {
        // The summary's fields are read directly, so getSummary must return a non-null summary.
        LinkSummaryStore.Summary summary = row.getSummary();
        this.title.setText(summary.title);
        this.description.setText(summary.description);
        this.image.loadUrlImage(summary.imageURL);
    }
}
