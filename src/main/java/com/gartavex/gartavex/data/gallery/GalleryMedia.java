package com.gartavex.gartavex.data.gallery;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * One gallery entry. The type tells how it opens: "photo" (the default), "video", "360 Video" or
 * "link", which opens its own url. The asset stays null when "asset" is missing.
 */
public class GalleryMedia {
    private int id;
    private String title;
    private String type;
    private String url;
    private GalleryMediaAsset asset;

    public GalleryMedia(JSONObject json) {
        id = json.optInt("id");
        title = JSONUtils.getStringWithNull(json, "title");
        type = JSONUtils.getStringWithNull(json, "type", "photo");
        url = JSONUtils.getStringWithNull(json, "url");

        JSONObject assetJSON = json.optJSONObject("asset");
        if (assetJSON != null)
            asset = new GalleryMediaAsset(assetJSON);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public GalleryMediaAsset getAsset() {
        return asset;
    }

    /**
     * The url the entry links to, for direct links.
     */
    public String getGalleryMediaURL() {
        return url;
    }

    /**
     * The asset's poster thumbnail, else the asset itself; null without an asset.
     */
    public String getThumbnailUrl() {
        if (asset == null)
            return null;
        // A poster with no "thumbnail" key falls through to the asset url.
        if (asset.getThumbnail() != null)
            return asset.getThumbnail();
        return asset.getAssetUrl();
    }

    public boolean isVideo() {
        // Exact match apart from case: "360 Video" is not a video here, only spherical.
        return "video".equalsIgnoreCase(type);
    }

    public boolean isSpherical() {
        // Matches the server's "360 Video" in any case, but the space must be there.
        return "360 video".equalsIgnoreCase(type);
    }

    public boolean isDirectLink() {
        return "link".equalsIgnoreCase(type);
    }

    /**
     * Only an asset whose status is "ready" has finished processing and can be shown.
     */
    public boolean isReady() {
        // A null status never equals "ready", so an asset without a status counts as not ready.
        return asset != null && "ready".equalsIgnoreCase(asset.getStatus());
    }
}
