/*
 * Reads the display fields shared by guide, service provider, map layer and annotation search
 * results from one JSON object: size, link and call-to-action text, title, icon, colors and a map
 * of named media files. Each subclass passes its Type and supplies getDefaultSize(), which the
 * constructor calls when the size text is missing or unrecognized. Missing icon and background
 * colors become 0, while missing tagline and CTA colors take the inverse of the background color.
 * All fields are set once in the constructor and exposed through getters.
 */
package com.gartavex.gartavex.data.searchresult;

import static com.gartavex.gartavex.utils.JSONUtils.getStringWithNull;

import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.utils.ColorUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class CommonResult extends DataResult {
    private Result.Size size;
    private String endpoint;
    private String linkType;
    private String link;
    private String tagline;
    private String ctaTitle;
    private String ctaLink;
    private String title;
    private String url;
    private String icon;
    private int iconColor;
    private String iconType;
    private int backgroundColor;
    private int taglineColor;
    private int ctaColor;
    private HashMap<String, GartavexMediaFile> media;

    /**
     * This runs before the subclass constructor body, so getDefaultSize() must not rely on
     * subclass fields; the overrides shown return constants.
     */
    public CommonResult(Type type, JSONObject o) {
        super(type);

        String rawSize = getStringWithNull(o, "size");
        // Matching ignores case, so "Half" gives HALF_SIZE, while null or "large" falls to
        // getDefaultSize(): for example, HALF_SIZE for MapLayerResult and FULL_SIZE for
        // ServiceProviderResult.
        if ("full".equalsIgnoreCase(rawSize))
            size = Result.Size.FULL_SIZE;
        else if ("half".equalsIgnoreCase(rawSize))
            size = Result.Size.HALF_SIZE;
        else if ("quarter".equalsIgnoreCase(rawSize))
            size = Result.Size.QUARTER_SIZE;
        else
            size = getDefaultSize();

        endpoint = getStringWithNull(o, "endpoint");
        linkType = o.optString("link_type");
        link = o.optString("link");
        tagline = getStringWithNull(o, "tagline");
        // optString gives an empty string rather than null when cta_title or cta_link is absent.
        ctaTitle = o.optString("cta_title");
        ctaLink = o.optString("cta_link");

        // Common.
        title = getStringWithNull(o, "title");
        link = getStringWithNull(o, "link");
        linkType = getStringWithNull(o, "link_type");
        url = getStringWithNull(o, "url");

        String rawIconColor = getStringWithNull(o, "icon_color");
        // A missing icon color stays 0; every color in this constructor is parsed with 1.0 as the
        // second argument to parseColor.
        if (rawIconColor == null)
            iconColor = 0;
        else
            iconColor = ColorUtils.parseColor(rawIconColor, 1.0);

        // Note: Background color defaults to transparent. we WANT to treat this
        //       as a default, so if it's missing we'll set it to '0;
        String rawBackgroundColor = getStringWithNull(o, "background_color");
        if (rawBackgroundColor != null)
            backgroundColor = ColorUtils.parseColor(rawBackgroundColor, 1.0);
        else
            backgroundColor = 0;

        // We'll determine a "flipped" color.
        int invertedBackgroundColor = ColorUtils.invertColor(backgroundColor);


        // Tagline color, if absent, defaults to the inverted background color.
        String rawTaglineColor = getStringWithNull(o, "tagline_color");
        if (rawTaglineColor != null)
            taglineColor = ColorUtils.parseColor(rawTaglineColor, 1.0);
        else
            taglineColor = invertedBackgroundColor;

        // CTA color, if absent, defaults to the inverted background color.
        String rawCtaColor = getStringWithNull(o, "cta_color");
        if (rawCtaColor != null)
            ctaColor = ColorUtils.parseColor(rawCtaColor, 1.0);
        else
            ctaColor = invertedBackgroundColor;

        icon = getStringWithNull(o, "icon");
        iconType = getStringWithNull(o, "icon_type");

        media = new HashMap<>();
        JSONObject rawMedia = o.optJSONObject("media");
        if (rawMedia != null){
            // Only members whose value is a JSON object become media files, and other values are
            // skipped; a missing media member leaves an empty map rather than null.
            for (Iterator<String> it = rawMedia.keys(); it.hasNext(); ) {
                String key = it.next();

                JSONObject rawMediaFile = rawMedia.optJSONObject(key);
                if (rawMediaFile != null)
                    media.put(key, new GartavexMediaFile(rawMediaFile));
            }
        }
    }

    @Override
    public Size getSize() {
        return size;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getLink() {
        return link;
    }

    public String getTagline() {
        return tagline;
    }

    public int getTaglineColor() {
        return taglineColor;
    }

    public String getCtaTitle() {
        return ctaTitle;
    }

    public String getCtaLink() {
        return ctaLink;
    }

    public int getCtaColor() {
        return ctaColor;
    }

    public HashMap<String, GartavexMediaFile> getMedia() {
        return media;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public int getIconColor() {
        return iconColor;
    }

    public String getIconType() {
        return iconType;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gives the size used when the JSON size is missing or unrecognized; the constructor calls it.
     */
    protected abstract Size getDefaultSize();
}
