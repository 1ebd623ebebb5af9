/*
 * Shows a system message in the community list. Text messages put their body straight into the
 * label, while any other message type shows a single space so the row keeps one line of height.
 * The bound message is stored in a field but read only during setContents.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.CommunityListAdapter;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.view.text.LabelView;

public class ConversationSystemMessageViewHolder extends RecyclerView.ViewHolder
{
    private LabelView message;
    private IChatMessage chatMessage;

    public ConversationSystemMessageViewHolder(View itemView)
    {
        super(itemView);

        message = (LabelView)itemView.findViewById(R.id.contents);
    }

    public void setContents(CommunityListAdapter.SystemRow item)
    {
        chatMessage = item.getMessage();

        // Type 0 is a plain text message
        if (chatMessage.getType() == IChatMessage.TYPE_TEXT) {
            message.setText(chatMessage.getMessage());
        } else {
            message.setText(" ");
        }
    }
}
