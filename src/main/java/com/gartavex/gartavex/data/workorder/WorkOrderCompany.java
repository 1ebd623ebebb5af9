/*
 * Extends the search-level company, whose id and name are filled by the superclass constructor,
 * with a type, a note and an address held as an array of strings.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderCompany extends WorkOrderSearchCompany {
  public  String   type;
  public  String   note;
  public  String[] address;

  public WorkOrderCompany(JSONObject workOrderCompany) {
    super(workOrderCompany);
    // With a null JSON object, type, note and address all stay null.
    if (workOrderCompany != null) {
      type = JSONUtils.getStringWithNull(workOrderCompany, "type");
      note = JSONUtils.getStringWithNull(workOrderCompany, "note");

      JSONArray jsonArray = workOrderCompany.optJSONArray("address");
      // A missing "address" array gives an empty array, so for a non-null object getAddress never
      // returns null.
      if (jsonArray != null) {
        int len = jsonArray.length();
        address = new String[jsonArray.length()];
        for (int i = 0; i < len; i++) {
          String temp = jsonArray.optString(i);
          if (temp == null) temp = "";
          address[i] = temp;
        }
      } else {
        address = new String[0];
      }
    }
  }

  public String getType() {
    return type;
  }

  public String getNote() {
    return note;
  }

  /**
   * Returns the stored array itself, so changes made by a caller are seen by this object.
   */
  public String[] getAddress() {
    return address;
  }
}
