package com.gartavex.gartavex.network;

import com.caverock.androidsvg.SVG;

import java.io.IOException;
import java.io.InputStream;

/**
 * Load and cache images on background threads and callback once they've been downloaded so we
 * can display them as SVGs.  Concurrent requests for the same URL share a single download.
 */
public class SVGImageCache extends LoaderCache<SVG> {
    public static final SVGImageCache shared = new SVGImageCache();

    /**
     * Callback interface for loaded image URLs
     */
    public interface Callback extends LoaderCache.Callback<SVG> {}

    private SVGImageCache() {}

    @Override
    public SVG createFromInputStream(InputStream inputStream) throws IOException {
        try {
            return SVG.getFromInputStream(inputStream);
        }
        catch (Exception ex) {
            // Every parser failure is turned into an IOException, which loadObject treats as a
            // failed load.
            throw new IOException("Unable to read SVG file",ex);
        }
    }
}
