package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.ChannelData;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.view.text.ChatBubbleTextView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Row for one chat channel that keeps title, last-message preview and unread badge in step with
 * the channel's live data. Observers are registered with observeForever, so they stay until
 * setContents or clearContents removes them.
 */
public class SelectChatViewHolder extends RecyclerView.ViewHolder {
    private LabelView titleRow;
    private LabelView subtitleRow;
    private ChatBubbleTextView chatCount;

    private IChatChannel chatChannel;
    private Observer<ChannelData> channelObserver;
    private Observer<Integer> unreadObserver;
    private Observer<IChatMessage> lastMessageObserver;

    public SelectChatViewHolder(View itemView) {
        super(itemView);
        this.chatCount = itemView.findViewById(R.id.chatCount);
        this.titleRow = itemView.findViewById(R.id.title);
        this.subtitleRow = itemView.findViewById(R.id.subtitle);
    }

    private void updateName(ChannelData data) {
        // A null channel shows a "---" placeholder, while a failing name lookup falls back to an
        // empty title.
        if (data == null)
            this.titleRow.setText("---");
        else {
            try {
                String name = data.getName();
                this.titleRow.setText(name);
            }
            catch (NullPointerException ex) {
                this.titleRow.setText("");
            }
        }
    }

    private void updateCount(Integer unread) {
        // A missing count is treated as zero, so the badge hides instead of showing text.
        if (unread == null)
            unread = 0;
        if (unread <= 0) {
            this.chatCount.setVisibility(View.GONE);
        }
        else {
            this.chatCount.setVisibility(View.VISIBLE);
            this.chatCount.setText(Integer.toString(unread));
        }
    }

    private void updateMessage(IChatMessage message) {
        // Without a bound channel the sender cannot be resolved, so the subtitle is left
        // untouched.
        if (chatChannel == null)
            return;
        if (message == null) {
            this.subtitleRow.setText("---");
        }
        else {
            String userID = message.getUserID();
            ChannelData channelData = chatChannel.getChannelData().getValue();

            String prefix;
            // The sender prefix is chosen in order: the logged-in user, then the channel's own id,
            // then the profile cache. An unknown sender gets no prefix, so "Hi" from an uncached
            // user shows as just "Hi".
            if (ProfileStore.shared.isLoggedInUser(userID))
                prefix = "You: ";
            else if (channelData != null && userID.contentEquals(channelData.getId())) {
                prefix = channelData.getAbbreviatedName() + ": ";
            }
            else {
                UserProfile sender = ProfileStore.shared.getDetailImmediate(userID);
                if (sender != null) {
                    prefix = sender.getAbbreviatedName() + ": ";
                } else {
                    prefix = "";
                }
            }

            String displayText = prefix + message.getMessage();
            this.subtitleRow.setText(displayText);
        }
    }

    /**
     * Detaches the observers of any previous channel before binding the new one. Otherwise a
     * recycled row would keep being updated by the old channel. Passing null leaves the row
     * unbound.
     */
    public void setContents(IChatChannel chatChannel) {
        if (this.chatChannel != null) {
            this.chatChannel.getChannelData().removeObserver(this.channelObserver);
            this.chatChannel.getUnreadCount().removeObserver(this.unreadObserver);
            this.chatChannel.getLastMessage().removeObserver(this.lastMessageObserver);
        }
        this.chatChannel = chatChannel;
        if (this.chatChannel == null)
            return;

        this.channelObserver = new Observer<ChannelData>() {
            @Override
            public void onChanged(ChannelData channelData) {
                updateName(channelData);
                // The preview prefix depends on channel data, so a rename or id change also
                // redraws the last message.
                updateMessage(SelectChatViewHolder.this.chatChannel.getLastMessage().getValue());
            }
        };
        this.unreadObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer unreadCount) {
                updateCount(unreadCount);
            }
        };
        this.lastMessageObserver = new Observer<IChatMessage>() {
            @Override
            public void onChanged(IChatMessage iChatMessage) {
                updateMessage(iChatMessage);
            }
        };
        this.chatChannel.getChannelData().observeForever(this.channelObserver);
        this.chatChannel.getUnreadCount().observeForever(this.unreadObserver);
        this.chatChannel.getLastMessage().observeForever(this.lastMessageObserver);
        // The current values are pushed explicitly, so the row is filled even before any observer
        // fires.
        updateName(this.chatChannel.getChannelData().getValue());
        updateCount(this.chatChannel.getUnreadCount().getValue());
        updateMessage(this.chatChannel.getLastMessage().getValue());
    }

    /**
     * Must be called when the row is recycled or discarded; the forever observers would otherwise
     * keep this holder reachable.
     */
    public void clearContents() {
        if (this.chatChannel != null) {
            this.chatChannel.getChannelData().removeObserver(this.channelObserver);
            this.chatChannel.getUnreadCount().removeObserver(this.unreadObserver);
            this.chatChannel.getLastMessage().removeObserver(this.lastMessageObserver);
        }
        this.chatChannel = null;
    }
}
