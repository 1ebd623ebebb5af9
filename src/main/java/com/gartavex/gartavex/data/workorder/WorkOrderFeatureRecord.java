package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class WorkOrderFeatureRecord {
  public final int                   id;
  public final String                name;
  public final String                code;
  public final String                description;
  public final int                   currentProvider;
  public final int[]                 providers;
  public final WorkOrderPolicyExtra  extra;

  /**
   * Assumes a non-null object. Missing ints read as 0, so currentProvider 0 also means unset.
   */
  public WorkOrderFeatureRecord(JSONObject json) {
    id               = json.optInt("id");
    name             = JSONUtils.getStringWithNull(json, "name");
    code             = JSONUtils.getStringWithNull(json, "code");
    description      = JSONUtils.getStringWithNull(json, "description");
    currentProvider  = json.optInt("current_provider");

    JSONArray jsonArray = json.optJSONArray("providers");
    if (jsonArray == null) {
      // An absent list gives an empty array, never null.
      providers = new int[0];
    } else {
      providers = new int[jsonArray.length()];
      for (int i = 0; i < providers.length; i++) {
        providers[i] = jsonArray.optInt(i);
      }
    }

    JSONObject extraJSON = json.optJSONObject("extra");
    if (extraJSON == null) {
      // extra is null when absent; WorkOrderPolicy skips such records when building its extras
      // map.
      extra = null;
    }else {
      extra = new WorkOrderPolicyExtra(extraJSON);
    }
  }

  /**
   * Maps a feature code to its single bit in WorkOrderFeatures; the values must stay equal to
   * those constants. Unknown codes give 0 and set no bit. Throws if code is null.
   */
  public long getFeatureBit() {
    if (code.contentEquals("R001")) return 1;
    if (code.contentEquals("R002")) return 2;
    if (code.contentEquals("R003")) return 4;
    if (code.contentEquals("R004")) return 8;
    if (code.contentEquals("R005")) return 16;
    if (code.contentEquals("R006")) return 32;
    if (code.contentEquals("R007")) return 64;
    if (code.contentEquals("R009")) return 256;
    if (code.contentEquals("R011")) return 1024;
    if (code.contentEquals("R012")) return 2048;
    if (code.contentEquals("R013")) return 4096;
    if (code.contentEquals("R014")) return 8192;
    if (code.contentEquals("R015")) return 16384;
    if (code.contentEquals("R016")) return 32768;
    if (code.contentEquals("R017")) return 65536;
    if (code.contentEquals("R018")) return 131072;
    if (code.contentEquals("R019")) return 262144;
    if (code.contentEquals("R020")) return 524288;
    if (code.contentEquals("R021")) return 1048576;
    if (code.contentEquals("R022")) return 2097152;
    if (code.contentEquals("R024")) return 4194304;
    return 0;
  }
}
