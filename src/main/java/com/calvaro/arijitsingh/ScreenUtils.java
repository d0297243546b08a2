package com.calvaro.arijitsingh;

import android.content.Context;

/**
 * Grid settings read from resources.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	static boolean useAdaptiveColumns(final Context context) {
		return (context.getResources().getBoolean(R.bool.adaptive_columns));
	}

	/**
	 * Width in pixels that the default span count is meant to fill.
	 */
	static int getReferenceWidth(final Context context) {
		return (context.getResources().getDimensionPixelSize(R.dimen.reference_width));
	}
}
