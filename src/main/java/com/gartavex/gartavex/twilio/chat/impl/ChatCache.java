package com.gartavex.gartavex.twilio.chat.impl;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.twilio.chat.IChatMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps each conversation's message list on disk (cache directory, "chat/<conversation SID>"), in
 * the SerializedChatMessage format. ChatMessageList writes it after changes; ChatChannelImpl reads
 * it when a channel opens, so the chat shows at once and only newer messages are fetched.
 */
class ChatCache {

    static final ChatCache shared = new ChatCache();

    /**
     * IDs read or written since the last clear, and those cleared: a save still pending from before
     * a logout must not bring a cleared list back.
     */
    private final HashSet<String> knownIDs = new HashSet<>();
    private final HashSet<String> clearedIDs = new HashSet<>();

    private ChatCache() {
    }

    private File getFile(String channelID) {
        File directory = new File(MainApplication.getContext().getCacheDir(), "chat");
        directory.mkdirs();
        return new File(directory, channelID);
    }

    synchronized void save(String channelID, ArrayList<IChatMessage> list) {
        if (clearedIDs.contains(channelID)) {
            return;
        }
        knownIDs.add(channelID);
        File file = getFile(channelID);
        // Written aside first, so a reader never sees half a list.
        File temp = new File(file.getPath() + ".new");
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            output.writeInt(list.size());
            for (IChatMessage message : list) {
                SerializedChatMessage.write(output, message);
            }
        } catch (IOException e) {
            temp.delete();
            return;
        }
        temp.renameTo(file);
    }

    /**
     * The stored list, or an empty one when there is none or it can't be read.
     */
    synchronized ArrayList<IChatMessage> load(String channelID) {
        clearedIDs.remove(channelID);
        knownIDs.add(channelID);
        ArrayList<IChatMessage> list = new ArrayList<>();
        File file = getFile(channelID);
        if (!file.exists()) {
            return list;
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                list.add(new SerializedChatMessage(input));
            }
        } catch (IOException e) {
            file.delete();
            list.clear();
        }
        return list;
    }

    /**
     * Deletes every stored list (on logout).
     */
    synchronized void clear() {
        clearedIDs.addAll(knownIDs);
        knownIDs.clear();
        File[] files = new File(MainApplication.getContext().getCacheDir(), "chat").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
