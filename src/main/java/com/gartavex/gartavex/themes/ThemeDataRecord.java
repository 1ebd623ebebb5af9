/*
 * Bundles a light and a dark ApplicationScheme with a font name and a map of media URLs, built
 * either from theme JSON or from the built-in fallback colors. defaultTheme() loads the bundled
 * raw resource once and caches the result in a static field, falling back to the built-in record
 * on any error. parse sends a null root to a new fallback record without touching that cache.
 */
package com.gartavex.gartavex.themes;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.gallery.GalleryMedia;
import com.gartavex.gartavex.utils.JSONUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is a simple record holder that holds a light and dark color scheme on top of a font and
 * the media urls. A Theme holds only the one color scheme that is currently active.
 */

public class ThemeDataRecord {

    /**
     * Cached default theme, loaded from the raw resource or built from the fallback colors
     */
    private static ThemeDataRecord defaultThemeData = null;

    public final ApplicationScheme light;
    public final ApplicationScheme dark;
    public final String font;
    public final Map<String, String> media;

    public final boolean defaultTheme;

    /**
     * Reads in 4096-byte chunks until read reports the end of the stream, then closes the stream
     * and decodes the bytes as UTF-8.
     */
    private static String readInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x1000];
        int length;
        while ((length = in.read(buffer)) > 0) {
            result.write(buffer, 0, length);
        }
        in.close();
        return result.toString("UTF-8");
    }

    public static ThemeDataRecord parse(JSONObject root) {
        if (root == null) return new ThemeDataRecord(); //default theme
        return new ThemeDataRecord(root);
    }

    private ThemeDataRecord(JSONObject root) {

        // Both schemes read the same "colors" object, each taking its own mode's entry.
        JSONObject color = root.optJSONObject("colors");
        light = new ApplicationScheme(color, false);
        dark = new ApplicationScheme(color, true);

        font = JSONUtils.getStringWithNull(root, "font");

        media = new HashMap<>();
        JSONObject mediaRoot = root.optJSONObject("media");
        if (mediaRoot != null) {
            // Each media entry whose value is an object becomes a key-to-asset-URL pair via
            // GalleryMedia; entries whose value is not an object are skipped.
            Iterator<String> mediaKey = mediaRoot.keys();
            while (mediaKey.hasNext()) {
                String key = mediaKey.next();
                JSONObject item = mediaRoot.optJSONObject(key);
                if (item != null) {
                    media.put(key, new GalleryMedia(item).getAsset().getAssetUrl());
                }
            }
        }

        defaultTheme = false;
    }

    private ThemeDataRecord() {
        light = new ApplicationScheme(false);
        dark = new ApplicationScheme(true);

        font = "system";
        // null rather than empty; ThemeStore checks for null before looking up a logo.
        media = null;

        defaultTheme = true;
    }

    public static ThemeDataRecord defaultTheme() {
        // Once set, the cached record, whether from the resource or the fallback, is returned on
        // every later call.
        if (defaultThemeData != null) return defaultThemeData;
        try {
            InputStream textFile = MainApplication.getContext().getResources().openRawResource(R.raw.default_theme);

            String json = readInputStream(textFile);
            // The cast throws if the resource's top-level value is not an object, and that error
            // reaches the catch below just like a read or parse error.
            defaultThemeData = ThemeDataRecord.parse((JSONObject) new JSONTokener(json).nextValue());
        } catch (Throwable t) {

            // Catching Throwable also covers a null context and a missing resource.
            defaultThemeData = new ThemeDataRecord();
        }
        return defaultThemeData;
    }


}
