package com.calvaro.arijitsingh;

import android.app.Activity;

/**
 * One interstitial ad network, asked by AdsManager in priority order.
 */
public abstract class InterstitialHelperBase {

  protected abstract boolean isEnabled();

  public String getNetworkName() {
    return "none";
  }

  protected abstract boolean showInterstitial(Activity activity);

  protected abstract boolean loadInterstitial(Activity activity);

  protected abstract void release();

  protected abstract boolean isReady();

  protected abstract int getPriority();
}
