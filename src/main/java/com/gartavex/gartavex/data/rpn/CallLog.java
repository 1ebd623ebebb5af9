/*
 * Builds a read-only view of a call-log response from a JSON object with meta, links and data
 * members. The meta and links objects are wrapped when present and left null otherwise. Each data
 * element that is a JSON object becomes a CallRecord, and it is kept only when its ignore() is
 * false.
 */
package com.gartavex.gartavex.data.rpn;

import com.gartavex.gartavex.data.Links;
import com.gartavex.gartavex.data.MetaData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLog {
    //    :meta, :links, :data.
    public final MetaData metaData;
    public final Links links;
    public final CallRecord[] data;

    public CallLog(JSONObject rawCallLog) {
        JSONObject rawMetaData = rawCallLog.optJSONObject("meta");
        if (rawMetaData != null)
            metaData = new MetaData(rawMetaData);
        else
            metaData = null;

        JSONObject rawLinks = rawCallLog.optJSONObject("links");
        if (rawLinks != null)
            links = new Links(rawLinks);
        else
            links = null;

        ArrayList<CallRecord> records = new ArrayList<>();
        JSONArray rawRecords = rawCallLog.optJSONArray("data");
        // A missing or non-array data member still leaves data as an empty array, never null.
        if (rawRecords != null) {
            int count = rawRecords.length();
            for (int i = 0; i < count; i++) {
                JSONObject rawRecord = rawRecords.optJSONObject(i);
                if (rawRecord != null) {
                    CallRecord record = new CallRecord(rawRecord);
                    // Records whose status text matched no known value are dropped here, so data
                    // holds only records with a recognized status.
                    if (record.ignore() == false)
                        records.add(record);
                }
            }
        }

        data = records.toArray(new CallRecord[records.size()]);
    }
}
