/*
 * Static pass-through wrappers for three platform calls: creating a NotificationChannel,
 * registering a BroadcastReceiver on a MediaPlayerService with a flags argument, and setting the
 * content MIME types an EditorInfo accepts. None of them adds checks or keeps state.
 */
package com.gartavex.gartavex.utils;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.inputmethod.EditorInfo;

import com.gartavex.gartavex.service.MediaPlayerService;

public final class ApiCompat {

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns whatever registerReceiver returns, which is the current sticky broadcast matching
     * the filter, or null.
     */
    public static Intent registerReceiverWithFlags(MediaPlayerService context, BroadcastReceiver receiverWithLivePermission, IntentFilter filter, int flag) {
        return context.registerReceiver(receiverWithLivePermission, filter, flag);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
