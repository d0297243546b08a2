/*
 * Answers whether Android reports a connected network, using an application context kept in a
 * static volatile field that init sets; before init runs, isAvailable reports false.
 */
package com.calvaro.arijitsingh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether Android reports a connected network. AudioCacheService hands over its context.
 */
final class NetworkChecker {

    private static volatile Context context;

    private NetworkChecker() {
    }

    static void init(Context aContext) {
        // Keeping the application context means no activity or service is held after it ends.
        context = aContext.getApplicationContext();
    }

    static boolean isAvailable() {
        Context local = context;
        if (local == null) return false;
        ConnectivityManager manager = (ConnectivityManager) local.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
