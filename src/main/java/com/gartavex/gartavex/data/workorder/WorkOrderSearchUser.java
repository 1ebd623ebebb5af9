package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * Client or host of a work order search result. With null JSON every field stays null; the id is
 * read as a string.
 */
public class WorkOrderSearchUser extends UserData {
  private String id;
  private String firstName;
  private String lastName;

  public WorkOrderSearchUser(JSONObject userJSON) {
    id        = JSONUtils.getStringWithNull(userJSON, "id");
    firstName = JSONUtils.getStringWithNull(userJSON, "first_name");
    lastName  = JSONUtils.getStringWithNull(userJSON, "last_name");
  }

  /**
   * These return only what the constructor read; the fields are private and set nowhere else.
   */
  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }
}
