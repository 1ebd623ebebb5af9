/*
 * Parses a policy into its id, name, program and feature records, then derives two lookups from
 * the records. featureSet is the OR of every record's feature bit, and extras holds each record's
 * extra keyed by that bit. A null JSON object, like the no-argument constructor, gives an empty
 * policy with a null program, no features and a zero feature set.
 */
package com.gartavex.gartavex.data.workorder;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class WorkOrderPolicy implements WorkOrderFeatures {
  public final int                     id;
  public final String                  name;
  public final WorkOrderProgram        program;
  public final WorkOrderFeatureRecord[] features;

  // Kept as an int: the compound |= narrows each long bit to int, which works because the largest
  // bit, 4194304, is 2^22.
  private int             featureSet;
  public final HashMap<Long, WorkOrderPolicyExtra> extras;

  public WorkOrderPolicy(JSONObject policyJSON) {
    if (policyJSON != null) {
      id      = policyJSON.optInt("id");
      name    = JSONUtils.getStringWithNull(policyJSON, "name");
      program = new WorkOrderProgram(policyJSON.optJSONObject("program"));
      ArrayList<WorkOrderFeatureRecord> features = new ArrayList<>();

      JSONArray array = policyJSON.optJSONArray("features");
      if (array != null) {
        int j = array.length();
        for (int i = 0; i < j; i++) {
          JSONObject feature = array.optJSONObject(i);
          // Entries that are not objects are skipped, so features may be shorter than the JSON
          // array.
          if (feature != null) {
            features.add(new WorkOrderFeatureRecord(feature));
          }
        }
      }

      this.features = features.toArray(new WorkOrderFeatureRecord[0]);
      featureSet = 0;

      for (WorkOrderFeatureRecord feature : this.features) {
        featureSet |= feature.getFeatureBit();
      }

      extras = new HashMap<>();
      // A later record with the same bit replaces an earlier record's extra, and records with
      // unknown codes are stored under key 0.
      for (WorkOrderFeatureRecord feature : this.features) {
        if (feature.extra != null) {
          extras.put(feature.getFeatureBit(), feature.extra);
        }
      }
    } else {
      id       = 0;
      name     = "";
      program  = null;
      features = new WorkOrderFeatureRecord[0];
      extras   = new HashMap<>();
    }
  }

  public WorkOrderPolicy() {
    id       = 0;
    name     = "";
    program  = null;
    features = new WorkOrderFeatureRecord[0];
    extras   = new HashMap<>();
  }

  public long getFeatureSet() {
    return featureSet;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public WorkOrderProgram getProgram() {
    return program;
  }

  public WorkOrderFeatureRecord[] getFeatures() {
    return features;
  }

  // The long argument is boxed to Long to match the keys built from getFeatureBit. It returns null
  // when no extra exists for that bit.
  public WorkOrderPolicyExtra getExtra(long feature) {
    return extras.get(feature);
  }
}
