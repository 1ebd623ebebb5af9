/*
 * Reads a booking-check response from its "data" object. The values read are the service's id,
 * name and time needed, the work order's id and time available, whether the service can be booked,
 * the minimum time needed and a purchase link.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WorkOrderCanBook {
  private int     serviceID;
  private String  serviceName;
  private double  timeNeeded;
  private int     workOrderID;
  private double  timeAvailable;
  private boolean canBookService;
  private double  minTimeNeeded;
  private String  purchaseUrl;

  // The argument must be non-null. If "data" is absent, every field keeps its Java default (0,
  // 0.0, false, null). If "data" or a sub-object is present but a numeric key is missing,
  // optDouble gives NaN rather than 0.0.
  public WorkOrderCanBook(JSONObject workOrderCanBook) {
    JSONObject data = workOrderCanBook.optJSONObject("data");
    if (data == null) return;

    JSONObject service = data.optJSONObject("service");
    if (service != null) {
      serviceID   = service.optInt("id");
      // Gives an empty string when the service object has no name, but the field stays null when
      // there is no service object at all.
      serviceName = service.optString("name", "");
      timeNeeded  = service.optDouble("time_needed");
    }

    JSONObject workOrder = data.optJSONObject("work_order");
    if (workOrder != null) {
      workOrderID   = workOrder.optInt("id");
      timeAvailable = workOrder.optDouble("time_available");
    }

    canBookService = data.optBoolean("can_book_service");
    minTimeNeeded  = data.optDouble("min_time_needed");
    purchaseUrl    = JSONUtils.getStringWithNull(data, "purchase_url");
  }

  public int getServiceID() {
    return serviceID;
  }

  public String getServiceName() {
    return serviceName;
  }

  public double getTimeNeeded() {
    return timeNeeded;
  }

  public int getWorkOrderID() {
    return workOrderID;
  }

  public double getTimeAvailable() {
    return timeAvailable;
  }

  public boolean canBookService() {
    return canBookService;
  }

  public double getMinTimeNeeded() {
    return minTimeNeeded;
  }

  public String getPurchaseUrl() {
    return purchaseUrl;
  }
}
