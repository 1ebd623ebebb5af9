/*
 * Holds a work-order area's id, name and type read from a JSON object. A null object leaves the id
 * at 0 and both strings null, and optInt also gives 0 when "id" is missing.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class WorkOrderArea {
  private int    id;
  private String name;
  private String type;

  public WorkOrderArea(JSONObject workOrderArea) {
    if (workOrderArea != null) {
      id   = workOrderArea.optInt("id");
      name = JSONUtils.getStringWithNull(workOrderArea, "name");
      type = JSONUtils.getStringWithNull(workOrderArea, "type");
    }
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }
}
