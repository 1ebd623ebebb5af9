/*
 * Parses one benefits record from a flat JSON object. String fields are copied directly, and the
 * optional "media" object becomes a map from each of its keys to a GartavexMediaFile. The map is
 * filled as a local HashMap and only then assigned to the final field, so it is empty, not null,
 * when "media" is missing or not an object.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class BenefitsRecord {
    public final String broadcastChannel;
    public final int id;
    public final String internalDescription;
    public final Map<String, GartavexMediaFile> media;
    public final String title;
    public final String subtitle;
    public final String url;
    public final String urlType;

    public BenefitsRecord(JSONObject data) {
        this.broadcastChannel = JSONUtils.getStringWithNull(data, "broadcast_channel");
        this.id = data.optInt("id");
        this.internalDescription = JSONUtils.getStringWithNull(data, "internal_description");
        this.title = JSONUtils.getStringWithNull(data, "title");
        this.subtitle = JSONUtils.getStringWithNull(data, "subtitle");
        this.url = JSONUtils.getStringWithNull(data, "url");
        this.urlType = JSONUtils.getStringWithNull(data, "url_type");

        // HashMap keeps no key order, so iterating media does not follow the order of keys in the
        // JSON.
        Map<String, GartavexMediaFile> medias = new HashMap<>();
        JSONObject externalMedia = data.optJSONObject("media");
        if (externalMedia != null) {
            Iterator<String> mediaNames = externalMedia.keys();
            while (mediaNames.hasNext()) {
                String mediaName = mediaNames.next();
                // An entry that is not an object yields null here and is still passed to
                // GartavexMediaFile under its key.
                JSONObject attributes = externalMedia.optJSONObject(mediaName);
                medias.put(mediaName, new GartavexMediaFile(attributes));
            }
        }
        this.media = medias;
    }
}
