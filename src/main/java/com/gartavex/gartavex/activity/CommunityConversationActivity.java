/*
 * Shows one community conversation and lets the user join it, post to it, mute it or leave it.
 * Extras from the launching intent are handed to a CommunityConversationViewModel, and the screen
 * then follows four LiveData streams: joined state, live channel, preloaded message queue and
 * leave flag. Until a channel arrives, the list shows the queue. Once a channel is wired, it feeds
 * the list adapter, the ChatMessageSender and the count subtitle. Each observer is registered and
 * then also applied at once to the value the model already holds. wireChannel's identity check
 * turns the repeated delivery into a no-op.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.CommunityConversationViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.listadapter.CommunityListAdapter;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IMessageQueue;
import com.gartavex.gartavex.twilio.chat.IParticipant;
import com.gartavex.gartavex.twilio.community.Community;
import com.gartavex.gartavex.twilio.community.IChannel;
import com.gartavex.gartavex.utils.ChatMessageSender;
import com.gartavex.gartavex.utils.Transfer;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.layouts.ColorView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

public class CommunityConversationActivity extends BaseAccountActivity {
    private LabelView title;
    private LabelView subtitle;
    private RecyclerView listView;
    private LinearLayoutManager listViewManager;
    private CommunityListAdapter listViewAdapter;
    private DrawableButton menuButton;
    private ProgressBar progressBar;
    private ChatMessageSender chatSender;

    private LabelView memberEmpty;
    private LabelView nonMemberEmpty;

    /**
     * The channel that is currently wired, set only by wireChannel; doClickItem ignores clicks
     * while it is null.
     */
    private IChannel channel;
    private CommunityConversation conversation;
    private boolean freshlyJoined;
    /**
     * These three ids come from the intent extras and are passed to the model and to
     * Community.shared.getCommunity.
     */
    private int workOrderID;
    private int topicID;
    private int communityUserID;

    private SubmitButton joinButton;
    private LinearLayout messageLayout;
    private ColorView hairline;
    private DrawableButton cameraButton;
    private EditText messageText;
    private HorizontalProgress uploadProgress;

    private CommunityConversationViewModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_conversation);

        title = (LabelView)findViewById(R.id.title);
        subtitle = (LabelView)findViewById(R.id.subtitle);
        listView = (RecyclerView)findViewById(R.id.listView);
        menuButton = (DrawableButton)findViewById(R.id.menuButton);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        memberEmpty = (LabelView)findViewById(R.id.no_messages_joined);
        nonMemberEmpty = (LabelView)findViewById(R.id.no_messages);
        joinButton = (SubmitButton)findViewById(R.id.joinButton);
        messageLayout = (LinearLayout)findViewById(R.id.messageLayout);
        hairline = (ColorView)findViewById(R.id.hairline);
        cameraButton = (DrawableButton)findViewById(R.id.cameraButton);
        messageText = (EditText)findViewById(R.id.messageText);
        uploadProgress = (HorizontalProgress)findViewById(R.id.uploadProgress);

        // Runs before the adapter exists, so refreshEmptyState returns at its null guard; the
        // joined-dependent controls stay hidden until the model reports a state.
        updateMessageState(null);
        memberEmpty.setVisibility(View.GONE);
        nonMemberEmpty.setVisibility(View.GONE);

        listView.setHasFixedSize(false);
        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new CommunityListAdapter();
        listView.setAdapter(listViewAdapter);
        // Stacking from the end fills the list from the bottom, so a short conversation sits next
        // to the compose area.
        listViewManager.setStackFromEnd(true);

        // The sender is subclassed only so that its scroll requests move this activity's list.
        chatSender = new ChatMessageSender(this, uploadProgress, cameraButton, messageText) {
            @Override
            public void scrollToBottom() {
                CommunityConversationActivity.this.scrollToBottom();
            }
        };

        // The intent must carry extras, and "conversation" must be present, because its name is
        // read straight away; a missing int extra reads as 0.
        Bundle b = getIntent().getExtras();
        communityUserID = b.getInt("cuserid");
        conversation = b.getParcelable("conversation");
        workOrderID = b.getInt("workOrderID");
        topicID = b.getInt("topicID");

        title.setText(conversation.name);
        // A single space, the same placeholder updateState writes when it has no counts, until a
        // count is known.
        subtitle.setText(" ");

        listViewAdapter.setOnItemClickHandler(new CommunityListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(CommunityListAdapter.ClickEvent item) {
                CommunityConversationActivity.this.doClickItem(item);
            }
        });
        listViewAdapter.setOnScrollToBottom(new CommunityListAdapter.OnScrollToBottom() {
            @Override
            public boolean isAtBottom() {
                // canScrollVertically(1) is false when nothing lies below, which counts as being
                // at the bottom.
                return !listView.canScrollVertically(1);
            }

            @Override
            public void scrollToBottom() {
                CommunityConversationActivity.this.scrollToBottom();
            }
        });
        // The adapter reports changes in emptiness, and refreshEmptyState then picks which empty
        // label to show.
        listViewAdapter.setOnEmpty(empty -> {
            refreshEmptyState();
        });

        model = new ViewModelProvider(this).get(CommunityConversationViewModel.class);
        // The model's failures are routed to the shared failure handling of the base activity.
        addFailureObserver(model);

        // The ids must be set before any LiveData is read below.
        model.setConversationID(workOrderID, topicID, communityUserID, conversation);
        model.getJoinedData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean joined) {
                CommunityConversationActivity.this.updateMessageState(joined);
            }
        });
        // Applies the current value now, rather than waiting for the observer's first delivery;
        // the same pattern follows for channel, queue and leave.
        CommunityConversationActivity.this.updateMessageState(model.getJoinedData().getValue());

        model.getChannelData().observe(this, new Observer<IChannel>() {
            @Override
            public void onChanged(IChannel channel) {
                CommunityConversationActivity.this.wireChannel(channel);
            }
        });
        wireChannel(model.getChannelData().getValue());

        model.getMessageData().observe(this, new Observer<IMessageQueue>() {
            @Override
            public void onChanged(IMessageQueue queue) {
                CommunityConversationActivity.this.wireMessageList(queue);
            }
        });
        wireMessageList(model.getMessageData().getValue());

        model.getLeaveData().observe(this, leave -> {
            if (Boolean.TRUE.equals(leave))
                finish();
        });
        // Covers a leave that already completed before this activity was created.
        if (Boolean.TRUE.equals(model.getLeaveData().getValue()))
            finish();

        joinButton.setOnClickListener(view -> {
            // The spinner stays up until wireChannel receives a channel or wireMessageList
            // receives a queue, since both hide it.
            progressBar.setVisibility(View.VISIBLE);
            model.joinConversation(communityUserID);
        });

        menuButton.setOnClickListener(view -> doMenuButton());
    }

    @Override
    public void onDestroy() {
        // Lifecycle-bound observers detach on their own, but the sender and the channel's
        // listened-to flag need to be released explicitly.
        chatSender.onDestroy();
        if (null != channel)
            channel.setListenedTo(false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the adapter's theme each time the screen returns to the foreground.
        listViewAdapter.updateThemes();
    }

    //--------------------------------------------------------------------------------------------
    // Updates
    //--------------------------------------------------------------------------------------------

    private void refreshEmptyState() {
        // Guards the call from onCreate, which comes before the adapter is created.
        if (null == listViewAdapter)
            return;
        // Example: an empty list with joined TRUE shows the member label; an empty list with
        // joined FALSE or still null shows the non-member label; a non-empty list hides both.
        if (listViewAdapter.isEmpty()) {
            if (Boolean.TRUE.equals(model.getJoinedData().getValue())) {
                memberEmpty.setVisibility(View.VISIBLE);
                nonMemberEmpty.setVisibility(View.GONE);
            } else {
                memberEmpty.setVisibility(View.GONE);
                nonMemberEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            memberEmpty.setVisibility(View.GONE);
            nonMemberEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the subtitle from whichever source matches the joined state; it is called on every
     * channel, count, participant and queue change.
     */
    private void updateState() {
        Integer messages;
        Integer participants;
        // A joined state that is still unknown (null) is treated as not joined, so the counts come
        // from the conversation record and any preloaded queue.
        if (!Boolean.TRUE.equals(model.getJoinedData().getValue())) {
            participants = conversation.participants.length;

            IMessageQueue queue = model.getMessageData().getValue();
            messages = null == queue ? null : queue.getMessages().size();
        } else {
            messages = null == channel ? null : channel.getMessageCount().getValue();
            IParticipant[] participantArray = null == channel ? null : channel.getParticipants().getValue();
            participants = null == participantArray ? null : participantArray.length;
        }

        // Example: 1 message and 3 participants give "1 Message and 3 Participants". With no count
        // yet and 0 participants, the text is "0 Participants".
        String text = "";
        if (messages != null) {
            if (messages == 1)
                text += "1 Message";
            else
                text += messages + " Messages";
            if (participants != null)
                text += " and ";
        }
        if (participants != null) {
            if (participants == 1)
                text += "1 Participant";
            else
                text += participants + " Participants";
        }
        // When both counts are null (joined but no channel yet), a space is written instead of an
        // empty string.
        if (text.length() == 0)
            text = " ";
        subtitle.setText(text);
    }

    /**
     * Swaps the wired channel. The old channel's observers, its listened-to flag and its adapter
     * and sender links are removed before the new channel is attached, so no updates arrive from
     * two channels at once.
     */
    private void wireChannel(IChannel newChannel) {
        IChannel current = channel;
        // Repeated deliveries of the same channel, such as the direct call after observe, do
        // nothing.
        if (current == newChannel)
            return;

        // Unwire current channel
        if (null != current) {
            current.setListenedTo(false);
            current.getMessageCount().removeObservers(this);
            current.getParticipants().removeObservers(this);
            current.removeObserver(this);
            // The adapter keeps its community client but loses the channel.
            listViewAdapter.setChatChannel(Community.shared.getCommunity(communityUserID), null);
            chatSender.setChatChannel(null);
            channel = null;
        }

        // Wire in the new channel
        if (null != newChannel) {
            progressBar.setVisibility(View.GONE);
            // Paired with setListenedTo(false) on unwiring and in onDestroy.
            newChannel.setListenedTo(true);
            channel = newChannel;
            listViewAdapter.setChatChannel(Community.shared.getCommunity(communityUserID), newChannel);
            chatSender.setChatChannel(newChannel);
            // A general channel change only marks the list for reload; count and participant
            // changes recompute the subtitle.
            newChannel.observe(this, () -> {
                listViewAdapter.needsReload();
            });
            newChannel.getMessageCount().observe(this, count -> {
                updateState();
            });
            newChannel.getParticipants().observe(this, participants -> {
                updateState();
            });
        }

        // Also runs when newChannel is null, so the subtitle falls back to the non-channel counts.
        updateState();
    }

    /**
     * The queue feeds the list only while the model has no channel. After a channel exists, queue
     * deliveries only hide the spinner.
     */
    private void wireMessageList(IMessageQueue queue) {
        if (null != queue)
            progressBar.setVisibility(View.GONE);

        if (model.getChannelData().getValue() == null) {
            listViewAdapter.setChatChannel(Community.shared.getCommunity(communityUserID), queue);
            updateState();
        }
    }


    /**
     * Three layouts. With null (unknown), the join button, compose area, hairline and menu are all
     * hidden. With true, everything except the join button is shown. With false, only the join
     * button and the hairline are shown.
     */
    private void updateMessageState(Boolean joined) {
        if (null == joined) {
            joinButton.setVisibility(View.GONE);
            messageLayout.setVisibility(View.GONE);
            hairline.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
        } else if (joined == true) {
            joinButton.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            hairline.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        } else {
            joinButton.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
            hairline.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.GONE);
        }
        // The choice of empty label depends on the joined state, so it is refreshed here.
        refreshEmptyState();
    }

    //--------------------------------------------------------------------------------------------
    // UI
    //--------------------------------------------------------------------------------------------

    private void doMenuButton() {
        // The mute state is read once when the menu opens, so the toggle sends its opposite; a
        // null state counts as unmuted and offers "mute".
        boolean muted = Boolean.TRUE.equals(model.getMutedData().getValue());

        ActionSheetBuilder menu = new ActionSheetBuilder(this);
        menu.addDestructiveButton(R.string.button_leave_conversation, () -> {
            // The spinner stays up until the leave LiveData turns TRUE and the observer in
            // onCreate finishes the activity.
            progressBar.setVisibility(View.VISIBLE);
            model.leaveConversation();
        });
        menu.addButton(muted ? R.string.button_unmute_conversation : R.string.button_mute_conversation, () -> model.setMuteState(!muted));
        menu.setCancelButton(R.string.button_cancel, null);
        menu.show();
    }
    /**
     * Image and video messages open ImageBrowserActivity, and links go to URLDispatcher; other
     * message types and any click made before a channel is wired do nothing.
     */
    private void doClickItem(CommunityListAdapter.ClickEvent item) {
        if (null == channel)
            return;
        if (null == item)
            return;
        if (item.type == CommunityListAdapter.ClickEventType.Message) {
            IChatMessage message = item.message;
            byte type = message.getType();
            // Message types 1 and 2 are opened in the media browser
            if (type == IChatMessage.TYPE_IMAGE || type == IChatMessage.TYPE_VIDEO) {
                // The client, the message and the channel are passed as token strings from
                // Transfer.shared.add instead of being put into the Bundle.
                String clientToken = Transfer.shared.add(Community.shared.getCommunity(communityUserID));
                String itemToken = Transfer.shared.add(message);
                String channelToken = Transfer.shared.add(channel);
                Intent intent = new Intent(this, ImageBrowserActivity.class);
                Bundle b = new Bundle();
                b.putString("clientID", clientToken);
                b.putString("messageID", itemToken);
                b.putString("channelID", channelToken);
                intent.putExtras(b);
                startActivity(intent);
            }
        } else if (item.type == CommunityListAdapter.ClickEventType.Link) {
            URLDispatcher.shared.openURL(item.linkURL, this);
        }
    }

    private void scrollToBottom() {
        // Example: with 5 items the list scrolls to position 4; with 0 items nothing happens.
        int count = listViewAdapter.getItemCount();
        if (count > 0)
            listView.smoothScrollToPosition(count - 1);
    }

    //--------------------------------------------------------------------------------------------
    // Results
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera, video and gallery results reach the sender only on RESULT_OK, and cancelled
        // picks are dropped; other request codes go to the base class.
        if (requestCode == Constants.REQUEST_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                chatSender.handleTakePhotoResult(data);
            }
        } else if (requestCode == Constants.REQUEST_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                chatSender.handleTakeVideoResult(data);
            }
        } else if (requestCode == Constants.REQUEST_GALLERY_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                chatSender.handleGalleryResult(data);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
