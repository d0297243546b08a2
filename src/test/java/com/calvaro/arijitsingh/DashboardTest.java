/*
 * Launches MainActivity through the launcher intent and checks the dashboard it shows: the action
 * bar, the share and home items, the missing ad banner, the section tiles, and the grid's column
 * count on a wide screen. Each test gets a fresh activity from launch(), with the main looper
 * idled so posted layout and animation work has run.
 */
package com.calvaro.arijitsingh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private MainActivity activity;

    @Before
    public void launch() {
        // Resolving by package name also checks that the manifest's launcher is MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.calvaro.arijitsingh");
        Intent start = activityIntent(launcher);
        activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent activityIntent(Intent launcher) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        String name = context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);
        return launcher.setClassName(context, name);
    }

    private RecyclerView grid() {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void launcherOpensDashboardWithActionBar() {
        assertTrue(activity.getSupportActionBar().isShowing());
        // A launcher start opens section 0.
        assertEquals(0, activity.sectionIndex);
    }

    @Test
    public void shareItemStartsShareIntent() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is expected to contain "id=" followed by the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.calvaro.arijitsingh"));
    }

    @Test
    public void otherItemsGoToMenuItemHandler() {
        // An id that is no menu item is not handled and leaves the activity running; the home item
        // is handled and finishes the activity.
        assertFalse(shadowOf(activity).clickMenuItem(R.id.contentAdLayout));
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdIsShown() {
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertFalse(AdsManager.loadAds());
        // Every interstitial helper must report not ready, besides the banner area being gone.
        for (InterstitialHelperBase helper : AdsManager.interstitialHelpers) assertFalse(helper.isReady());
    }

    @Test
    public void tilesShowSectionsAnimateAndOpenThem() {
        TextView tile = (TextView) grid().getChildAt(0);
        assertEquals("Home", tile.getText().toString());
        // A bound tile carries at least one animation.
        assertFalse(shadowOf(tile).getAnimations().isEmpty());
        tile.performClick();
        // Tapping a tile opens its section by starting MainActivity again.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void widerScreenHasMoreColumns() {
        assertEquals(7, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        RecyclerView grid = grid();
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void adaptiveColumnsOffKeepsGivenCount() {
        final Resources resources = activity.getResources();
        // Wraps the activity so its resources report adaptive_columns as false and every other
        // boolean normally; ScreenUtils.useAdaptiveColumns reads that flag through the context.
        Context fixedColumns = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.adaptive_columns && super.getBoolean(id);
                    }
                };
            }
        };
        RecyclerView recyclerView = new RecyclerView(fixedColumns);
        // With adaptive columns off, the given count of 3 must stay even on the wide screen.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(fixedColumns, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
