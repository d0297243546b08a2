/*
 * Interstitial helper that does nothing: it is never ready, load and show return false without
 * acting, and release has no work to do.
 */
package com.calvaro.arijitsingh;

import android.app.Activity;

/**
 * Unlike the appbrain helper, this class does not override getNetworkName, so it inherits that
 * method from InterstitialHelperBase.
 */
public final class NoOpInterstitialHelper extends InterstitialHelperBase {

  /* Never enabled. */
  @Override protected boolean isEnabled() {
    return false;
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

  @Override protected int getPriority() {
    return AdConstants.DEFAULT_PRIORITY;
  }
}
