/*
 * Builds a read-only view of a guide from a JSON response and accepts either a wrapper holding a
 * "data" object or the guide object itself. The constructor reads the scalar fields first. It then
 * turns the "media" object into a map from key to GartavexMediaFile and the "sections" array into
 * ProviderSubsection objects, each parsed by its own constructor. After construction the getters
 * only hand back what the constructor stored.
 */
package com.gartavex.gartavex.data.providers;

import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideData {
    private int id;
    private String resourceName;
    private String title;
    private String tagline;
    private boolean favorite;
    private int titleColor;
    private HashMap<String, GartavexMediaFile> media;
    private ProviderSubsection[] sections;

    /**
     * Unwraps "data" when it is present, so both {"data":{...}} and {...} are read the same way. A
     * "data" value that is not an object is ignored and the outer object is read instead. Missing
     * numbers and flags fall back to the org.json defaults of 0 and false.
     */
    public GuideData(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            json = data;
        }
        if (json != null) {
            id = json.optInt("id");
            resourceName = JSONUtils.getStringWithNull(json, "resource_name");
            title = JSONUtils.getStringWithNull(json, "title");
            tagline = JSONUtils.getStringWithNull(json, "tagline");
            favorite = json.optBoolean("favorite");
            titleColor = ColorUtils.parseColor(json.optString("title_color", "#FFFFFF"), 1.0);

            // Each media entry whose value is not a JSON object is skipped, so
            // {"hero":{...},"x":5} yields one entry. The HashMap does not keep the JSON key order.
            media = new HashMap<>();
            JSONObject mediaObjects = json.optJSONObject("media");
            if (mediaObjects != null) {
                Iterator<String> keyIter = mediaObjects.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    JSONObject mediaJson = mediaObjects.optJSONObject(key);
                    if (mediaJson != null) {
                        media.put(key, new GartavexMediaFile(mediaJson));
                    }
                }
            }

            ArrayList<ProviderSubsection> subsectionList = new ArrayList<>();
            JSONArray subsectionObjects = json.optJSONArray("sections");
            if (subsectionObjects != null) {
                int count = subsectionObjects.length();
                for (int i = 0; i < count; i++) {
                    JSONObject subsectionJSON = subsectionObjects.optJSONObject(i);
                    if (subsectionJSON != null) {
                        subsectionList.add(new ProviderSubsection(subsectionJSON));
                    }
                }
            }
            // Sections keep the JSON array order and non-object entries are dropped, so [{...}, 5,
            // {...}] gives an array of two.
            sections = subsectionList.toArray(new ProviderSubsection[subsectionList.size()]);
        }
    }

    public int getId() {
        return id;
    }

    public String getResourceName() {
        return resourceName;
    }

    public HashMap<String, GartavexMediaFile> getMedia() {
        return media;
    }

    public ProviderSubsection[] getSections() {
        return sections;
    }

    public String getTagline() {
        return tagline;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
