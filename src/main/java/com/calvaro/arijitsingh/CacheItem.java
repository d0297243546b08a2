package com.calvaro.arijitsingh;

/**
 * One entry of the audio cache: the local file a uri downloads to, and how far it got.
 */
public final class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    Status status = Status.READY;
    int progress;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        return item;
    }
}
