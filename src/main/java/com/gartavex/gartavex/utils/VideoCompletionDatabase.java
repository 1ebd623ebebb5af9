/*
 * Keeps a process-wide set of video IDs marked as completed, persisted to a binary file in the
 * app's files directory. The set is loaded once, when the singleton is created. Each new
 * completion rewrites the whole file. The file holds an int version, an int count, and then count
 * strings written with writeUTF.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;
import android.util.Log;

import com.gartavex.gartavex.MainApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;

public class VideoCompletionDatabase {
    private final static int VERSION = 1;
    private HashSet<String> completion;

    /**
     * Created eagerly when the class loads, so MainApplication.getContext() must already return a
     * context the first time this class is touched.
     */
    public static final VideoCompletionDatabase shared = new VideoCompletionDatabase();

    private VideoCompletionDatabase() {
        completion = new HashSet<>();
        loadCompletion();
    }

    private File getDatabaseFile() {
        Context context = MainApplication.getContext();
        return new File(context.getFilesDir(), "video_completion.data");
    }

    private void loadCompletion() {
        File file = getDatabaseFile();
        if (!file.exists()) {
            return;
        }

        FileInputStream in;
        DataInputStream reader;
        try {
            // The set is cleared before reading. A file with a different version is left unread,
            // leaving the set empty. On an exception, the error is only logged, and IDs read
            // before the failure stay in the set.
            completion.clear();
            in = new FileInputStream(file);
            reader = new DataInputStream(in);
            int version = reader.readInt();
            if (version != VERSION) {
                reader.close();
                in.close();
                return;
            }

            int count = reader.readInt();
            for (int i = 0; i < count; i++) {
                String videoID = reader.readUTF();
                completion.add(videoID);
            }

            reader.close();
            in.close();
        } catch (Exception e) {
            Log.e("Gartavex", "Unable to load data", e);
        }
    }

    /**
     * Rewrites the file from scratch with the full set. Write errors are only logged, while the ID
     * stays completed in memory for this run.
     */
    private void saveCompetion() {
        File file = getDatabaseFile();

        FileOutputStream out;
        DataOutputStream writer;
        try {
            out = new FileOutputStream(file);
            writer = new DataOutputStream(out);
            writer.writeInt(VERSION);
            writer.writeInt(completion.size());
            for (String videoID : completion) {
                writer.writeUTF(videoID);
            }
            writer.close();
            out.close();
        } catch (Exception e) {
            Log.e("Gartavex", "Unable to save data", e);
        }
    }

    public boolean isVideoCompleted(String videoID) {
        return completion.contains(videoID);
    }

    /**
     * Returns true only for a newly added ID. A duplicate returns false and skips the file write.
     */
    public boolean setVideoCompleted(String videoID) {
        if (completion.contains(videoID)) {
            return false;
        }
        completion.add(videoID);
        saveCompetion();
        return true;
    }
}
