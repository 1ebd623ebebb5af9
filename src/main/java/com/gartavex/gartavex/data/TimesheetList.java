/*
 * Parses a page of timesheets with optional links and metadata, then groups them by day. The
 * constructor fills the flat array first and calls groupTimesheet last, because grouping reads
 * that array.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesheetList {

    private Timesheet[] timesheets;
    private Links links;
    private MetaData metaData;
    private TreeMap<GregorianDate, Timesheet[]> timesheetsByDay;

    public TimesheetList(JSONObject jsonObject) {
        ArrayList<Timesheet> listData = new ArrayList<>();

        JSONArray data = jsonObject.optJSONArray("data");
        // data is optional, so the list simply stays empty if it is missing
        if (data != null) {
            int length = data.length();
            for (int i = 0; i < length; i++) {
                JSONObject rawData = data.optJSONObject(i);
                if (rawData == null)
                    continue;

                Timesheet timesheetData = new Timesheet(rawData);
                listData.add(timesheetData);
            }
        }

        // The array is sized exactly to the parsed entries, since elements of "data" that are not
        // JSON objects were skipped.
        timesheets = listData.toArray(new Timesheet[listData.size()]);

        JSONObject linksJSON = jsonObject.optJSONObject("links");
        if (linksJSON != null)
            this.links = new Links(linksJSON);

        JSONObject metaJSON = jsonObject.optJSONObject("meta");
        if (metaJSON != null)
            this.metaData = new MetaData(metaJSON);

        groupTimesheet();
    }

    /**
     * Builds timesheetsByDay from the flat array. Each timesheet is keyed by a GregorianDate made
     * from its start date and collected in a TreeSet sorted by Timesheet.compareTo, then copied
     * into an array. Because both maps are TreeMaps, days come out in GregorianDate order, and
     * within a day entries run by start time and then id. A TreeSet keeps only one of two entries
     * that compare as 0, so two entries with the same id and start date yield a single element.
     * The day arrays can then hold fewer entries in total than getTimesheets.
     */
    private void groupTimesheet() {
        timesheetsByDay = new TreeMap<>();

        TreeMap<GregorianDate, TreeSet<Timesheet>> timesheetElements = new TreeMap<>();
        for (Timesheet timesheet : timesheets) {
            GregorianDate gregorianDate = new GregorianDate(timesheet.getStartDate());

            TreeSet<Timesheet> elements = timesheetElements.get(gregorianDate);
            if (elements == null) {
                elements = new TreeSet<>();
                timesheetElements.put(gregorianDate, elements);
            }

            elements.add(timesheet);
        }

        for (Map.Entry<GregorianDate, TreeSet<Timesheet>> entry : timesheetElements.entrySet()) {
            Timesheet[] array = entry.getValue().toArray(new Timesheet[entry.getValue().size()]);
            timesheetsByDay.put(entry.getKey(), array);
        }
    }

    public Timesheet[] getTimesheets() {
        return timesheets;
    }

    public Links getLinks() {
        return links;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public TreeMap<GregorianDate, Timesheet[]> getTimesheetsByDay() {
        return timesheetsByDay;
    }
}
