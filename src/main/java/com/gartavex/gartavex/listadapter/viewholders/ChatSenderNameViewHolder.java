/*
 * Shows a sender-name row in the chat list by copying the row's text into the single contents
 * label; the holder keeps no other state.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.view.text.LabelView;

public class ChatSenderNameViewHolder extends RecyclerView.ViewHolder
{
    private LabelView message;

    public ChatSenderNameViewHolder(View itemView)
    {
        super(itemView);

        message = (LabelView)itemView.findViewById(R.id.contents);
    }

    public void setContents(ChatListAdapter.SenderNameRow item)
    {
        message.setText(item.getText());
    }
}
