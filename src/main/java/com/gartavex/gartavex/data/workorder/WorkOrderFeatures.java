/*
 * Defines the feature flags of a work-order policy as single-bit long constants, which are
 * implicitly public static final, so a whole set of features fits in one long. For example, a
 * policy with codes R001 and R004 has the set 1 | 8 = 9, and (set & hasVideoCall) != 0 tests for
 * one feature. WorkOrderPolicy implements the two methods.
 */
package com.gartavex.gartavex.data.workorder;

public interface WorkOrderFeatures {
  /**
   * FEATURES
   */
  @SuppressWarnings("unused")
  long hasPersonalHost             = 1L;
  @SuppressWarnings("unused")
  long hasHostChat                 = 2L;
  @SuppressWarnings("unused")
  long hasSupportChat              = 4L;
  @SuppressWarnings("unused")
  long hasVideoCall                = 8L;
  @SuppressWarnings("unused")
  long hasExploreMap               = 16L;
  @SuppressWarnings("unused")
  long hasFavorites                = 32L;
  @SuppressWarnings("unused")
  long canPurchaseHours            = 64L;
  @SuppressWarnings("unused")
  long hasAgent                    = 256L;
  @SuppressWarnings("unused")
  long hasDrawer                   = 1024L;
  @SuppressWarnings("unused")
  long hasCommunity                = 2048L;
  @SuppressWarnings("unused")
  long hasSupportPage              = 4096L;
  @SuppressWarnings("unused")
  long hasBenefitsPage             = 8192L;
  @SuppressWarnings("unused")
  long hasIntercomSupport          = 16384L;
  @SuppressWarnings("unused")
  long hasExpenseSupport           = 32768L;
  @SuppressWarnings("unused")
  long hasBenefitsWalkthrough      = 65536L;
  @SuppressWarnings("unused")
  long hasBenefitsSuggestions      = 131072L;
  @SuppressWarnings("unused")
  long hasChoiceBenefits           = 262144L;
  @SuppressWarnings("unused")
  long hasPlusBenefits             = 524288L;
  @SuppressWarnings("unused")
  long hasDocumentsSupport         = 1048576L;
  @SuppressWarnings("unused")
  long hasInBox                    = 2097152L;
  /**
   * Any new flag must be a distinct power of two below 2^31, because WorkOrderPolicy keeps the set
   * in an int.
   */
  @SuppressWarnings("unused")
  long hasDelegates                = 4194304L;

  /**
   * Returns the OR of the bits of every feature the implementor enables.
   */
  @SuppressWarnings("unused")
  long getFeatureSet();

  /**
   * In WorkOrderPolicy this returns null when no feature with the given bit carries an extra.
   */
  @SuppressWarnings("unused")
  WorkOrderPolicyExtra getExtra(long feature);
}
