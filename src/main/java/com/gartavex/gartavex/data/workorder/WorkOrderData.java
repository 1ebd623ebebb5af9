/*
 * Common view of a work order shared by the detail and search models. Callers can read the id,
 * state, people, company and policy without knowing which model they hold.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.geojson.GSPosition;

public abstract class WorkOrderData {
  public abstract int getId();

  public abstract boolean isActive();

  public abstract String getClientDestination();

  public abstract GSPosition getDestinationPoint();

  public abstract UserData getHost();

  public abstract UserData getClient();

  public abstract WorkOrderSearchCompany getCompany();

  public abstract String getChannelUID();

  public abstract WorkOrderPolicy getPolicy();

  public abstract String getStage();

  public abstract String getState();

  /**
   * True only when the policy and its program both exist and the program code is exactly "P003".
   * Any missing link, including a null code, yields false.
   */
  public boolean isGartavexOne() {
    WorkOrderPolicy policy = getPolicy();
    if (policy == null) return false;
    WorkOrderProgram p = policy.getProgram();
    if (p == null) return false;
    String code = p.getCode();
    return code != null && code.contentEquals("P003");
  }
}
