package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.tickets.ITicketChannel;
import com.gartavex.gartavex.twilio.tickets.Tickets;
import com.gartavex.gartavex.utils.AvatarCache;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.Dot;

/**
 * Ticket row that follows its conversation's last message and unread count live while the row is
 * attached to the window.
 */
public class InboxTicketViewHolder extends RecyclerView.ViewHolder implements Observer<IChatMessage> {
    private BorderedImageView avatarIcon;
    private LabelView title;
    private LabelView message;
    private LabelView date;
    private Dot dot;

    private InboxSupportTicket inboxTicket;
    private ITicketChannel channel;
    private String ticketChannelID;
    private String userID;

    public InboxTicketViewHolder(@NonNull View itemView) {
        super(itemView);

        this.avatarIcon = itemView.findViewById(R.id.roundImageView);
        this.title = itemView.findViewById(R.id.title);
        this.message = itemView.findViewById(R.id.message);
        this.date = itemView.findViewById(R.id.date);
        this.dot = itemView.findViewById(R.id.dot);
        dot.setVisibility(View.GONE);
        title.setText(" ");
        message.setText(" ");
        date.setText(" ");


        // Observing starts on attach and stops on detach, so off-screen or recycled rows do not
        // keep observing with observeForever.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attachConversation();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                detachConversation();
            }
        });
    }

    public void setContents(InboxSupportTicket ticket) {
        this.inboxTicket = ticket;

        String dateString = DateFormatter.shared.formatDeltaTime(ticket.ticketSendDate);
        title.setText("Ticket ID: " + ticket.ticketName);
        message.setText(ticket.ticketLastMessage);
        date.setText(dateString);

        // Shows the cached last sender first; the live last message replaces it once the
        // conversation loads.
        setAvatarForUserID(ticket.ticketLastUserID, null);

        attachConversation();
    }

    /**
     * Both ids null clears the avatar. The callback checks the result still matches the requested
     * ids, so a late answer for an earlier binding cannot overwrite the current avatar.
     */
    private void setAvatarForUserID(String userID, String participantSID) {
        if (userID == null && participantSID == null) {
            avatarIcon.clearImage();
            return;
        }

        AvatarCache.shared.getAvatar(userID, participantSID, result -> {
            if (!result.isMyResult(userID, participantSID)) {
                return;
            }

            if (result.userNotFound || result.avatarURL == null) {
                avatarIcon.clearImage();
                return;
            }

            avatarIcon.loadUrlImage(result.avatarURL);
        });
    }

    private void attachConversation() {
        // When the holder is rebound to a different ticket, the old channel's observers are
        // dropped before the new one is fetched.
        if (ticketChannelID != null && !ticketChannelID.contentEquals(inboxTicket.ticketSID)) {
            detachConversation();
        }

        String ticketSID = inboxTicket.ticketSID;
        Tickets.shared.getCommunity().getConversation(ticketSID, conversation -> {
            // The lookup is asynchronous; if the holder was rebound to another ticket meanwhile,
            // the result is ignored.
            if (!ticketSID.contentEquals(inboxTicket.ticketSID)) {
                return;
            }

            ticketChannelID = ticketSID;
            channel = conversation;

            channel.getLastMessage().observeForever(this);
            // observeForever may not deliver the current value right away, so it is pushed once by
            // hand to fill the row at once.
            onChanged(channel.getLastMessage().getValue());

            channel.getUnreadCount().observeForever(unreadObserver);
            unreadObserver.onChanged(channel.getUnreadCount().getValue());
        });
    }

    /**
     * Does nothing when no channel is held, so repeated detach calls do no harm.
     */
    private void detachConversation() {
        // detach from channel
        if (channel != null) {
            channel.getLastMessage().removeObserver(this);
            channel.getUnreadCount().removeObserver(unreadObserver);
            channel = null;
            ticketChannelID = null;
        }
    }

    private Observer<Integer> unreadObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer unreadCount) {
            if (unreadCount == null || unreadCount == 0) {
                dot.setVisibility(View.GONE);
            }
            else {
                dot.setVisibility(View.VISIBLE);
            }
        }
    };



    @Override
    public void onChanged(IChatMessage message) {
        if (message == null) {
            // With no message, the avatar is cleared as well as the text.
            setAvatarForUserID(null, null);
            this.message.setText(R.string.empty_ticket);
            this.date.setText(" ");
            return;
        }

        setAvatarForUserID(message.getUserID(), message.getParticipantSID());
        this.message.setText(message.getMessage());
        String deltaTime = DateFormatter.shared.formatDeltaTime(message.getDate());
        this.date.setText(deltaTime);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        itemView.setOnClickListener(onClickListener);
    }
}
