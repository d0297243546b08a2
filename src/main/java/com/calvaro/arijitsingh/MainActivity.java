package com.calvaro.arijitsingh;

/**
 * The launcher: the dashboard with its action bar and banner area.
 */
public class MainActivity extends DashboardActivity {

	@Override
	protected boolean hideActionBar() {
		return (false);
	}

	@Override
	protected boolean showAds() {
		return (true);
	}
}
