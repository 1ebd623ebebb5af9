/*
 * Lets the user open a new support ticket or continue an existing one, chatting with the provider
 * over a ticket channel. onCreate reads the provider, work order and optional ticket from the
 * intent extras, tells InboxTicketViewModel which ticket to manage, and then observes four model
 * values: channel, ticket, closed state and creating flag. Each observer only updates views, and
 * each is also called once right away with the current value. wireChannel attaches the current
 * channel to the list adapter and the ChatMessageSender. The menu action and the confirmation
 * dialog change the closed state only through the model.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.gartavex.gartavex.ViewModels.InboxTicketViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.inbox.InboxTicket;
import com.gartavex.gartavex.listadapter.TicketChatListAdapter;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.tickets.ITicketChannel;
import com.gartavex.gartavex.twilio.tickets.Tickets;
import com.gartavex.gartavex.utils.ChatMessageSender;
import com.gartavex.gartavex.utils.Transfer;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.layouts.ColorView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

//
// This activity handles creating and editing support tickets and communicating with the service
// provider.  The model controls all of the state and the view just observes the state to update
// the view state.
//
public class InboxTicketActivity extends BaseAccountActivity {

    /**
     * Drives the message field, camera button and upload progress; its scrollToBottom hook is
     * overridden so sends can scroll this list.
     */
    private ChatMessageSender chatSender;

    /**
     * Channel currently attached to the adapter and sender; null until the model supplies one, and
     * only wireChannel changes it.
     */
    private ITicketChannel channel;
    private InboxTicketViewModel model;

    private LabelView title;
    private LabelView subtitle;
    private RecyclerView listView;
    private DrawableButton menuButton;
    private ProgressBar progressBar;
    private LabelView noMessages;
    private LinearLayout messageLayout;
    private ColorView hairline;
    private DrawableButton cameraButton;
    private EditText messageText;
    private HorizontalProgress uploadProgress;
    private LinearLayoutManager listViewManager;
    private TicketChatListAdapter listViewAdapter;

    private int providerID;
    private int workOrderID;
    /**
     * A null ticket means a new ticket that does not exist yet; updateTicket replaces it whenever
     * the model reports a ticket.
     */
    private InboxTicket ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_support_ticket);

        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        listView = findViewById(R.id.listView);
        menuButton = findViewById(R.id.menuButton);
        progressBar = findViewById(R.id.progressBar);
        noMessages = findViewById(R.id.no_messages);
        messageLayout = findViewById(R.id.messageLayout);
        hairline = findViewById(R.id.hairline);
        cameraButton = findViewById(R.id.cameraButton);
        messageText = findViewById(R.id.messageText);
        uploadProgress = findViewById(R.id.uploadProgress);

        noMessages.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);

        listView.setHasFixedSize(false);

        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);

        listViewAdapter = new TicketChatListAdapter();
        listView.setAdapter(listViewAdapter);

        // Anchors items to the bottom, so a short conversation sits just above the input and new
        // messages appear at the bottom.
        listViewManager.setStackFromEnd(true);

        chatSender = new ChatMessageSender(this, uploadProgress, cameraButton, messageText) {
            @Override
            public void scrollToBottom() {
                InboxTicketActivity.this.scrollToBottom();
            }
        };

        // Requires the launching intent to carry extras with providerName, providerID and
        // workOrderID; the ticket parcelable is optional.
        Bundle extras = getIntent().getExtras();

        String provider = extras.getString("providerName");
        ticket = extras.getParcelable("ticket");
        providerID = extras.getInt("providerID");
        workOrderID = extras.getInt("workOrderID");

        if (ticket != null)
            subtitle.setText("Ticket ID: " + ticket.getTicketName());
        else
            subtitle.setText(R.string.inbox_ticket_new);

        title.setText(provider);

        listViewAdapter.setOnItemClickHandler(new TicketChatListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(TicketChatListAdapter.ClickEvent item) {
                doClickItem(item);
            }
        });

        listViewAdapter.setOnScrollToBottom(new TicketChatListAdapter.OnScrollToBottom() {
            @Override
            public boolean isAtBottom() {
                // canScrollVertically(1) is false when nothing lies below, which means the list is
                // already at the bottom.
                return !listView.canScrollVertically(1);
            }

            @Override
            public void scrollToBottom() {
                InboxTicketActivity.this.scrollToBottom();
            }
        });

        listViewAdapter.setOnEmpty(empty -> refreshEmptyState());

        // The ViewModelProvider instance outlives configuration changes, so channel and ticket
        // state persist across recreation.
        model = new ViewModelProvider(this).get(InboxTicketViewModel.class);

        addFailureObserver(model);

        if (ticket == null)
            model.setNewTicket(workOrderID, providerID);
        else
            model.setTicket(workOrderID, ticket);

        // LiveData also delivers the current value once the activity starts, so the same value can
        // reach a handler twice; each handler must tolerate repeats.
        model.getChannelData().observe(this, new Observer<ITicketChannel>() {
            @Override
            public void onChanged(ITicketChannel c) {
                wireChannel(c);
            }
        });

        wireChannel(model.getChannelData().getValue());

        model.getTicketData().observe(this, new Observer<InboxTicket>() {
            @Override
            public void onChanged(InboxTicket t) {
                updateTicket(t);
            }
        });

        updateTicket(model.getTicketData().getValue());

        model.getTicketState().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isClosed) {
                handleChangeState(isClosed);
            }
        });

        handleChangeState(model.getTicketState().getValue());

        model.getCreatingTicket().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean creating) {
                setCreatingTicket(creating);
            }
        });

        setCreatingTicket(model.getCreatingTicket().getValue());

        menuButton.setOnClickListener((v) -> doMenuButton());

        // The menu is only meaningful for an existing ticket; updateTicket recomputes this when
        // the model creates one.
        menuButton.setVisibility(ticket != null ? View.VISIBLE : View.GONE);
    }

    /**
     * A null value is treated as not creating, so the field is enabled and the spinner hidden.
     */
    private void setCreatingTicket(Boolean creating) {
        if (creating != null && creating) {
            progressBar.setVisibility(View.VISIBLE);
            messageText.setEnabled(false);
        }
        else {
            progressBar.setVisibility(View.GONE);
            messageText.setEnabled(true);
        }
    }

    /**
     * Null means the model has no state yet; only a closed state ends the screen, and an open
     * state changes nothing.
     */
    private void handleChangeState(Boolean isClosed) {
        if (isClosed == null)
            return;

        if (isClosed) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        chatSender.onDestroy();

        // Balances the setListenedTo(true) made in wireChannel.
        if (channel != null)
            channel.setListenedTo(false);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        listViewAdapter.updateThemes();
    }

    /**
     * Called back by the adapter whenever its emptiness changes, and shows the placeholder only
     * while it has no messages.
     */
    private void refreshEmptyState() {
        if (listViewAdapter == null)
            return;

        if (listViewAdapter.isEmpty())
            noMessages.setVisibility(View.VISIBLE);
        else
            noMessages.setVisibility(View.GONE);
    }

    private void updateTicket(InboxTicket t) {
        ticket = t;

        menuButton.setVisibility(ticket != null ? View.VISIBLE : View.GONE);

        if (ticket != null)
            subtitle.setText("Ticket ID: " + ticket.getTicketName());
        else
            subtitle.setText(R.string.inbox_ticket_new);
    }

    private void wireChannel(ITicketChannel c) {
        // The immediate call and the observer can deliver the same channel, so this makes the
        // second delivery a no-op instead of a detach and reattach.
        if (channel == c)
            return;

        // Detaches the old channel first, clearing its listened-to flag and this activity's
        // observers and pointing the adapter and sender at no channel, so that two channels are
        // never attached at once.
        if (channel != null) {
            channel.setListenedTo(false);
            channel.getMessageCount().removeObservers(this);
            channel.getParticipants().removeObservers(this);
            channel.removeObserver(this);
            listViewAdapter.setChatChannel(Tickets.shared.getCommunity(), null);
            chatSender.setChatChannel(null);
            channel = null;
        }

        if (c != null) {
            // A channel arriving means loading is done, so the spinner is hidden.
            progressBar.setVisibility(View.GONE);

            c.setListenedTo(true);
            channel = c;

            listViewAdapter.setChatChannel(Tickets.shared.getCommunity(), c);
            chatSender.setChatChannel(c);

            // Any change the channel reports marks the adapter for reload, and the list refreshes
            // from the channel.
            c.observe(this, () -> {
                listViewAdapter.needsReload();
            });

            // Media can be attached only when the channel allows uploads.
            cameraButton.setVisibility(c.canUploadMedia() ? View.VISIBLE : View.GONE);
        }
        else {
            cameraButton.setVisibility(View.GONE);
        }

        if (this.ticket != null)
            subtitle.setText("Ticket ID: " + this.ticket.getTicketName());
        else
            subtitle.setText(R.string.inbox_ticket_new);
    }

    private void doMenuButton() {
        if (ticket == null)
            return;

        // The model's closed state wins, and the ticket's own state is used only while the model
        // has no value.
        Boolean stickyState = model.getTicketState().getValue();
        boolean isClosed;

        if (stickyState != null)
            isClosed = stickyState;
        else if (ticket.getTicketState() == InboxTicket.TicketState.CLOSED)
            isClosed = true;
        else
            isClosed = false;

        ActionSheetBuilder actionSheet = new ActionSheetBuilder(this);

        // Closing needs confirmation through askCloseTicket; reopening (isClosed true) calls
        // setClosedState(false) directly.
        actionSheet.addButton(isClosed ? R.string.button_open_ticket : R.string.button_close_ticket, () -> {
            if (!isClosed)
                askCloseTicket();
            else
                model.setClosedState(!isClosed);
        });

        actionSheet.setCancelButton(R.string.button_cancel, null);

        actionSheet.show();
    }

    private void askCloseTicket() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setTitle(R.string.title_close_ticket);
        // Not cancelable, so the dialog closes only through its two buttons.
        alertBuilder.setCancelable(false);

        // If the model then reports the ticket as closed, handleChangeState finishes this
        // activity.
        alertBuilder.setPositiveButton(R.string.button_close_ticket, (dialogInterface, which) -> model.setClosedState(true));
        alertBuilder.setNegativeButton(R.string.button_cancel, null);

        alertBuilder.show();
    }

    private void doClickItem(TicketChatListAdapter.ClickEvent item) {
        if (channel == null)
            return;

        if (item == null)
            return;

        if (item.type == TicketChatListAdapter.ClickEventType.Message) {
            IChatMessage message = item.message;
            byte messageType = message.getType();

            // Only media messages open the image browser
            if (messageType == IChatMessage.TYPE_IMAGE || messageType == IChatMessage.TYPE_VIDEO) {
                // The community, message and channel are registered with Transfer, and only the
                // returned string keys go into the Bundle for ImageBrowserActivity.
                String clientID = Transfer.shared.add(Tickets.shared.getCommunity());
                String msgID = Transfer.shared.add(message);
                String channelID = Transfer.shared.add(channel);

                Intent intent = new Intent(this, ImageBrowserActivity.class);
                Bundle data = new Bundle();

                data.putString("clientID", clientID);
                data.putString("messageID", msgID);
                data.putString("channelID", channelID);

                intent.putExtras(data);
                startActivity(intent);
            }
        }
        else if (item.type == TicketChatListAdapter.ClickEventType.Link) {
            URLDispatcher.shared.openURL(item.linkURL, this);
        }
    }

    private void scrollToBottom() {
        // The last position is count - 1; an empty list is skipped because there is no position to
        // scroll to.
        int count = listViewAdapter.getItemCount();
        if (count > 0)
            listView.smoothScrollToPosition(count - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results reach chatSender only on RESULT_OK, so cancelled pickers are
        // ignored; other request codes go to the base class.
        if (requestCode == Constants.REQUEST_PHOTO) {
            if (resultCode == Activity.RESULT_OK)
                chatSender.handleTakePhotoResult(data);
        }
        else if (requestCode == Constants.REQUEST_VIDEO) {
            if (resultCode == Activity.RESULT_OK)
                chatSender.handleTakeVideoResult(data);
        }
        else if (requestCode == Constants.REQUEST_GALLERY_IMAGE) {
            if (resultCode == Activity.RESULT_OK)
                chatSender.handleGalleryResult(data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
