/*
 * Base activity for dashboard screens. Subclasses decide, through hideActionBar and showAds,
 * whether the action bar is hidden and a banner is shown. When the action bar stays visible,
 * onCreate finds this screen's sectionIndex by matching its class name. The options menu gains an
 * always-visible share item, and other items go to MenuItemHandler before the superclass.
 */
package com.calvaro.arijitsingh;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

	private ImageView adImageView;

	int sectionIndex = -1;

	protected abstract boolean hideActionBar();

	protected abstract boolean showAds();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (hideActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}

		} else {

			// For example, with package com.calvaro.arijitsingh and an entry Foo, a class named
			// com.calvaro.arijitsingh.Foo gets that entry's index. With no match, sectionIndex
			// stays -1.
			if (sectionIndex == -1) {
				final String sectionNames[] = getActivityClassNames();

				final String className = getClass().getName();

				final String packagePrefix = getPackageName() + ".";

				sectionIndex = -1;

				for (int i = 0, length = sectionNames.length; i < length; ++i) {
					if (className.equals(packagePrefix + sectionNames[i])) {
						sectionIndex = i;
						break;
					}
				}
			}
		}

		if (showAds()) {
			final LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
			AdsManager.showBanner(this, bannerAdLayout);
		}

        // Ads are loaded whether or not a banner is shown.
        AdsManager.loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}


		// The share item is added in code after the menu is inflated, and is always shown as an
		// action with the share icon.
		final MenuItem shareMenuItem
				= menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (shareMenuItem != null) {
			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return (super.onCreateOptionsMenu(menu));
	}

    @Override
    public void onDestroy() {

        super.onDestroy();

		if (adImageView != null) {
			adImageView.setImageDrawable(null);
			adImageView.setBackgroundDrawable(null);
			adImageView = null;
		}

        return;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // Share opens the share intent. Any other item is offered to MenuItemHandler first, and
        // reaches the superclass only if the handler returns false.
        switch (menuItem.getItemId()) {

            case R.id.share:
                startActivity(ShareIntentFactory.createShareIntent(this));
                return (true);
        }
		return ((MenuItemHandler.handle(this, menuItem
		)) || (super.onOptionsItemSelected(menuItem)));
    }

    @Override
    public void onPause() {

        super.onPause();

        return;
    }

    @Override
    public void onResume() {

        super.onResume();

        return;
    }

    @Override
    public void onStart() {

        super.onStart();

        return;
    }

    @Override
    public void onStop() {

        super.onStop();

        return;
    }
}
