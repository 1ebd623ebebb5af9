/*
 * Reads only the byte range an AssetFileDescriptor describes, from its start offset for its
 * declared length. It closes the descriptor together with the stream.
 */
package com.gartavex.gartavex.utils;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class BoundedInputStream extends FilterInputStream {

    AssetFileDescriptor afd;
    private long remain;

    public BoundedInputStream(AssetFileDescriptor afd) throws IOException {
        super(new FileInputStream(afd.getFileDescriptor()));
        this.afd = afd;
        // FilterInputStream.skip goes straight to the file stream, so moving to the start offset
        // is not counted against the bound, which is set only afterwards.
        skip(afd.getStartOffset());
        this.remain = afd.getDeclaredLength();
        if (this.remain  == AssetFileDescriptor.UNKNOWN_LENGTH) {
            // An unknown length caps reads at Integer.MAX_VALUE bytes.
            this.remain = Integer.MAX_VALUE;
        }
    }

    private byte[] singleByteBuffer = new byte[1];

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read()
            throws IOException {
        int reslt = read(singleByteBuffer, 0, 1);
        if (reslt < 1) return -1;
        return 0xFF & singleByteBuffer[0];
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // Returns -1 once the bound is exhausted.
        if (len <= 0) return 0;
        if (remain <= 0) return -1;
        // Clamps the request so no read crosses the end of the range. For example, with 10 bytes
        // left and len 4096, at most 10 bytes are read.
        if (len > remain) len = (int)remain;
        int res = super.read(b, off, len);
        remain -= res;
        return res;
    }

    @Override
    public void close() throws IOException {
        super.close();
        afd.close();
    }

}
