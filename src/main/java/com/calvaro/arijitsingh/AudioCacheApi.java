/*
 * Declares what a bound client can ask of the audio cache: every operation is keyed by the source
 * uri string, and StatusListener reports per-uri status changes.
 */
package com.calvaro.arijitsingh;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this after each status write, outside the map's lock, even
     * when the status did not change.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setItemProgress(String fromUri, int progress);

    void setItemProgressState(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean deleteItem(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);
}
