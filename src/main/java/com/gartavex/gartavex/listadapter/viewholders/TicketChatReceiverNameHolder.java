package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.twilio.tickets.messages.ReceiverRow;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class TicketChatReceiverNameHolder extends RecyclerView.ViewHolder {
    private LabelView message;
    private BorderedImageView avatar;

    public TicketChatReceiverNameHolder(View itemView) {
        super(itemView);
        this.avatar = itemView.findViewById(R.id.roundImageView);
        this.message = itemView.findViewById(R.id.contents);
    }

    /**
     * A known user shows the name plus the avatar, or a cleared image when there is no avatar.
     * Otherwise the label shows "unknown user", or a single space so the row keeps its height.
     */
    public void setContents(ReceiverRow row) {
        if (row.username != null) {
            this.message.setText(row.username);
            if (row.avatar != null) {
                this.avatar.loadUrlImage(row.avatar);
            }
            else {
                this.avatar.clearImage();
            }
        }
        else {
            this.avatar.clearImage();
            if (row.unknownSender)
                this.message.setText(R.string.label_unknown_user);
            else
                this.message.setText(" ");
        }
    }
}
