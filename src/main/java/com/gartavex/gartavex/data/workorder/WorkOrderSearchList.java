/*
 * Parses one page of a work-order search response into its list entries, plus optional pagination
 * links and metadata.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.data.Links;
import com.gartavex.gartavex.data.MetaData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderSearchList {
  private ArrayList<WorkOrderSearch> workOrders = new ArrayList<WorkOrderSearch>();
  private Links                      links      = null;
  private MetaData                   metaData   = null;

  /**
   * The argument must be non-null. A missing "data" array leaves the list empty, and entries that
   * are not objects are skipped. A missing "links" or "meta" object leaves that field null.
   */
  public WorkOrderSearchList(JSONObject workOrderList) {
    JSONArray data = workOrderList.optJSONArray("data");
    if (data != null) {
      int j = data.length();
      for (int i = 0; i < j; i++) {
        JSONObject workOrderJSON = data.optJSONObject(i);
        if (workOrderJSON != null) {
          workOrders.add(new WorkOrderSearch(workOrderJSON));
        }
      }
    }

    JSONObject linksJSON = workOrderList.optJSONObject("links");
    if (linksJSON != null) links = new Links(linksJSON);

    JSONObject metaJSON = workOrderList.optJSONObject("meta");
    if (metaJSON != null) metaData = new MetaData(metaJSON);
  }

  /**
   * Returns the internal list itself, so changes made by a caller affect this object.
   */
  public ArrayList<WorkOrderSearch> getWorkOrders() {
    return workOrders;
  }

  public Links getLinks() {
    return links;
  }

  public MetaData getMetaData() {
    return metaData;
  }
}
