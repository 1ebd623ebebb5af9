/*
 * Holds the id and optional name of a work order's client company. A null JSON object leaves the
 * id at 0 and the name null. WorkOrderCompany extends this class with more fields.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class WorkOrderSearchCompany {
  private int      id;
  private @Nullable String name;

  public WorkOrderSearchCompany(JSONObject workOrderSearchCompany) {
    if (workOrderSearchCompany != null) {
      id = workOrderSearchCompany.optInt("id");
      name = JSONUtils.getStringWithNull(workOrderSearchCompany, "name");
    }
  }

  public int getId() {
    return id;
  }

  public @Nullable String getName() {
    return name;
  }
}
