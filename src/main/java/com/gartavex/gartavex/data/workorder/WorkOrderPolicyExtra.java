/*
 * Holds the tab that a feature's extra points to: its policy tab id and tab name. They are read
 * from a JSON object that must be non-null, and a missing id reads as 0.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class WorkOrderPolicyExtra {
  public final int    policyTabID;
  public final String tabName;

  public WorkOrderPolicyExtra(JSONObject json) {
    this.policyTabID = json.optInt("policy_tab_id");
    this.tabName     = JSONUtils.getStringWithNull(json, "tab_name");
  }

  public int getPolicyTabID() {
    return policyTabID;
  }

  public String getTabName() {
    return tabName;
  }
}
