/*
 * Ticket channel backed only by in-memory messages: it serves a welcome text and two participants,
 * and it accepts no media. Sending a message appends a waiting notice, posts an update to the
 * registered listeners on the main thread, and hands the text to the OnSubmitEvent given at
 * construction. When that listener runs its done runnable, the send callback fires if the caller's
 * lifecycle is still alive. The channel then closes itself and clears its LiveData values.
 */
package com.gartavex.gartavex.twilio.tickets.closedticket;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.gartavex.gartavex.twilio.chat.ChannelData;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IParticipant;
import com.gartavex.gartavex.twilio.tickets.ITicketChannel;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Mutable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClosedTicketChannel implements ITicketChannel, androidx.lifecycle.LifecycleObserver {
    private MutableLiveData<Boolean> isChannelRunning;
    private MutableLiveData<Boolean> isChannelUnreadLoaded;
    private MutableLiveData<ChannelData> channelData;
    private MutableLiveData<IChatMessage> lastMessage;
    private MutableLiveData<Integer> unreadCount;
    private MutableLiveData<Long> messageHorizon;
    private MutableLiveData<IParticipant[]> participants;
    private MutableLiveData<Integer> messageCount;
    private boolean isListenedTo = false;

    /**
     * getMessages returns this list itself, so the notice added by sendMessage shows up there.
     * Every entry is a FakeMessage.
     */
    private final ArrayList<IChatMessage> fakeMessages = new ArrayList<IChatMessage>();
    private final ArrayList<IParticipant> fakeParticipants = new ArrayList<IParticipant>();
    /**
     * Holds one listener per lifecycle owner. doUpdate notifies a copy of these values.
     */
    private final HashMap<LifecycleOwner, OnEvent> onEventMap = new HashMap<LifecycleOwner, OnEvent>();
    protected Handler handler = new Handler(Looper.getMainLooper());

    private OnSubmitEvent onSubmitMessage;

    /**
     * Receives the text sent into this channel. The implementation must run done once its work is
     * finished; that runs the send callback and closes the channel.
     */
    public interface OnSubmitEvent {
        void onSubmit(String message, Runnable done);
    }

    public ClosedTicketChannel(String identity, OnSubmitEvent listener) {
        onSubmitMessage = listener;

        channelData = new MutableLiveData<>();
        isChannelRunning = new MutableLiveData<>();
        isChannelUnreadLoaded = new MutableLiveData<>();
        lastMessage = new MutableLiveData<>();
        unreadCount = new MutableLiveData<>();
        messageHorizon = new MutableLiveData<>();
        participants = new MutableLiveData<>();
        messageCount = new MutableLiveData<>();

        fakeMessages.add(new FakeMessage("For assistance, you can directly connect with suppliers here. Responses will appear in this chat, and you will be notified upon their arrival."));

        // The first participant is the same system identity that FakeMessage reports as its
        // author. The second is the identity passed in.
        fakeParticipants.add(new FakeParticipant("system-gartavex"));
        fakeParticipants.add(new FakeParticipant(identity));

        isChannelRunning.setValue(true);
        // The last message starts as the welcome text, with no unread messages and no horizon.
        lastMessage.setValue(fakeMessages.get(fakeMessages.size() - 1));
        unreadCount.setValue(0);
        messageHorizon.setValue(null);
    }

    @Override
    public MutableLiveData<Boolean> getChannelRunning() {
        return isChannelRunning;
    }

    @Override
    public MutableLiveData<Boolean> getChannelUnreadLoaded() {
        return isChannelUnreadLoaded;
    }

    @Override
    public MutableLiveData<ChannelData> getChannelData() {
        return channelData;
    }

    @Override
    public MutableLiveData<IChatMessage> getLastMessage() {
        return lastMessage;
    }

    @Override
    public MutableLiveData<Integer> getUnreadCount() {
        return unreadCount;
    }

    @Override
    public MutableLiveData<Long> getMessageHorizon() {
        return messageHorizon;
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
    public ArrayList<IChatMessage> getNewMessagesAndClear() {
        // Nothing arrives from outside, so each call returns a fresh empty list.
        return new ArrayList<IChatMessage>();
    }

    @Override
    public int[] getUpdatedMessagesAndClear() {
        return new int[0];
    }

    @Override
    public ArrayList<IChatMessage> getMessages() {
        return fakeMessages;
    }

    @Override
    public void getMessageByIndex(long messageIndex, Callback<IChatMessage> callback) {
        // It's a short message list, fine
        for (IChatMessage message : fakeMessages) {
            if (message.getMessageID() == messageIndex) {
                callback.success(message);
                return;
            }
        }
        callback.success(null);
    }

    @Override
    synchronized public OnEvent observe(LifecycleOwner owner, OnEvent eventListener) {
        // Calling again with the same owner replaces its earlier listener.
        onEventMap.put(owner, eventListener);
        owner.getLifecycle().addObserver(this);
        return eventListener;
    }

    @Override
    synchronized public void removeObserver(LifecycleOwner owner) {
        // After this, later doUpdate posts no longer reach this owner's listener.
        owner.getLifecycle().removeObserver(this);
        onEventMap.remove(owner);
    }

    @Override
    public boolean isListenedTo() {
        return isListenedTo;
    }

    @Override
    public void setListenedTo(boolean listenedTo) {
        isListenedTo = listenedTo;
    }

    private void doUpdate() {
        // Iterating a copy means a listener that registers or removes itself during update does
        // not disturb the loop.
        handler.post(() -> {
            ArrayList<OnEvent> listeners;
            synchronized (onEventMap) {
                listeners = new ArrayList<>(onEventMap.values());
            }
            for (OnEvent listener : listeners) {
                listener.update();
            }
        });
    }

    @Override
    public void sendMessage(String message, LifecycleOwner owner, SendMessageCallback callback) {
        // These holders let the destroy observer clear the owner and callback. A done that arrives
        // after the owner is destroyed then calls nothing on them.
        Mutable<SendMessageCallback> callbackMutable = new Mutable<SendMessageCallback>(callback);
        Mutable<LifecycleOwner> ownerMutable = new Mutable<LifecycleOwner>(owner);
        LifecycleObserver lifecycleObserver = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy(LifecycleOwner owner) {
                ownerMutable.setValue(null);
                callbackMutable.setValue(null);
                owner.getLifecycle().removeObserver(this);
            }
        };
        owner.getLifecycle().addObserver(lifecycleObserver);

        // Shown at once as the latest message while the submit listener works.
        FakeMessage observerMessage = new FakeMessage("One moment; creating ticket...");
        fakeMessages.add(observerMessage);
        lastMessage.setValue(observerMessage);
        doUpdate();

        // The done runnable ends in close, whose LiveData setValue calls must run on the main
        // thread. The listener therefore has to invoke done there.
        onSubmitMessage.onSubmit(message, () -> {
            if (callbackMutable.getValue() != null) {
                callbackMutable.getValue().done();
            }
            if (ownerMutable.getValue() != null) {
                ownerMutable.getValue().getLifecycle().removeObserver(lifecycleObserver);
            }
            ClosedTicketChannel.this.close();
        });
    }

    @Override
    public void sendMedia(File file, String message, LifecycleOwner owner, SendMediaCallback callback) {
        // Media is refused here (canUploadMedia is false). The callback completes at once without
        // sending the file.
        callback.done();
    }

    @Override
    public void sendMedia(List<MediaFile> files, LifecycleOwner owner, SendMediaCallback callback) {
        // The multi-file variant completes immediately in the same way.
        callback.done();
    }

    @Override
    public void close() {
        // Observers see the channel stop, and the last message becomes null rather than the
        // welcome or waiting text.
        isChannelRunning.setValue(false);
        lastMessage.setValue(null);
        channelData.setValue(null);
        unreadCount.setValue(0);
        messageHorizon.setValue(null);
    }

    @Override
    public boolean canUploadMedia() {
        return false;
    }

    @Override
    public void markRead() {

    }
}
