package com.calvaro.arijitsingh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Banner and interstitial ads. The project has no banner network, and its interstitial helpers
 * are never enabled, so nothing is fetched or shown.
 */
final class AdsManager {

	/** The interstitial helpers, highest priority first. */
	static final List<InterstitialHelperBase> interstitialHelpers = new ArrayList<>();

	static {
		interstitialHelpers.add(new AppBrainInterstitialHelper());
		interstitialHelpers.add(new NoOpInterstitialHelper());
		Collections.sort(interstitialHelpers, new Comparator<InterstitialHelperBase>() {
			@Override
			public int compare(final InterstitialHelperBase a, final InterstitialHelperBase b) {
				return (Integer.compare(b.getPriority(), a.getPriority()));
			}
		});
	}

	private AdsManager() {
	}

	/**
	 * No banner network exists, so the banner area stays hidden.
	 */
	static void showBanner(final Activity activity, final LinearLayout bannerAdLayout) {
		if (bannerAdLayout != null) {
			bannerAdLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks each enabled helper, in priority order, to load an interstitial; returns whether one
	 * started loading. No activity is at hand here, so helpers are asked with none.
	 */
	static boolean loadAds() {
		for (final InterstitialHelperBase helper : interstitialHelpers) {
			if (helper.isEnabled() && helper.loadInterstitial(null)) {
				return (true);
			}
		}
		return (false);
	}
}
