/*
 * Exposes saveFile to JavaScript in a WebView and saves in two steps. saveFile decodes the Base64
 * data into lastFileData and opens the system document picker. downloadFile then writes the stored
 * data to whatever Uri it is given. Without a picker, saveFile writes straight to the app's
 * external downloads folder. Failures reach the owner only when it implements
 * StandardErrorHandler; otherwise they are dropped.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.NetworkError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WebAppInterface {
    /**
     * owner is checked for StandardErrorHandler when an error occurs; activity launches the
     * picker, and context opens files and shows toasts.
     */
    private Object owner;
    private Activity activity;
    private Context context;
    private String lastFile;
    private byte[] lastFileData;

    /**
     * Reads the activity and context once, at construction, so later changes to the fragment's
     * attachment are not seen here.
     */
    public WebAppInterface(Fragment frag) {
        owner = frag;
        activity = frag.getActivity();
        context = frag.getContext();
    }

    public WebAppInterface(Activity act) {
        owner = act;
        activity = act;
        context = act;
    }

    /**
     * Each call overwrites lastFile and lastFileData, so downloadFile can only write the most
     * recent file. Invalid Base64 throws and goes to the error handler below.
     */
    @JavascriptInterface
    public void saveFile(String base64Data, String filename) {
        try {
            lastFile = filename;
            lastFileData = Base64.decode(base64Data, 0);
            // The MIME type comes from the name's extension, falling back to
            // application/octet-stream when the extension is unknown or missing.
            String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
            String mimetype = null;
            if (ext != null) {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            if (mimetype == null) {
                mimetype = "application/octet-stream";
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_TITLE, filename);
            intent.setType(mimetype);
            context.getPackageManager();
            try {
                activity.startActivityForResult(intent, Constants.REQUEST_DOWNLOAD_FILE);
            } catch (ActivityNotFoundException e) {
                // no document picker available, save into the app's downloads folder instead
                File outFileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File outFile = new File(outFileDir, filename);
                // Rejects names such as "../x" that would resolve outside the downloads folder,
                // throwing so the handler below reports it.
                if (!isInsideFolder(outFileDir, outFile)) {
                    throw new IOException("Invalid file name: " + filename);
                }
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    if (null != lastFileData) {
                        fos.write(lastFileData);
                    }
                    fos.close();
                    Toast.makeText(context, R.string.label_file_saved, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Throwable e) {
            if (owner instanceof StandardErrorHandler) {
                StandardErrorHandler errhandler = (StandardErrorHandler)owner;
                errhandler.handleNetworkError(new NetworkError(e), null);
            }
        }
    }

    /**
     * Adds a trailing separator to the base path so a sibling such as "Download2" does not count
     * as inside "Download". A null dir falls back to the current working directory.
     */
    private static boolean isInsideFolder(File dir, File file) throws IOException {
        String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Writes whatever the last saveFile stored; with no earlier saveFile the data is null, and the
     * resulting exception goes to the handler like any other failure.
     */
    public void downloadFile(Uri uri) {
        try {
            OutputStream os = context.getContentResolver().openOutputStream(uri, "w");
            os.write(lastFileData);
            os.close();
            uri.getLastPathSegment();
            Toast.makeText(context, R.string.label_file_saved, Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            if (owner instanceof StandardErrorHandler) {
                StandardErrorHandler errhandler = (StandardErrorHandler)owner;
                errhandler.handleNetworkError(new NetworkError(e), null);
            }
        }
    }
}
