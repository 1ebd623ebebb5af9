/*
 * Parses one section of a provider page into public final fields, including its list of
 * subsections. Whether it is a support section is decided once, in the constructor, from the
 * "type" string.
 */
package com.gartavex.gartavex.data.providers;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderSection {
    public final int id;
    public final String title;
    public final String blurb;
    public final String type;
    public final int order;
    public final boolean supportSection;
    public final ProviderSubsection[] subsections;

    public ProviderSection(JSONObject json) {
        id = json.optInt("id");
        title = JSONUtils.getStringWithNull(json, "title");
        blurb = JSONUtils.getStringWithNull(json, "blurb");
        type = JSONUtils.getStringWithNull(json, "type");
        order = json.optInt("order");
        // The match ignores case and tolerates a missing type: "Support" gives true, while a null
        // type gives false because equalsIgnoreCase(null) returns false.
        supportSection = "support".equalsIgnoreCase(type);
        // Subsections keep the JSON array order, not their own "order" values, and non-object
        // entries are skipped.
        List<ProviderSubsection> subsectionList = new ArrayList<>();
        JSONArray subsectionObjects = json.optJSONArray("subsections");
        if (subsectionObjects != null) {
            int count = subsectionObjects.length();
            for (int i = 0; i < count; i++) {
                JSONObject subsectionJSON = subsectionObjects.optJSONObject(i);
                if (subsectionJSON != null) {
                    subsectionList.add(new ProviderSubsection(subsectionJSON));
                }
            }
        }
        subsections = subsectionList.toArray(new ProviderSubsection[subsectionList.size()]);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBlurb() {
        return blurb;
    }

    public int getOrder() {
        return order;
    }

    /**
     * The field is final, but the array returned here is the same object, so its elements can
     * still be replaced by any caller.
     */
    public ProviderSubsection[] getSubsections() {
        return subsections;
    }

    public boolean isSupportSection() {
        return supportSection;
    }
}
