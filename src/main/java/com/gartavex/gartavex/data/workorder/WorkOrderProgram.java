/*
 * Holds a work order program's code and name, read once from its JSON object and never changed
 * after; the @Nullable getters warn callers that either may be null.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class WorkOrderProgram {
  private @Nullable String code;
  private @Nullable String name;

  /**
   * With null JSON, code and name stay null.
   */
  public WorkOrderProgram(JSONObject programJSON) {
    if (programJSON != null) {
      code = JSONUtils.getStringWithNull(programJSON, "code");
      name = JSONUtils.getStringWithNull(programJSON, "name");
    }
  }

  public @Nullable String getCode() {
    return code;
  }

  public @Nullable String getName() {
    return name;
  }
}
