/*
 * Rewrites media URLs so their width, height and fit query parameters ask for a given size,
 * leaving parsing and rebuilding to URIComponents.
 */
package com.gartavex.gartavex.utils;

public class ImageURL
{
    /**
     * A width or height of zero removes that parameter rather than sending 0; isSquare sets
     * fit=crop, otherwise fit=clip.
     */
    public static String imageUrlWithSize(String url, int width, int height, boolean isSquare)
    {
        URIComponents components = new URIComponents(url);
        if (width == 0)
            components.deleteQueryValue("width");
        else
            components.setQueryValue("width", Integer.toString(width));
        if (height == 0)
            components.deleteQueryValue("height");
        else
            components.setQueryValue("height", Integer.toString(height));
        if (isSquare)
            components.setQueryValue("fit", "crop");
        else
            components.setQueryValue("fit", "clip");

        return components.toString();
    }

    /**
     * Changes only width: 0 removes it, and no fit parameter is set.
     */
    public static String videoUrlWithSize(String url, int width)
    {
        URIComponents components = new URIComponents(url);

        if (width == 0)
            components.deleteQueryValue("width");
        else
            components.setQueryValue("width", Integer.toString(width));

        return components.toString();
    }
}
