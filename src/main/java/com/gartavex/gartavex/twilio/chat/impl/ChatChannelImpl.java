package com.gartavex.gartavex.twilio.chat.impl;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.WorkOrderChannelSearch;
import com.gartavex.gartavex.twilio.chat.ChannelData;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IParticipant;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.IErrorHandler;
import com.gartavex.gartavex.utils.Mutable;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationListener;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;
import com.twilio.util.ErrorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * One Twilio conversation as a chat channel: its messages (first from the ChatCache, then every
 * newer one from Twilio, then live), participants, unread count and the read horizon of the other
 * participants, published as LiveData on the main thread.
 */
public class ChatChannelImpl implements IChatChannel, ConversationListener {

    private static final int PAGE_SIZE = 100;

    protected final Conversation conversation;
    /**
     * The identity of this user in the conversation: its messages are never unread and its read
     * index is not part of the horizon.
     */
    private final String identity;
    private final IErrorHandler errorHandler;
    private final String sid;
    /**
     * The conversation's unique name, which work orders know as their channel UID.
     */
    private final String channelUID;
    private final ChatMessageList messages;
    private final HashMap<LifecycleOwner, OnEvent> onEventMap = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isListenedTo = false;
    private boolean isClosed = false;

    private final MutableLiveData<ChannelData> channelData = new MutableLiveData<>();
    private final MutableLiveData<IParticipant[]> participants = new MutableLiveData<>();
    private final MutableLiveData<Integer> messageCount = new MutableLiveData<>();
    private final MutableLiveData<Long> messageHorizon = new MutableLiveData<>();
    private final MutableLiveData<IChatMessage> lastMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> channelUnreadLoaded = new MutableLiveData<>();
    private final MutableLiveData<Boolean> channelRunning = new MutableLiveData<>();
    private final MutableLiveData<Integer> unreadCount = new MutableLiveData<>();

