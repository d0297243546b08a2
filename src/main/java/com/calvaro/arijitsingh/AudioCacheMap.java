/*
 * Keeps one audio cache's per-uri download state in an access-ordered LinkedHashMap, so lookups
 * and writes both refresh an entry's recency. Entry reads and writes synchronize on the map, and
 * listeners are read once from their volatile field before being called. Files are resolved
 * against the shared static directory, both by getFilePath and on eviction. Entries round-trip
 * through writeTo and readFrom as a JSON array, and mergeFrom combines two maps through a snapshot
 * so only one map's lock is held at a time.
 */
package com.calvaro.arijitsingh;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by uri, least recently used first. Past its capacity the least recently used
 * entry is dropped and its downloaded file deleted, which deleteListener is told of. Every status
 * change is told to statusListener.
 */
public final class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0 every insert is undone at once: in an empty map the new entry is itself the
     * eldest, size 1 exceeds 0 and it is removed, so EMPTY never holds entries and setters on it
     * leave no trace.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded files, shared by every map; AudioCacheService sets it. */
    static volatile String directory = "";

    /**
     * Each call site copies the field into a local first, so a listener swapped concurrently is
     * never seen as null between the check and the call.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order true means get and put move an entry to the tail, so iteration runs from
        // least to most recently used and the head is the one evicted; getItem, getFileName and
        // isDownloaded all count as use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after a put adds a new key: with capacity 2 and a third uri added, size 3
                // exceeds 2, so the head entry is handed to evicted and then removed.
                if (size() <= AudioCacheMap.this.capacity) return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(String fromUri, CacheItem item) {
        // Called from inside the put that triggered eviction, so it runs under this map's lock;
        // only entries marked downloaded with a file name touch disk, and the listener hears
        // failed deletes too, with deleted false.
        if (item.downloaded && item.fileName.length() > 0) {
            String path = new File(directory, item.fileName).getPath();
            boolean deleted = new File(path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleted(fromUri, path, deleted);
        }
    }

    /**
     * Creates a blank entry on first use, so every setter also inserts the uri and may evict the
     * least recently used entry; callers hold the lock.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A new local name for the uri, keeping the extension of its last path segment.
     */
    String createFileName(String fromUri) {
        // For a uri whose last segment is song.mp3, the last dot is at index 4 and the result is a
        // random UUID plus ".mp3"; with no dot or no path segment it is the UUID alone.
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        return UUID.randomUUID().toString() + (dot >= 0 ? segment.substring(dot) : "");
    }

    synchronized void setFileName(String fromUri, String fileName) {
        item(fromUri).fileName = fileName;
    }

    synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null ? "" : item.fileName;
    }

    /** The downloaded file's path, or "" when the uri has no file name. */
    String getFilePath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() == 0 ? "" : new File(directory, fileName).getPath();
    }

    /**
     * Only the write is locked; the listener is called after the lock is released, so it may call
     * back into the map.
     */
    void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * Two separately locked steps, so another thread can see the new progress before the new
     * status.
     */
    void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The entry for the uri, or CacheItem.empty() when there is none. */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Copies each item under the lock, so callers can iterate and serialize without holding it and
     * without seeing later changes.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Copies in the other map's entries; a downloaded entry here is kept over one the other map
     * has not downloaded.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map's lock is taken and released here before this map's lock is taken, so the
        // two are never held together; the merged items are copies.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Mine is kept only when mine is downloaded and theirs is not; in every other case
                // theirs replaces it, e.g. when both are downloaded theirs wins. New keys arrive
                // in the other map's order and may evict entries here.
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the entries, least recently used first, as JSON. */
    void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Serializes a snapshot, so the lock is not held while writing to the stream; JSON
            // errors surface as IOException.
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("downloaded", item.downloaded));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Adds the entries that writeTo wrote. */
    void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read into memory before parsing, and it is left open for the caller
        // to close.
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // Entries are applied in file order through item, so the last one read ends most
            // recently used; if the file holds more than capacity entries, earlier ones are
            // evicted as later ones arrive, deleting their files if marked downloaded.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = item(json.getString("uri"));
                    item.fileName = json.getString("file");
                    // valueOf throws IllegalArgumentException for an unknown status name; it is
                    // rethrown as IOException like JSON errors, and entries applied before the
                    // failure stay in the map.
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                    item.progress = json.getInt("progress");
                    item.downloaded = json.getBoolean("downloaded");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
