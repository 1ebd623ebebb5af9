package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.community.CommunityParticipant;
import com.gartavex.gartavex.data.community.CommunityUser;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.community.Community;
import com.gartavex.gartavex.twilio.community.IChannel;
import com.gartavex.gartavex.view.images.StackedAvatarView;
import com.gartavex.gartavex.view.text.ChatBubbleTextView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Row for one community topic. It keeps observing the topic's channel only while the row view is
 * attached, so recycled or off-screen rows stop getting message and unread updates.
 */
public class TopicsViewHolder extends RecyclerView.ViewHolder {
    private LabelView title;
    private LabelView subtitle;
    private LabelView participantCount;
    private ChatBubbleTextView messageCount;
    private StackedAvatarView avatars;

    private CommunityConversation topic;
    private int cuserID;

    // The sid of the channel currently being observed
    private String channelID;

    public TopicsViewHolder(View itemView) {
        super(itemView);

        this.title = itemView.findViewById(R.id.title);
        this.subtitle = itemView.findViewById(R.id.subtitle);
        this.messageCount = itemView.findViewById(R.id.messageCount);
        this.participantCount = itemView.findViewById(R.id.participantCount);
        this.avatars = itemView.findViewById(R.id.avatars);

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

    /**
     * Clears the subtitle and unread badge first, so a recycled row does not briefly show the
     * previous topic's values before the channel callback fills them in.
     */
    public void setContents(int cuserID, CommunityConversation topic) {
        this.topic = topic;
        this.cuserID = cuserID;

        this.title.setText(topic.name);
        this.subtitle.setText("");
        this.messageCount.setText("");
        this.messageCount.setVisibility(View.GONE);
        this.participantCount.setText("");

        this.updateContents(topic.participants);

        attachConversation();
    }

    /**
     * Safe to call more than once for the same topic. The channelID check only detaches when the
     * topic has changed.
     */
    private void attachConversation() {
        // Before attaching to a new channel, detach
        // from any old ones
        if ((channelID != null) && !channelID.contentEquals(topic.sid)) {
            detachConversation();
        }

        // This local copy is what the callback checks against. If the row is rebound to another
        // topic before the lookup returns, the stale result is dropped.
        String channelID = topic.sid;
        Community.shared.getCommunity(cuserID)
                .getConversation(channelID, channel -> {
                    if (!channelID.contentEquals(topic.sid)) {
                        return;
                    }

                    // A null channel leaves the row with just the name and participant data set in
                    // setContents.
                    if (channel == null) {
                        return;
                    }

                    this.channelID = channelID;
                    this.channel = channel;

                    // Start observing the last message
                    channel.getLastMessage().observeForever(this.lastMessageObserver);
                    // observeForever may not deliver the current value straight away, so both
                    // observers are also pushed the current value by hand.
                    lastMessageObserver.onChanged(channel.getLastMessage().getValue());

                    // Start observing the unread count
                    channel.getUnreadCount().observeForever(this.unreadCountObserver);
                    unreadCountObserver.onChanged(channel.getUnreadCount().getValue());
                });
    }

    /**
     * Safe to call when nothing is attached. Clearing channelID lets the next attach start fresh.
     */
    private void detachConversation() {
        if (channel != null) {
            channel.getLastMessage().removeObserver(this.lastMessageObserver);
            channel.getUnreadCount().removeObserver(this.unreadCountObserver);
            channel = null;
            channelID = null;
        }
    }

    private IChannel channel;

    /**
     * A null count is ignored, which leaves the badge as it was. Zero hides the badge instead of
     * showing "0".
     */
    private final Observer<Integer> unreadCountObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer unreadCount) {
            if (unreadCount == null) {
                return;
            }

            if (unreadCount == 0) {
                messageCount.setVisibility(View.GONE);
            } else {
                messageCount.setText(String.valueOf(unreadCount));
                messageCount.setVisibility(View.VISIBLE);
            }
        }
    };
    private final Observer<IChatMessage> lastMessageObserver = new Observer<IChatMessage>() {
        @Override
        public void onChanged(IChatMessage messageObject) {
            // A single space rather than an empty string, presumably to keep the subtitle line's
            // height when there is no message yet.
            if (messageObject == null) {
                subtitle.setText(" ");
                return;
            }

            subtitle.setText(messageObject.getMessage());
        }
    };

    /**
     * A null array leaves the avatars and count unchanged. Participants with no user or profile
     * still count toward the total but get no avatar.
     */
    private void updateContents(CommunityParticipant[] participants) {
        if (participants == null) {
            return;
        }

        avatars.clearAvatars(participants.length);

        if (participants.length == 0) {
            avatars.setVisibility(View.GONE);
        } else {
            avatars.setVisibility(View.VISIBLE);
        }

        if (participants.length == 1) {
            this.participantCount.setText("1 Participant");
        } else {
            this.participantCount.setText(String.format("%d Participants", participants.length));
        }

        for (int i = 0; i < participants.length; i++) {
            CommunityParticipant participant = participants[i];
            CommunityUser user = participant.communityUser;
            if (user == null) {
                continue;
            }

            UserProfile profile = user.user;
            if (profile == null) {
                continue;
            }

            avatars.addAvatar(profile.getAvatar());
        }
    }
}
