/*
 * Wraps another stream and adds every byte returned by its read methods to a running CRC32.
 * Calling getCRCValue after reading to the end gives the checksum of the whole stream. Other
 * stream operations pass straight to the wrapped stream.
 */
package com.gartavex.gartavex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC32 Computing InputStream
 */
public class CRC32InputStream extends InputStream{
    private InputStream inputStream;
    private CRC32 crc32;
    public CRC32InputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        this.crc32 = new CRC32();
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        // Single-byte reads go through the array read so the byte also enters the checksum. End of
        // stream or a zero-byte read returns -1.
        if (buffer.length==read(buffer, 0, 1)) return 0xFF & buffer[0];
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int length = inputStream.read(b,off,len);
        // Only bytes actually delivered are added; -1 at end of stream adds nothing.
        if (length>0) {
            crc32.update(b, off, length);
        }
        return length;
    }

    public long getCRCValue() {
        return this.crc32.getValue();
    }

    // For all others pass on
    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes bypass the checksum and are not included in the value.
        return inputStream.skip(n);
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public synchronized void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

}
