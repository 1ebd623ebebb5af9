/*
 * Keeps a channel's ordered message list and records which entries were appended at the tail or
 * replaced in place since a consumer last asked, so a view can apply only the changes. Every
 * mutator calls markDirty, and saveMessageQueue later copies the list under the lock and hands it
 * to ChatCache on the ThreadPool. If a save is requested while one is running, shouldRepeat is set
 * and a second pass runs afterwards. save() runs a pending deferred save at once.
 */
package com.gartavex.gartavex.twilio.chat.impl;

import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeSet;

class ChatMessageList {
    private ArrayList<IChatMessage> messages;
    /**
     * Messages appended at the tail since the last getNewMessagesAndClear. Set to null when a
     * change cannot be shown as a tail append, and it stays null until that method is called
     * again.
     */
    private ArrayList<IChatMessage> newMessages;
    /**
     * Indexes into messages replaced by updateMessage, kept sorted and without duplicates by the
     * TreeSet. Null means nothing was updated.
     */
    private TreeSet<Integer> updatedMessages;
    private String channelID;

    /**
     * Non-null while a deferred save is scheduled and not yet started. Further changes do not add
     * a second timer.
     */
    private TimerTask timerTask;
    private boolean isSaving;
    /**
     * Set when a save is requested during a running save, so the running save starts one more pass
     * with the latest list.
     */
    private boolean shouldRepeat;


    ChatMessageList(String channelID) {
        this(channelID, new ArrayList<>());
    }

    ChatMessageList(String channelID, ArrayList<IChatMessage> messages) {
        this.channelID = channelID;
        this.messages = messages;
        this.newMessages = new ArrayList<>();
    }

    // Schedules a save to the chat cache 15 seconds after the first unsaved change
    private synchronized void markDirty() {
        if (timerTask == null) {
            Runnable run = this::saveMessageQueue;
            timerTask = TimeService2.shared.schedule(run, 15000);
        }
    }

    private void saveMessageQueue() {
        synchronized (this) {
            // A save is already writing, so this request is turned into a rerun instead of a
            // second, overlapping write to the cache.
            if (isSaving) {
                shouldRepeat = true;
                return;
            }
            isSaving = true;
            // Cleared before the write starts, so a change made during this save schedules a new
            // timer.
            timerTask = null;
        }
        ThreadPool.shared.run(() -> {
            ArrayList<IChatMessage> list;
            synchronized (this) {
                // Copied under the lock so the background write sees a consistent list while the
                // mutators keep running.
                list = new ArrayList<>(messages);
            }
            ChatCache.shared.save(channelID, list);
            synchronized (this) {
                isSaving = false;
                if (shouldRepeat) {
                    shouldRepeat = false;
                    // The lock is reentrant, so this nested call works. It starts a new pass that
                    // snapshots whatever changed during the previous write.
                    saveMessageQueue();
                }
            }
        });
    }

    synchronized void save() {
        // Does nothing when no timer is pending. Otherwise it cancels the timer and saves
        // immediately, so the 15-second delay is skipped.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            saveMessageQueue();
        }
    }

    IChatMessage getLastMessage() {
        int length = messages.size();

        if (length == 0) {
            return null;
        }
        return messages.get(length - 1);
    }

    IChatMessage getFirstMessage() {
        if (messages.size() == 0) {
            return null;
        }
        return messages.get(0);
    }

    ArrayList<IChatMessage> getMessages() {
        return messages;
    }

    /**
     * Swaps in a fresh list, so the caller owns the returned one. A null result means tail
     * tracking was lost and the whole list must be reloaded.
     */
    ArrayList<IChatMessage> getNewMessagesAndClear() {
        ArrayList<IChatMessage> list = newMessages;
        newMessages = new ArrayList<>();
        return list;
    }

    /**
     * Returns the indexes in ascending order, for example updates at index 5 and then 2 give [2,
     * 5]. Returns null when nothing was updated, and resets the set to null afterwards.
     */
    int[] getUpdatedMessagesAndClear() {
        TreeSet<Integer> set = updatedMessages;
        if (set == null) {
            return null;
        }

        int[] array = new int[set.size()];

        int index = 0;
        for (int value : set) {
            array[index] = value;
            index++;
        }

        updatedMessages = null;

        return array;
    }

    public synchronized void appendMessage(IChatMessage message) {
        markDirty();
        messages.add(message);
        if (newMessages != null) {
            newMessages.add(message);
        }
    }

    public synchronized void insertMessagesAfter(List<IChatMessage> messageList, IChatMessage prevMessage) {
        markDirty();
        // Compares references. If prevMessage is the current tail object, or is null on an empty
        // list, the batch is a plain append and is still tracked in newMessages.
        if (prevMessage == getLastMessage()) {
            messages.addAll(messageList);
            if (newMessages != null) {
                newMessages.addAll(messageList);
            }
        } else {
            // If prevMessage is not in the list, indexOf gives -1 and the batch is inserted at
            // index 0.
            int idx = messages.indexOf(prevMessage);
            messages.addAll(idx + 1, messageList);
            newMessages = null;
        }
    }


    public synchronized void deleteMessage(IChatMessage message) {
        markDirty();
        for (Iterator<IChatMessage> iterator = messages.iterator(); iterator.hasNext(); ) {
            IChatMessage existing = iterator.next();
            // Matches by message SID, not by reference, and removes only the first match. Any
            // removal drops tail tracking.
            if (existing.getMessageSID().equals(message.getMessageSID())) {
                iterator.remove();
                newMessages = null;
                break;
            }
        }
    }


    public synchronized void updateMessage(IChatMessage message) {
        markDirty();
        int length = messages.size();
        for (int i = 0; i < length; i++) {
            IChatMessage existing = messages.get(i);
            if (existing.getMessageSID().equals(message.getMessageSID())) {
                messages.set(i, message);
                if (updatedMessages == null) {
                    updatedMessages = new TreeSet<>();
                }
                // Stores the position so the consumer can refresh just that row. Repeated updates
                // of the same message leave one entry.
                updatedMessages.add(i);
                break;
            }
        }
    }
}
