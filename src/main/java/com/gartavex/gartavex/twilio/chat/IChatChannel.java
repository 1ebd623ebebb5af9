/*
 * Declares one chat channel as seen by the UI: lifecycle-bound observers, message lookup by index,
 * marking messages read, and sending text or media with progress callbacks. It extends
 * IMessageQueue, so ChatMessageBuilder can read its messages. Loaded state such as participants,
 * counts, read horizon and last message is exposed as LiveData.
 */
package com.gartavex.gartavex.twilio.chat;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.utils.Callback;

import java.io.File;
import java.util.List;

public interface IChatChannel extends IMessageQueue {

    interface SendMessageCallback {
        void done();
        void error();
    }

    /**
     * Pairs a file to send with its MIME type; both fields are final.
     */
    class MediaFile {
        public final File file;
        public final String mimeType;
        public MediaFile(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }

    /**
     * Upload progress callbacks: startUpload gives the total, progress gives the amount sent out
     * of that total, endUpload closes the transfer, and done or error gives the outcome.
     */
    interface SendMediaCallback {
        void startUpload(int progressTotal);
        void progress(int sent, int total);
        void endUpload();
        void done(); 
        void error();
    }

    interface OnEvent {
        void update();
    }

    interface OnRemoved {
        void removed();
    }

    //  Basic operations
    void close();
    /**
     * Observers are registered per LifecycleOwner, and removeObserver takes that same owner.
     */
    OnEvent observe(LifecycleOwner owner, OnEvent onEvent);
    void removeObserver(LifecycleOwner owner);
    void getMessageByIndex(long index, Callback<IChatMessage> then);
    @Override
    void markRead();

    //  Queries
    boolean isListenedTo();
    void setListenedTo(boolean listenedTo);

    //  Sending messages
    void sendMessage(String messageToSend, LifecycleOwner onFinishOwner, SendMessageCallback finish);
    /**
     * Sends one file with a text message; the overload below sends several files, each with its
     * own MIME type.
     */
    void sendMedia(File file, String messageToSend, LifecycleOwner onFinishOwner, SendMediaCallback finish);
    void sendMedia(List<MediaFile> mediaFiles, LifecycleOwner onFinishOwner, SendMediaCallback callback);

    //  Get stuff that has loaded
    MutableLiveData<ChannelData> getChannelData();
    MutableLiveData<IParticipant[]> getParticipants();
    MutableLiveData<Integer> getMessageCount();
    /**
     * The read horizon, of the kind ChatMessageBuilder compares with message IDs to decide whether
     * a message has been read.
     */
    MutableLiveData<Long> getMessageHorizon();
    MutableLiveData<IChatMessage> getLastMessage();
    MutableLiveData<Boolean> getChannelUnreadLoaded();
    MutableLiveData<Boolean> getChannelRunning();
    MutableLiveData<Integer> getUnreadCount();
}
