package com.calvaro.arijitsingh;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent that shares a link to the app.
 */
final class ShareIntentFactory {

	private ShareIntentFactory() {
	}

	static Intent createShareIntent(final Activity activity) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
				activity.getString(R.string.app_name), activity.getPackageName()));
		return (intent);
	}
}
