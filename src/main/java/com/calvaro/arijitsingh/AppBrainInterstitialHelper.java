/*
 * Stub interstitial helper for the network named "appbrain": it reports itself disabled and never
 * ready, and both load and show return false without doing anything, so no ad is shown through it.
 */
package com.calvaro.arijitsingh;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

  /* Interstitials are not enabled. */
  @Override protected boolean isEnabled() {
    return false;
  }

  @Override public String getNetworkName() {
    return "appbrain";
  }

  @Override protected boolean showInterstitial(Activity activity) {
    return false;
  }

  @Override protected boolean loadInterstitial(Activity activity) {
    return false;
  }

  @Override protected void release() {
    // Do nothing
  }

  @Override protected boolean isReady() {
    return false;
  }

  /**
   * Uses the shared default priority, the same value NoOpInterstitialHelper returns.
   */
  @Override protected int getPriority() {
    return AdConstants.DEFAULT_PRIORITY;
  }
}
