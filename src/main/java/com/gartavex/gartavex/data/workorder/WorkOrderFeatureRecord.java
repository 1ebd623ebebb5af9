/*
 * Describes one feature entry of a policy: its id, name, code, description, current provider,
 * provider ids and an optional tab extra. getFeatureBit maps the record's code to one bit from
 * WorkOrderFeatures. With these bits, WorkOrderPolicy merges all its records into a single bit set
 * and indexes extras by bit.
 */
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
   * The argument must be non-null. WorkOrderPolicy only passes objects it has already checked.
   */
  public WorkOrderFeatureRecord(JSONObject json) {
    id               = json.optInt("id");
    name             = JSONUtils.getStringWithNull(json, "name");
    code             = JSONUtils.getStringWithNull(json, "code");
    description      = JSONUtils.getStringWithNull(json, "description");
    currentProvider  = json.optInt("current_provider");

    JSONArray jsonArray = json.optJSONArray("providers");
    // A missing "providers" array gives an empty array, never null, and entries that are not
    // numbers become 0.
    if (jsonArray == null) {
      providers = new int[0];
    } else {
      providers = new int[jsonArray.length()];
      for (int i = 0; i < providers.length; i++) {
        providers[i] = jsonArray.optInt(i);
      }
    }

    JSONObject extraJSON = json.optJSONObject("extra");
    // extra is null when the record has no "extra" object.
    if (extraJSON == null) {
      extra = null;
    }else {
      extra = new WorkOrderPolicyExtra(extraJSON);
    }
  }

  /**
   * Compares the code exactly against each listed code in turn and returns the matching constant;
   * for example, "R004" gives 8 (hasVideoCall). Any code not listed gives 0, which adds no bit
   * when OR-ed into a feature set.
   */
  public long getFeatureBit() {
    if (code.contentEquals("R001")) return WorkOrderFeatures.hasPersonalHost;
    if (code.contentEquals("R002")) return WorkOrderFeatures.hasHostChat;
    if (code.contentEquals("R003")) return WorkOrderFeatures.hasSupportChat;
    if (code.contentEquals("R004")) return WorkOrderFeatures.hasVideoCall;
    if (code.contentEquals("R005")) return WorkOrderFeatures.hasExploreMap;
    if (code.contentEquals("R006")) return WorkOrderFeatures.hasFavorites;
    if (code.contentEquals("R007")) return WorkOrderFeatures.canPurchaseHours;
    if (code.contentEquals("R009")) return WorkOrderFeatures.hasAgent;
    if (code.contentEquals("R011")) return WorkOrderFeatures.hasDrawer;
    if (code.contentEquals("R012")) return WorkOrderFeatures.hasCommunity;
    if (code.contentEquals("R013")) return WorkOrderFeatures.hasSupportPage;
    if (code.contentEquals("R014")) return WorkOrderFeatures.hasBenefitsPage;
    if (code.contentEquals("R015")) return WorkOrderFeatures.hasIntercomSupport;
    if (code.contentEquals("R016")) return WorkOrderFeatures.hasExpenseSupport;
    if (code.contentEquals("R017")) return WorkOrderFeatures.hasBenefitsWalkthrough;
    if (code.contentEquals("R018")) return WorkOrderFeatures.hasBenefitsSuggestions;
    if (code.contentEquals("R019")) return WorkOrderFeatures.hasChoiceBenefits;
    if (code.contentEquals("R020")) return WorkOrderFeatures.hasPlusBenefits;
    if (code.contentEquals("R021")) return WorkOrderFeatures.hasDocumentsSupport;
    if (code.contentEquals("R022")) return WorkOrderFeatures.hasInBox;
    if (code.contentEquals("R024")) return WorkOrderFeatures.hasDelegates;
    return 0;
  }
}
