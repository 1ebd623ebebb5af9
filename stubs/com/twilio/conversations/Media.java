// Stand-in for com.twilio.conversations.Media of the Twilio Conversations Android SDK (not served
// here): one attachment held in the in-process service's media store (a temp file).
package com.twilio.conversations;

import java.io.File;

public class Media {

    final String sid;
    final String contentType;
    final String filename;
    final long size;
    final File file;

    Media(String sid, String contentType, String filename, long size, File file) {
        this.sid = sid;
        this.contentType = contentType;
        this.filename = filename;
        this.size = size;
        this.file = file;
    }

    public String getSid() {
        return sid;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }
}
