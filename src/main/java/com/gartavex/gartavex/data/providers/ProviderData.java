/*
 * Parses a provider page from a JSON response whose fields must sit under a "data" object. The
 * constructor copies the text and colour fields and builds the optional category and service
 * provider from nested objects. It maps the "media" keys to GartavexMediaFile objects and turns
 * "sections" into ProviderSection objects, which build their own subsections in turn.
 * hasSupportTab then scans those sections for one whose type marks it as support.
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

public class ProviderData {
    private int id;
    private String resourceName;
    private String title;
    private String tagline;
    private String ctaTitle;
    private String ctaLink;
    private boolean favorite;
    private int ctaColor;
    private int taglineColor;
    private ProviderCategory category;
    private ProviderInfo serviceProvider;
    private HashMap<String, GartavexMediaFile> media;
    private ProviderSection[] sections;

    /**
     * Only the nested "data" object is read. When it is absent or is not an object, every field
     * keeps its Java default: the strings, category, service provider, media and sections all stay
     * null, and the ints and the flag are 0 and false.
     */
    public ProviderData(JSONObject json) {
        JSONObject dataJson = json.optJSONObject("data");
        if (dataJson != null) {
            id = dataJson.optInt("id");
            resourceName = JSONUtils.getStringWithNull(dataJson, "resource_name");
            title = JSONUtils.getStringWithNull(dataJson, "title");
            tagline = JSONUtils.getStringWithNull(dataJson, "tagline");
            ctaTitle = JSONUtils.getStringWithNull(dataJson, "cta_title");
            ctaLink = JSONUtils.getStringWithNull(dataJson, "cta_link");
            favorite = dataJson.optBoolean("favorite");
            // optString returns the given fallback string only when the key is absent, so a value
            // that is present reaches parseColor unchanged even if it is empty.
            ctaColor = ColorUtils.parseColor(dataJson.optString("cta_color", "#000000"), 1.0);
            taglineColor = ColorUtils.parseColor(dataJson.optString("tagline_color", "#FFFFFF"), 1.0);

            // category and serviceProvider stay null when their keys are missing or hold
            // non-objects, so callers must null-check them.
            JSONObject categoryJson = dataJson.optJSONObject("category");
            if (categoryJson != null) {
                category = new ProviderCategory(categoryJson);
            }

            JSONObject serviceProviderJson = dataJson.optJSONObject("service_provider");
            if (serviceProviderJson != null) {
                serviceProvider = new ProviderInfo(serviceProviderJson);
            }

            media = new HashMap<>();
            JSONObject mediaObjects = dataJson.optJSONObject("media");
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

            // Section order follows the JSON array, and non-object entries are dropped rather than
            // leaving gaps in the array.
            ArrayList<ProviderSection> sectionList = new ArrayList<>();
            JSONArray sectionObjects = dataJson.optJSONArray("sections");
            if (sectionObjects != null) {
                int count = sectionObjects.length();
                for (int i = 0; i < count; i++) {
                    JSONObject sectionJSON = sectionObjects.optJSONObject(i);
                    if (sectionJSON != null) {
                        sectionList.add(new ProviderSection(sectionJSON));
                    }
                }
            }
            sections = sectionList.toArray(new ProviderSection[sectionList.size()]);
        }
    }

    /**
     * Returns true at the first section flagged as support, and false when no section is flagged,
     * including when the sections array is empty. It iterates the sections field, so it expects a
     * constructor that found a "data" object.
     */
    public boolean hasSupportTab() {
        for (ProviderSection section : sections) {
            if (section.isSupportSection()) {
                return true;
            }
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getTitle() {
        return title;
    }

    public ProviderCategory getCategory() {
        return category;
    }

    public HashMap<String, GartavexMediaFile> getMedia() {
        return media;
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

    public boolean isFavorite() {
        return favorite;
    }

    public ProviderSection[] getSections() {
        return sections;
    }

    public ProviderInfo getServiceProvider() {
        return serviceProvider;
    }
}
