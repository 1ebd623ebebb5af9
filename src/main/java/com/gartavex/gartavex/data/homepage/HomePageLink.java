/*
 * Turns one link entry of a home-page component into an immutable object, copying its display,
 * icon, URL and completion fields and building a map of named media files. It implements
 * VideoPage.Data by exposing media, title, url and id through getters, so the same parsed link can
 * be handed to a video page directly.
 */
package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.components.homepage.impl.VideoPage;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class HomePageLink implements VideoPage.Data {

    //region internal members

    public final String broadcastChannel;

    public final String icon;

    public final String iconColor;

    public final String iconStyle;

    public final int id;

    public final String internalDescription;

    public final boolean referenceTokenAllowed;

    public final String subtitle;

    public final String title;

    public final String url;

    public final String urlType;

    public final String completionEndpoint;

    public final boolean completed;

    public final HashMap<String, GartavexMediaFile> media;

    //endregion

    //regions constructors

    public HomePageLink(@NonNull JSONObject data) {

        this.broadcastChannel = JSONUtils.getStringWithNull(data, "broadcast_channel");
        this.icon = JSONUtils.getStringWithNull(data, "icon");
        this.iconColor = JSONUtils.getStringWithNull(data, "icon_color");
        this.iconStyle = JSONUtils.getStringWithNull(data, "icon_style");
        this.id = data.optInt("id");
        this.internalDescription = JSONUtils.getStringWithNull(data, "internal_description");
        // optBoolean gives false when the key is missing or cannot be read as a boolean, so
        // referenceTokenAllowed and completed default to false.
        this.referenceTokenAllowed = data.optBoolean("reference_token_allowed");
        this.subtitle = JSONUtils.getStringWithNull(data, "subtitle");
        this.title = JSONUtils.getStringWithNull(data, "title");
        this.url = JSONUtils.getStringWithNull(data, "url");
        this.urlType = JSONUtils.getStringWithNull(data, "url_type");
        this.completionEndpoint = JSONUtils.getStringWithNull(data, "completion_endpoint");
        this.completed = data.optBoolean("completed");

        // Never null; stays empty when "media" is absent or holds no object values.
        this.media = new HashMap<>();

        final JSONObject mediaObject = data.optJSONObject("media");

        if (mediaObject != null) {

            final Iterator<?> keys = mediaObject.keys();

            while (keys.hasNext()) {

                // keys() is iterated through a wildcard iterator here, so each key is cast back to
                // String.
                final String key = (String) keys.next();

                // Values that are not JSON objects are skipped, e.g. {"a":{...},"b":5} yields a
                // map with only "a".
                JSONObject object = mediaObject.optJSONObject(key);

                if (object != null) {
                    media.put(key, new GartavexMediaFile(object));
                }

            }
        }

    }

    /**
     * Returns the field itself, not a copy, so callers that modify the map change this link's
     * media.
     */
    @Override
    public HashMap<String, GartavexMediaFile> getMedia() {
        return media;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getId() {
        return id;
    }

    //endregion

}
