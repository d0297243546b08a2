package com.calvaro.arijitsingh;

final class AdConstants {

	/** Interstitial helpers with a higher priority are asked first. */
	static final int DEFAULT_PRIORITY = 0;

	private AdConstants() {
	}
}
