package com.calvaro.arijitsingh;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options-menu items that the screens share: the action bar's home item closes the screen.
 */
final class MenuItemHandler {

	private MenuItemHandler() {
	}

	static boolean handle(final Activity activity, final MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			activity.finish();
			return (true);
		}
		return (false);
	}
}
