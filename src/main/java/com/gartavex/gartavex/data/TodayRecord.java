/*
 * Parses a paged response, turning each JSON object in the "data" array into a record through
 * PageDataRecord.create, with optional links and metadata alongside. Elements that are not objects
 * are skipped, so the list can be shorter than the array. Links and metadata stay null when their
 * keys are absent.
 */
package com.gartavex.gartavex.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayRecord {

    private ArrayList<PageDataRecord> pageData;
    private Links links;
    private MetaData metaData;

    public TodayRecord(JSONObject jsonObject) {

        // The list always exists, even when no data array is present.
        pageData = new ArrayList<>();
        links = null;
        metaData = null;

        JSONArray data = jsonObject.optJSONArray("data");
        if (data != null) {

            int length = data.length();

            for (int i = 0; i < length; i++) {
                JSONObject actData = data.optJSONObject(i);
                if (actData == null)
                    continue;

                pageData.add(PageDataRecord.create(actData));
            }
        }

        JSONObject linksJSON = jsonObject.optJSONObject("links");
        if (linksJSON != null) {
            this.links = new Links(linksJSON);
        }

        JSONObject metaJSON = jsonObject.optJSONObject("meta");
        if (metaJSON != null) {
            this.metaData = new MetaData(metaJSON);
        }

    }

    public ArrayList<PageDataRecord> getPageData() {
        return pageData;
    }

    public Links getLinks() {
        return links;
    }

    public MetaData getMetaData() {
        return metaData;
    }
}
