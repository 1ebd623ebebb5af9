/*
 * Shows one community conversation as an inflated row: its name, participant avatars, last message
 * text and message count. The cell is its own LifecycleOwner, so it can observe the channel's
 * LiveData for the count and last message. setConversation fills the static parts at once and
 * looks up the channel asynchronously, then observes it. destroy moves the lifecycle to DESTROYED,
 * which removes those observers.
 */
package com.gartavex.gartavex.components.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.community.CommunityParticipant;
import com.gartavex.gartavex.data.community.CommunityUser;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.community.Community;
import com.gartavex.gartavex.twilio.community.IChannel;
import com.gartavex.gartavex.twilio.community.ICommunity;
import com.gartavex.gartavex.view.images.StackedAvatarView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Display for a single conversation for community
 */
public class CommunityConversationCell implements LifecycleOwner {

    /**
     * Inflated without a parent. The caller attaches it through getRootView.
     */
    private View rootView;
    private LabelView title;
    private LabelView description;
    private LabelView messages;
    private StackedAvatarView avatars;
    /**
     * Set only inside the asynchronous lookup callback, and left unchanged when that lookup
     * returns null.
     */
    private IChannel channel;
    /**
     * Records a destroy call even before the registry exists, so a registry created later starts
     * as DESTROYED.
     */
    private boolean isDestroyed;
    /**
     * Created lazily by getLifecycle, which may be first called from observe.
     */
    private LifecycleRegistry registry;

    /**
     * Constructor
     */
    public CommunityConversationCell(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.cell_community_conversation, null);
        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        messages = rootView.findViewById(R.id.count);
        // The same blank placeholder that updateCount shows for a null count.
        messages.setText(" ");
        avatars = rootView.findViewById(R.id.avatars);
        isDestroyed = false;
    }

    public View getRootView() { return rootView; }

    /**
     * Set a Community Conversation
     */
    public void setConversation(int index, CommunityConversation conversation) {
        title.setText(conversation.name);
        description.setText(R.string.empty);
        // The avatar view is cleared and sized to the full participant count, even though some
        // participants may add no avatar below.
        avatars.clearAvatars(conversation.participants.length);

        if(conversation.participants.length == 0) {
            avatars.setVisibility(View.GONE);
        } else {
            avatars.setVisibility(View.VISIBLE);
        }

        // index selects which community's channel lookup is used.
        ICommunity community = Community.shared.getCommunity(index);
        updateParticipantList(conversation.participants);
        community.getConversation(conversation.sid, ret -> {
            if(ret != null) {
                channel = ret;
                // Observers are bound to this cell's lifecycle, so they fire while it is RESUMED
                // and are removed on ON_DESTROY. The getValue call right after paints the current
                // value at once.
                channel.getMessageCount().observe(this, count -> updateCount(count));
                updateCount(channel.getMessageCount().getValue());
                channel.getLastMessage().observe(this, message -> updateDescription(message));
                updateDescription(channel.getLastMessage().getValue());
            }
        });
    }

    /**
     * Update Participant Avatar List
     */
    private void updateParticipantList(CommunityParticipant[] participants) {
        // Participants without a community user or a user profile are skipped, so fewer avatars
        // than participants may be added.
        if(participants == null) {
            return;
        }

        // Add participants
        for(CommunityParticipant participant : participants) {
            CommunityUser communityUser = participant.communityUser;
            if(communityUser != null) {
                UserProfile userProfile = communityUser.user;
                if(userProfile != null) {
                    avatars.addAvatar(userProfile.getAvatar());
                }
            }
        }
    }

    /**
     * Update the description
     */
    private void updateDescription(IChatMessage message) {
        if(message == null) {
            description.setText(R.string.empty);
        } else {
            description.setText(message.getMessage());
        }
    }

    /**
     * Call to update message count
     */
    private void updateCount(Integer count) {
        // null shows a blank, 1 gives "1 Message", and any other value uses the plural, for
        // example 0 gives "0 Messages" and 7 gives "7 Messages".
        if(count == null) {
            messages.setText(" ");
        } else if(count == 1) {
            messages.setText("1 Message");
        } else {
            messages.setText(Integer.toString(count) + " Messages");
        }
    }

    /**
     * Call to destroy the cell's lifecycle
     */
    public void destroy() {
        // Safe to call twice. ON_DESTROY is sent only when a registry already exists; otherwise
        // getLifecycle later starts the registry as DESTROYED.
        if(!isDestroyed) {
            isDestroyed = true;
            if(registry != null) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
            }
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        // A new registry starts RESUMED, so LiveData observers become active immediately, unless
        // destroy has already run.
        if(registry == null) {
            registry = new LifecycleRegistry(this);
            if (isDestroyed) {
                registry.setCurrentState(Lifecycle.State.DESTROYED);
            } else {
                registry.setCurrentState(Lifecycle.State.RESUMED);
            }
        }
        return registry;
    }
}
