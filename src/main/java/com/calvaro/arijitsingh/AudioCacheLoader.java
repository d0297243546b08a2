/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. Each request
 * loads a saved cache file into a fresh map sized by AudioCacheService.getDefaultCacheSize with no
 * delete listener, then registers it under the same filename. The caller's merge flag is echoed
 * back so the receiver of the broadcast can decide what to do with the loaded map.
 */
package com.calvaro.arijitsingh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.calvaro.arijitsingh.extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE = "com.calvaro.arijitsingh.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The stream is closed on every path, and the map is registered only if readFrom finishes;
        // a missing file is FILE_NOT_FOUND, while read and JSON errors, which readFrom turns into
        // IOException, are ERROR.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.readFrom(in);
            AudioCacheService.putCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in the result, e.g. a missing file gives the action ending in
        // broadcast.FILE_NOT_FOUND; the merge flag is false when the request had none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.calvaro.arijitsingh.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
