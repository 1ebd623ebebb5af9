/*
 * Holds the string fields of one stored gallery file, all read once in the constructor and never
 * changed since there are no setters. Status and thumbnail have package-private getters because
 * GalleryMedia reads them: isReady compares the status with "ready", and getThumbnailUrl prefers
 * the thumbnail to the asset url.
 */
package com.gartavex.gartavex.data.gallery;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * The stored file behind a gallery entry; the thumbnail comes from the nested "poster" object.
 */
public class GalleryMediaAsset {
    private String status;
    private String format;
    private String title;
    private String caption;
    private String url;
    private String thumbnail;

    public GalleryMediaAsset(JSONObject json) {
        status = JSONUtils.getStringWithNull(json, "status");
        format = JSONUtils.getStringWithNull(json, "format");
        title = JSONUtils.getStringWithNull(json, "title");
        caption = JSONUtils.getStringWithNull(json, "caption");
        url = JSONUtils.getStringWithNull(json, "url");

        // Without a "poster" object the thumbnail stays null, so GalleryMedia.getThumbnailUrl
        // falls back to the asset url.
        JSONObject posterObject = json.optJSONObject("poster");
        if (posterObject != null)
            thumbnail = JSONUtils.getStringWithNull(posterObject, "thumbnail");
    }

    String getStatus() {
        return status;
    }

    String getThumbnail() {
        return thumbnail;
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

    public String getAssetUrl() {
        return url;
    }
}