    private final LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(LifecycleOwner owner) {
            removeObserver(owner);
        }
    };

    /**
     * @param keyOrApiServer this user's identity in the conversation
     * @param loadChannelData look up the work order of the channel for its ChannelData (work-order
     *                        chats); other channels keep an empty ChannelData
     */
    public ChatChannelImpl(String keyOrApiServer, Conversation conversation, IErrorHandler errorHandler,
            boolean loadChannelData) {
        this.identity = keyOrApiServer;
        this.conversation = conversation;
        this.errorHandler = errorHandler;
        this.sid = conversation.getSid();
        this.channelUID = conversation.getUniqueName() != null ? conversation.getUniqueName() : sid;
        this.messages = new ChatMessageList(sid, ChatCache.shared.load(sid));

        channelRunning.setValue(false);
        channelUnreadLoaded.setValue(false);
        messageHorizon.setValue(null);
        refreshCounts();

        conversation.addListener(this);
        updateParticipantList();
        updateLastConsumedIndex();

        if (loadChannelData) {
            WorkOrderChannelSearch.shared.channelToWorkOrder(channelUID, new Callback<WorkOrderData>() {
                @Override
                public void success(WorkOrderData workOrder) {
                    if (!isClosed) {
                        channelData.setValue(new ChannelData(workOrder));
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    errorHandler.handleError(error);
                }
            });
        } else {
            channelData.setValue(new ChannelData());
        }

        // Only the messages after the cached ones are fetched.
        IChatMessage last = messages.getLastMessage();
        loadMessages(last == null ? 0 : last.getMessageID() + 1, last);
    }

    public String getSid() {
        return sid;
    }

    /**
     * True for this channel's conversation SID or unique name.
     */
    public boolean matches(String key) {
        return key != null && (key.equals(sid) || key.equals(channelUID));
    }

    /**
     * Fetches a page of messages from an index and puts it after the message it follows; messages
     * that arrived live in the meantime are already in the list and are skipped.
     */
    private void loadMessages(long fromIndex, IChatMessage previous) {
        conversation.getMessagesAfter(fromIndex, PAGE_SIZE, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> page) {
                if (isClosed) {
                    return;
                }
                ArrayList<IChatMessage> loaded = new ArrayList<>();
                for (Message message : page) {
                    if (!hasMessage(message.getSid())) {
                        loaded.add(new TwilioChatMessage(message));
                    }
                }
                IChatMessage last = previous;
                if (!loaded.isEmpty()) {
                    messages.insertMessagesAfter(loaded, previous);
                    last = loaded.get(loaded.size() - 1);
                }
                if (page.size() == PAGE_SIZE) {
                    loadMessages(page.get(page.size() - 1).getMessageIndex() + 1, last);
                } else {
                    finishLoading();
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                if (isClosed) {
                    return;
                }
                // The channel still runs with what it has.
                errorHandler.handleError(new NetworkError(errorInfo));
                finishLoading();
            }
        });
    }

    private void finishLoading() {
        refreshCounts();
        channelRunning.setValue(true);
        channelUnreadLoaded.setValue(true);
        if (isListenedTo) {
            markRead();
        }
        doUpdate();
    }

    private boolean hasMessage(String messageSID) {
        for (IChatMessage message : messages.getMessages()) {
            if (message.getMessageSID().equals(messageSID)) {
                return true;
            }
        }
        return false;
    }

    private void refreshCounts() {
        messageCount.setValue(messages.getMessages().size());
        lastMessage.setValue(messages.getLastMessage());
        unreadCount.setValue(countUnread());
    }

    /**
     * Messages of other participants after this user's read index; all of them when nothing has
     * been read yet.
     */
    private int countUnread() {
        Long lastRead = conversation.getLastReadMessageIndex();
        int count = 0;
        for (IChatMessage message : messages.getMessages()) {
            if ((lastRead == null || message.getMessageID() > lastRead) &&
                    !identity.equalsIgnoreCase(message.getUserID())) {
                count++;
            }
        }
        return count;
    }

    protected void updateParticipantList() {
        List<Participant> list = conversation.getParticipantsList();
        IParticipant[] array = new IParticipant[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = new ParticipantImpl(list.get(i));
        }
        participants.setValue(array);
    }

    /**
     * The message horizon is the furthest message read by any other participant; the send rows up
     * to it show as read.
     */
    protected void updateLastConsumedIndex() {
        Long horizon = null;
        for (Participant participant : conversation.getParticipantsList()) {
            if (identity.equalsIgnoreCase(participant.getIdentity())) {
                continue;
            }
            Long index = participant.getLastReadMessageIndex();
            if (index != null && (horizon == null || index > horizon)) {
                horizon = index;
            }
        }
        if (!Objects.equals(horizon, messageHorizon.getValue())) {
            messageHorizon.setValue(horizon);
        }
    }

    private void doUpdate() {
        handler.post(() -> {
            ArrayList<OnEvent> listeners;
            synchronized (this) {
                listeners = new ArrayList<>(onEventMap.values());
            }
            for (OnEvent listener : listeners) {
                listener.update();
            }
        });
    }

    private void messagesChanged() {
        refreshCounts();
        if (isListenedTo) {
            markRead();
        }
        doUpdate();
    }

    //  Basic operations

    @Override
    public void close() {
        isClosed = true;
        conversation.removeListener(this);
        messages.save();
        channelRunning.setValue(false);
        lastMessage.setValue(null);
        channelData.setValue(null);
        unreadCount.setValue(0);
        messageHorizon.setValue(null);
    }

    @Override
    public synchronized OnEvent observe(LifecycleOwner owner, OnEvent onEvent) {
        onEventMap.put(owner, onEvent);
        owner.getLifecycle().addObserver(lifecycleObserver);
        return onEvent;
    }

    @Override
    public synchronized void removeObserver(LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(lifecycleObserver);
        onEventMap.remove(owner);
    }

    @Override
    public void getMessageByIndex(long index, Callback<IChatMessage> then) {
        for (IChatMessage message : messages.getMessages()) {
            if (message.getMessageID() == index) {
                then.success(message);
                return;
            }
        }
        conversation.getMessageByIndex(index, new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                then.success(new TwilioChatMessage(message));
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                then.failure(new NetworkError(errorInfo));
            }
        });
    }

    /**
     * Moves this user's read index to the last message, when it isn't there yet.
     */
    @Override
    public void markRead() {
        IChatMessage last = messages.getLastMessage();
        if (isClosed || last == null) {
            return;
        }
        Long lastRead = conversation.getLastReadMessageIndex();
        if (lastRead != null && lastRead >= last.getMessageID()) {
            return;
        }
        conversation.setAllMessagesRead(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long unread) {
                unreadCount.setValue(countUnread());
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                errorHandler.handleError(new NetworkError(errorInfo));
            }
        });
    }

    //  Queries

    @Override
    public boolean isListenedTo() {
        return isListenedTo;
    }

    /**
     * While a screen shows the channel, new messages are marked read as they come.
     */
    @Override
    public void setListenedTo(boolean listenedTo) {
        isListenedTo = listenedTo;
    }

    //  Sending messages

    @Override
    public void sendMessage(String messageToSend, LifecycleOwner onFinishOwner, SendMessageCallback finish) {
        // The callback is dropped when its owner is destroyed before Twilio answers.
        Mutable<SendMessageCallback> callbackMutable = new Mutable<>(finish);
        LifecycleObserver observer = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy(LifecycleOwner owner) {
                callbackMutable.setValue(null);
                owner.getLifecycle().removeObserver(this);
            }
        };
        onFinishOwner.getLifecycle().addObserver(observer);

        conversation.prepareMessage().setBody(messageToSend).buildAndSend(new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                onFinishOwner.getLifecycle().removeObserver(observer);
                if (callbackMutable.getValue() != null) {
                    callbackMutable.getValue().done();
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                onFinishOwner.getLifecycle().removeObserver(observer);
                if (callbackMutable.getValue() != null) {
                    callbackMutable.getValue().error();
                }
                errorHandler.handleError(new NetworkError(errorInfo));
            }
        });
    }

    /**
     * Sends one file; the second argument is its MIME type.
     */
    @Override
    public void sendMedia(File file, String messageToSend, LifecycleOwner onFinishOwner, SendMediaCallback finish) {
        sendMedia(Collections.singletonList(new MediaFile(file, messageToSend)), onFinishOwner, finish);
    }

    /**
     * Each file goes as a message of its own; the aggregator reports the batch as one upload.
     */
    @Override
    public void sendMedia(List<MediaFile> mediaFiles, LifecycleOwner onFinishOwner, SendMediaCallback callback) {
        if (mediaFiles.isEmpty()) {
            callback.done();
            return;
        }
        long total = 0;
        for (MediaFile mediaFile : mediaFiles) {
            total += mediaFile.file.length();
        }
        MediaCallbackAggregator aggregator = new MediaCallbackAggregator(callback, onFinishOwner, total);
        ArrayList<MediaCallbackAggregator.Listener> listeners = new ArrayList<>();
        for (MediaFile mediaFile : mediaFiles) {
            listeners.add(aggregator.getListener(mediaFile.file));
        }
        try {
            for (int i = 0; i < mediaFiles.size(); i++) {
                MediaFile mediaFile = mediaFiles.get(i);
                MediaCallbackAggregator.Listener listener = listeners.get(i);
                conversation.prepareMessage()
                        .addMedia(new FileInputStream(mediaFile.file), mediaFile.mimeType, mediaFile.file.getName(), listener)
                        .buildAndSend(listener);
            }
        } catch (IOException e) {
            aggregator.onException(e);
        }
    }

    //  Get stuff that has loaded

    @Override
    public MutableLiveData<ChannelData> getChannelData() {
        return channelData;
    }

    @Override
    public MutableLiveData<IParticipant[]> getParticipants() {
        return participants;
    }

    @Override
    public MutableLiveData<Integer> getMessageCount() {
        return messageCount;
    }

    @Override
    public MutableLiveData<Long> getMessageHorizon() {
        return messageHorizon;
    }

    @Override
    public MutableLiveData<IChatMessage> getLastMessage() {
        return lastMessage;
    }

    @Override
    public MutableLiveData<Boolean> getChannelUnreadLoaded() {
        return channelUnreadLoaded;
    }

    @Override
    public MutableLiveData<Boolean> getChannelRunning() {
        return channelRunning;
    }

    @Override
    public MutableLiveData<Integer> getUnreadCount() {
        return unreadCount;
    }

    //  IMessageQueue

    @Override
    public ArrayList<IChatMessage> getMessages() {
        return messages.getMessages();
    }

    @Override
    public int[] getUpdatedMessagesAndClear() {
        return messages.getUpdatedMessagesAndClear();
    }

    @Override
    public ArrayList<IChatMessage> getNewMessagesAndClear() {
        return messages.getNewMessagesAndClear();
    }

    //  ConversationListener

    @Override
    public void onMessageAdded(Message message) {
        if (isClosed || hasMessage(message.getSid())) {
            return;
        }
        messages.appendMessage(new TwilioChatMessage(message));
        messagesChanged();
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason reason) {
        if (isClosed) {
            return;
        }
        messages.updateMessage(new TwilioChatMessage(message));
        messagesChanged();
    }

    @Override
    public void onMessageDeleted(Message message) {
        if (isClosed) {
            return;
        }
        messages.deleteMessage(new TwilioChatMessage(message));
        messagesChanged();
    }

    @Override
    public void onParticipantAdded(Participant participant) {
        updateParticipantList();
        updateLastConsumedIndex();
    }

    @Override
    public void onParticipantUpdated(Participant participant, Participant.UpdateReason reason) {
        updateLastConsumedIndex();
        if (identity.equalsIgnoreCase(participant.getIdentity())) {
            unreadCount.setValue(countUnread());
        }
    }

    @Override
    public void onParticipantDeleted(Participant participant) {
        updateParticipantList();
        updateLastConsumedIndex();
    }
}
