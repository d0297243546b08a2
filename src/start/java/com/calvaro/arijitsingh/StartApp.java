/*
 * Launches the app's launcher activity under Robolectric with native graphics. It idles the main
 * looper so any posted work runs, then prints the title, the options menu items, the grid tile
 * texts and whether the banner area is visible. Last, it draws the whole window into a bitmap and
 * writes it as a PNG. The activity class comes from the package manager's launcher match, not from
 * a fixed name, so the one the manifest declares is the one started.
 */
package com.calvaro.arijitsingh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, with Robolectric as Android: launches the manifest's launcher activity, prints
 * what its first screen shows and writes a PNG of it to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first match. An empty result would throw here, so the manifest must declare a
        // launcher activity for this package.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Gives the intent an explicit component, so the activity receives the intent it was
        // resolved from.
        launcher.setClassName(context, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher).setup().get();
        // Runs the work the activity posted during setup, so the menu and the grid's children
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + info.activityInfo.name);
        System.out.println("Title: " + activity.getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The null check covers an activity that creates no options menu.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        ViewGroup tiles = (ViewGroup) activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Expects every child of the grid to be a TextView; any other child type throws
            // ClassCastException.
            System.out.println("Tile: " + ((TextView) tiles.getChildAt(i)).getText());
        }
        System.out.println("Banner area shown: "
                + (activity.findViewById(R.id.contentAdLayout).getVisibility() == View.VISIBLE));

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist for the stream to open.
        try (OutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/dashboard.png");
    }
}
