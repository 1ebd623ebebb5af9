/*
 * Serves one picked image for any query. Each query writes the fixed PNG bytes to picked.png in
 * the app's cache directory, then returns a one-row cursor holding that file's absolute path and
 * the image/png type. getType answers image/png for every URI. Insert, delete and update store
 * nothing.
 */
package com.gartavex.gartavex.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

/** The device's gallery as the app's chat reads a picked image: one PNG file with its path and type. */
public class GalleryProvider extends ContentProvider {
    public static final String AUTHORITY = "gallery.test";
    public static final Uri IMAGE = Uri.parse("content://" + AUTHORITY + "/images/1");
    /**
     * Decoded once when the class loads. Every query writes these same bytes.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPQqzUiCTGMahjVMHw1AAB63t0BySdljwAAAABJRU5ErkJggg==");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The URI, projection, selection, arguments and sort order are all ignored. The file is
        // rewritten on each query, so it exists even after the cache is cleared.
        File file = new File(getContext().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        } catch (IOException e) {
            // query cannot declare IOException, so a failed write is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // A caller reading the DATA column gets a filesystem path, not a stream.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});
        cursor.addRow(new Object[] {file.getAbsolutePath(), "image/png"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
