/*
 * Manages chat media in the app cache directory and decodes cached images into scaled,
 * EXIF-rotated bitmaps off the main thread. Media files are named from the media SID:
 * "<sid>_sid.download" while downloading and "<sid>_sid.<ext>" once stored. Files this device
 * uploaded are mapped in memory instead. Decoded bitmaps are memoised per file and size in a
 * CacheTable shared between the caller's thread and the AsyncTask worker, and guarded by
 * synchronising on it.
 */
package com.gartavex.gartavex.twilio.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.utils.CacheTable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class ChatMediaCache {

    public final static ChatMediaCache shared = new ChatMediaCache();
    private final static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    public interface OnBitmapLoaded {
        void finishLoading(File file, Bitmap bitmap);
    }

    /**
     * Maps a media SID to the local file it was uploaded from, so the sender's own copy is used
     * without a cache-directory lookup.
     */
    private final HashMap<String,File> uploadCache = new HashMap<>();
    /**
     * Keyed by file plus requested size, so one image asked for at two sizes is decoded and cached
     * twice.
     */
    private final CacheTable<LoadBitmapParams,Bitmap> bitmapCache = new CacheTable<>();

    private ChatMediaCache() {
    }

    private File getCacheDir() {
        return MainApplication.getContext().getCacheDir();
    }

    /**
     * The upload map is checked first. Otherwise the cache directory is scanned for a name that,
     * after its last extension is removed, matches "<sid>_sid" ignoring case. For example, sid
     * "ME1" matches "ME1_sid.jpg" but not "ME1_sid.download". Returns the first match or null.
     */
    public File getCachedFile(String mediaSID) {
        File uploadFile;
        if (null != (uploadFile = uploadCache.get(mediaSID)))
            return uploadFile;
        final String fileStart = mediaSID + "_sid";
        File[] foundFiles = getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // In-progress downloads are skipped, so a half-written file is never returned as
                // cached.
                if (name.endsWith(".download"))
                    return false;
                int point = name.lastIndexOf('.');
                if (-1 != point)
                    name = name.substring(0, point);
                return name.equalsIgnoreCase(fileStart);
            }
        });
        if (0 == foundFiles.length)
            return null;
        return foundFiles[0];
    }

    public void mediaSIDUploaded(String mediaSID, File file) {
        uploadCache.put(mediaSID, file);
    }

    /**
     * The ".tmp" suffix makes the file a target for cleanupTemporaryFiles, and the leading "_"
     * keeps it from matching a "<sid>_sid" name.
     */
    public File createRandomTemporaryFile() {
        String name = "_" + UUID.randomUUID().toString() + ".tmp";
        return new File(getCacheDir(), name);
    }

    /**
     * Deletes every file in the cache directory ending in ".tmp", whether or not this class
     * created it.
     */
    public void cleanupTemporaryFiles() {
        File[] tmpFiles = getCacheDir().listFiles((dir, name) -> name.endsWith(".tmp"));
        for (File file : tmpFiles )
            file.delete();
    }

    /**
     * Download target whose ".download" suffix hides it from getCachedFile until it is renamed or
     * replaced.
     */
    public File createTempFile(String mediaSID) {
        String name = mediaSID + "_sid.download";
        return new File(getCacheDir(), name);
    }

    /**
     * The extension comes from MimeTypeMap, so the stored name carries the file type; "image/png",
     * for example, normally maps to "png".
     */
    public File createNewFile(String mediaSID, String mimeType) {
        String name = mediaSID + "_sid." + mimeTypeMap.getExtensionFromMimeType(mimeType);
        return new File(getCacheDir(), name);
    }

    /**
     * The callback can run twice: once at once, on the calling thread, with a cached bitmap, and
     * again when the background decode finishes. The decode runs even on a cache hit. A width or
     * height of 0 selects the 512x512 default in getBitmap.
     */
    public void getBitmapAsync(File file, int maxWidth, int maxHeight, OnBitmapLoaded onLoaded) {

        LoadBitmapParams loadBitmapParams = new LoadBitmapParams(file, maxWidth, maxHeight);

        //  Report a cached bitmap right away if we've already got it
        synchronized (bitmapCache) {
            Bitmap bitmap = bitmapCache.get(loadBitmapParams);
            if (null != bitmap)
                onLoaded.finishLoading(file, bitmap);
        }

        //  Start a load task no matter what
        LoadBitmapTask loadBitmapTask = new LoadBitmapTask(onLoaded);
        loadBitmapTask.execute(loadBitmapParams);
    }

    /**
     * Cache key and task argument: equal when file, width and height all match.
     */
    private static class LoadBitmapParams {

        private File file;
        private int width;
        private int height;

        public LoadBitmapParams(File file, int width, int height) {
            this.file = file;
            this.width = width;
            this.height = height;
        }

        public File getFile() {
            return file;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LoadBitmapParams that = (LoadBitmapParams) o;
            return width == that.width &&
                    height == that.height &&
                    file.equals(that.file);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, width, height);
        }
    }

    /**
     * Carries the file back with its bitmap, which may be null, so the callback can tell which
     * request finished.
     */
    private static class TaskReturn {

        private final File file;
        private final Bitmap bitmap;

        TaskReturn(File file, Bitmap bitmap) {
            this.file = file;
            this.bitmap = bitmap;
        }
    }

    private class LoadBitmapTask extends AsyncTask<LoadBitmapParams,Void,TaskReturn> {

        private OnBitmapLoaded callback;

        LoadBitmapTask(OnBitmapLoaded callback) {
            this.callback = callback;
        }

        /**
         * Runs on the AsyncTask worker thread. Only a successful decode is cached, so a missing or
         * unreadable file is retried on the next request.
         */
        @Override
        protected TaskReturn doInBackground(LoadBitmapParams... params) {
            LoadBitmapParams loadBitmapParams = params[0];
            Bitmap bitmap = getBitmap(loadBitmapParams.getFile(), loadBitmapParams.getWidth(), loadBitmapParams.getHeight());
            if (null != bitmap)
                synchronized (bitmapCache) {
                    bitmapCache.put(loadBitmapParams, bitmap);
                }
            return new TaskReturn(loadBitmapParams.file, bitmap);
        }

        /**
         * Runs on the main thread and passes the bitmap through even when it is null.
         */
        @Override
        protected void onPostExecute(TaskReturn taskReturn) {
            callback.finishLoading(taskReturn.file, taskReturn.bitmap);
        }
    }

    private static Bitmap getBitmap(File file, int maxWidth, int maxHeight) {
        if (null == file)
            return null;

        if (!file.exists())
            return null;

        String absoluteFilename = file.getAbsolutePath();
        // 512x512 is used unless both limits are non-zero; one zero limit resets both to the
        // default.
        int width = 512;
        int height = 512;
        if ((0 != maxWidth) && (0 != maxHeight)) {
            width = maxWidth;
            height = maxHeight;
        }

        // A file without readable EXIF data is treated as unrotated.
        int imgOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            imgOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException ioException) {
            //  Ignore and use normal
        }

        // The first pass reads only the image dimensions, without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absoluteFilename, options);

        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;

        // Integer division gives the downscale factor per axis, and the smaller one is used so
        // neither side drops below its limit. For example, 4000x3000 with 512x512 gives 7 and 5,
        // so 5. A 300x200 image gives 0, which BitmapFactory treats as no subsampling.
        int sampleWidth = imgWidth / width;
        int sampleHeight = imgHeight / height;
        int sampleSize = Math.min(sampleWidth, sampleHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(absoluteFilename, options);
        if (null == bitmap)
            return null;

        // Only 90, 180 and 270 degree rotations change the matrix. Any other non-normal
        // orientation leaves it as the identity, so the bitmap is copied without rotation.
        if (imgOrientation != ExifInterface.ORIENTATION_NORMAL) {

            Matrix matrix = new Matrix();
            switch (imgOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            bitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }


}
