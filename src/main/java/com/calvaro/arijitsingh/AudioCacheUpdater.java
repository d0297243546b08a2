/*
 * Handles only SET_DOWNLOADED requests, one at a time on the IntentService worker thread, while
 * running in the foreground with AudioCacheSaver's notification. It prefers the map
 * AudioCacheService has registered under the filename, so a loaded cache sees the change at once,
 * and otherwise builds a standalone map from the saved file. Either way the updated entries are
 * written back to that same private file.
 */
package com.calvaro.arijitsingh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * On SET_DOWNLOADED, records KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME
 * (the registered map, else its file) and saves that file; broadcasts SAVED with the extras it
 * was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.calvaro.arijitsingh.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.calvaro.arijitsingh.AudioCacheUpdater.broadcast.";

    private static final String EXTRA_PREFIX = "com.calvaro.arijitsingh.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start command, before the intent is queued, so the notification is up
        // while requests wait and run.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent result;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map built here is private to this request, with no listeners, so only the
                // saved file carries the change.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // the cache file is written anew
                }
            }
            // Only the last name of PATH is stored, because the map resolves names against its
            // shared directory; a path ending in /x.mp3 stores x.mp3. These setters create the
            // entry if the key is new.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            // SAVED copies every request extra, so receivers get the filename, key and path back
            // to match the request.
            result = new Intent(BROADCAST_PREFIX + "SAVED").putExtras(intent);
        } catch (IOException e) {
            // Read, parse and write failures end here; a missing cache file alone does not, since
            // it is caught above and the file is written anew.
            result = new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
