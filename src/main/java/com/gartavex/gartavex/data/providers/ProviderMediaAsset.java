/*
 * Describes one media asset parsed from JSON: its text fields, the thumbnail and animated values
 * of an optional poster, and a map of named renditions. equals and hashCode cover all eight
 * fields, so two assets parsed from identical JSON are equal. This lets them serve as set members
 * or map keys.
 */
package com.gartavex.gartavex.data.providers;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ProviderMediaAsset {
    private String status;
    private String format;
    private String title;
    private String caption;
    private String url;
    private String thumbnail;
    private String animated;
    private HashMap<String, String> renditions;

    public ProviderMediaAsset(JSONObject json) {
        status = JSONUtils.getStringWithNull(json, "status");
        format = JSONUtils.getStringWithNull(json, "format");
        title = JSONUtils.getStringWithNull(json, "title");
        caption = JSONUtils.getStringWithNull(json, "caption");
        url = JSONUtils.getStringWithNull(json, "url");

        // Without a "poster" object, thumbnail and animated both stay null.
        JSONObject posterObject = json.optJSONObject("poster");
        if (posterObject != null) {
            thumbnail = JSONUtils.getStringWithNull(posterObject, "thumbnail");
            animated = JSONUtils.getStringWithNull(posterObject, "animated");
        }

        // renditions is always created, even when there is no "renditions" key. This lets equals
        // and hashCode call its methods without a null check.
        renditions = new HashMap<>();
        JSONObject renditionsObject = json.optJSONObject("renditions");
        if (renditionsObject != null) {
            Iterator<String> keyIter = renditionsObject.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                // optString turns a non-string value into text, so {"720p":720} stores "720" under
                // the key "720p".
                String value = renditionsObject.optString(key);
                if (value != null) {
                    renditions.put(key, value);
                }
            }
        }
    }

    /**
     * Compares each string field in a null-safe way, where two nulls count as equal, and returns
     * false at the first difference. renditions is compared last using map equality, which ignores
     * key order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProviderMediaAsset that = (ProviderMediaAsset) o;
        if (status != null ? !status.equals(that.status) : that.status != null) {
            return false;
        }
        if (format != null ? !format.equals(that.format) : that.format != null) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (caption != null ? !caption.equals(that.caption) : that.caption != null) {
            return false;
        }
        if (url != null ? !url.equals(that.url) : that.url != null) {
            return false;
        }
        if (thumbnail != null ? !thumbnail.equals(that.thumbnail) : that.thumbnail != null) {
            return false;
        }
        if (animated != null ? !animated.equals(that.animated) : that.animated != null) {
            return false;
        }
        return renditions.equals(that.renditions);
    }

    /**
     * Combines the fields in the same order as equals, multiplying by 31 at each step and counting
     * a null as 0, so equal assets always get equal codes. For example, with only status "ready"
     * set and an empty map, the result is "ready".hashCode() multiplied by 31 seven times, plus
     * zeros, in overflowing int arithmetic.
     */
    @Override
    public int hashCode() {
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (format != null ? format.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        result = 31 * result + (animated != null ? animated.hashCode() : 0);
        result = 31 * result + renditions.hashCode();
        return result;
    }

    public String getStatus() {
        return status;
    }

    public String getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAnimated() {
        return animated;
    }

    /**
     * Returns the map itself, so entries a caller adds or removes also change this asset's
     * equality and hash code.
     */
    public HashMap<String, String> getRenditions() {
        return renditions;
    }
}
