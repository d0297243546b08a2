/*
 * Keeps a map of audio items keyed by source URI, tracks their download status and persists the
 * map to named cache files, handing the work to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Requests arrive as start intents in
 * onStartCommand or as AudioCacheApi calls through the local binder. Each worker reports back
 * through in-process broadcasts caught by the inner receivers registered in onCreate. Those
 * receivers update the current map, whose listeners re-broadcast changes to the app. The static
 * cacheMaps passes maps to and from workers by file name, while pendingDownloads, activeDownloads
 * and the change and save timestamps decide when the foreground notification is held and when to
 * save.
 */
package com.calvaro.arijitsingh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file that cache belongs to, set by switchCache. It is the fallback name
     * for SAVE_CACHE and LOAD_CACHE intents and the target of saveIfChanged. Each download also
     * carries it as a tag, so the download's result can be matched back to this map.
     */
    String currentFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives each deletion result the map reports. Success becomes a DELETED broadcast, and
     * failure an ERROR broadcast whose message names the path. Every map that becomes current is
     * given this listener.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Java runs field initializers in textual order, so deleteCallback, declared above, is already
     * set here. statusCallback, declared below, is not, which is why onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file AudioCacheSaver is writing, or "" when none. startSaver refuses a second
     * save of the same name, and the saver receiver ignores results for any other name.
     */
    private String saverFilename;
    /**
     * Name of the file AudioCacheLoader is reading, or "" when none. It guards loads the way
     * saverFilename guards saves.
     */
    private String loaderFilename;
    /**
     * A load to run once the current save ends. Every saver outcome starts it with loadCache and
     * then clears it, and loadCache clears it too when that name is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Number of downloads holding the foreground notification. startForegroundNotification raises
     * it, and each matched download result lowers it, clamped at zero. Reaching zero saves pending
     * changes and leaves the foreground state.
     */
    private int activeDownloads;
    private long lastSaveTime;
    private long saverStartTime;
    /**
     * Together with lastSaveTime and saverStartTime this drives hasUnsavedChanges. The status
     * callback and the loader receiver stamp it.
     */
    private long lastChangeTime;
    private AudioCacheApi.StatusListener listener;
    /**
     * Runs for every status change of the current map. It stamps lastChangeTime, so the map counts
     * as unsaved, and sends a STATUS_CHANGE broadcast carrying the status name and URI. It then
     * forwards the change to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.calvaro.arijitsingh.extra.STATUS", status.name());
            broadcast.putExtra("com.calvaro.arijitsingh.extra.FILE", fromUri);
            localBroadcast.sendBroadcast(broadcast);
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * Shared by all instances of the service and keyed by cache file name. The workers read it
     * through getCache, and putCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs whose download result has not yet been handled. It is null instead of empty, so every
     * reader checks for null first. startDownload uses it to avoid starting the same URI twice,
     * and the receivers use it to decide whether a result lowers activeDownloads.
     */
    private Set<String> pendingDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process get a binder built around this service and call the
        // AudioCacheApi methods on it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Set up here, before any request reaches startDownload or deleteItem, both of which ask
        // NetworkChecker.isAvailable.
        NetworkChecker.init(this);
        // Static, so every AudioCacheMap shares the directory audio_cache under the app's private
        // files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id audio_cache is the one
        // getNotificationBuilder uses. Low importance, with no lights, vibration, badge or
        // lock-screen display, keeps frequent progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY instance with a fresh one before the status listener
        // is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent within
        // this process reach it. The null check keeps a receiver from being registered twice.
        if (downloaderReceiver==null) {
            IntentFilter downloaderFilter = new IntentFilter("com.calvaro.arijitsingh.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.calvaro.arijitsingh.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.calvaro.arijitsingh.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.calvaro.arijitsingh.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.calvaro.arijitsingh.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver==null) {
            // Saver results for SAVED, CANCELLED and ERROR, which the saver receiver matches by
            // FILENAME against saverFilename.
            IntentFilter saverFilter = new IntentFilter("com.calvaro.arijitsingh.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.calvaro.arijitsingh.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.calvaro.arijitsingh.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                saverFilename = "";
            }
        }

        if (loaderReceiver==null) {
            // Loader results. FILE_NOT_FOUND is handled apart from ERROR, and both may carry a
            // MERGE_AND_DELETE flag that changes how they are treated.
            IntentFilter loaderFilter = new IntentFilter("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver==null) {
            // Updater results, matched by KEY against pendingDownloads rather than by file name.
            IntentFilter updaterFilter = new IntentFilter("com.calvaro.arijitsingh.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.calvaro.arijitsingh.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.calvaro.arijitsingh.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Each action reads its own extras. START only makes sure the service is running, and
        // SET_ITEM is accepted without effect.
        if (action.equals("com.calvaro.arijitsingh.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.calvaro.arijitsingh.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename; if both are empty,
            // startSaver does nothing.
            if (filename==null || filename.length()==0) {
                if (currentFilename!=null && currentFilename.length()>0) filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save; without it, the save always starts.
            if (!intent.getBooleanExtra("com.calvaro.arijitsingh.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.calvaro.arijitsingh.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
            if (filename==null || filename.length()==0) {
                if (currentFilename!=null && currentFilename.length()>0) filename = currentFilename;
            }
            // loadCache drops an empty name and a name that is already being loaded.
            loadCache(filename);
        } else if (action.equals("com.calvaro.arijitsingh.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.calvaro.arijitsingh.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.calvaro.arijitsingh.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvaro.arijitsingh.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calvaro.arijitsingh.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.arijitsingh.extra.AUTOPLAY_INTENT");
            // The boolean result is not reported back to the sender of the intent.
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.calvaro.arijitsingh.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.calvaro.arijitsingh.extra.FROM_URI");
            // The deletion result reaches listeners through the DELETED or ERROR broadcast, not
            // through this call.
            deleteItem(uri);

        }
        // With START_NOT_STICKY, Android does not recreate the service after it is killed unless
        // new start intents are pending.
        return AudioCacheService.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result can touch the map during teardown.
        // The save then starts while cache is still set, and the map stays reachable for the saver
        // through cacheMaps.
        if (downloaderReceiver!=null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver!=null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver!=null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache!=null) {
            // The map may live on in cacheMaps after this service is gone, so its listeners, which
            // point back at this instance, are detached.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on, the AudioCacheApi methods that check cache return their defaults.
        cache = null;
        super.onDestroy();
    }

    static int getDefaultCacheSize() {
        // Passed as the size argument to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Raises the counter before entering the foreground. Every call reuses the same notification
     * id, so later progress updates replace this notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a file name, or removes the entry when cache is null. An empty or null
     * name is ignored. Both the service and the workers use this to hand maps over.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename!=null && filename.length()>0) {
            if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps!=null) {
                if (cache!=null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Records in the private preferences file AudioCacheService that filename was not found, under
     * the key notfound_ followed by the name. apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes the map in cacheMaps before starting AudioCacheSaver, because the intent carries
     * only FILENAME. A request for the name already being saved is ignored. A different name
     * replaces saverFilename, so only the newer save's result is acted on.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename!=null && filename.length()>0
                && cache!=null && !filename.equals(saverFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra("com.calvaro.arijitsingh.extra.FILENAME", filename);
            saverFilename = filename;
            // Recorded so that a confirmed save sets lastSaveTime to when the save started, not
            // when it finished.
            saverStartTime = System.currentTimeMillis();

            // Started as a foreground service, which from Android O obliges AudioCacheSaver to
            // call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, for an unregistered name, or before any map has been
        // registered.
        AudioCacheMap cache = null;
        if (filename!=null && filename.length()>0) {
            if (cacheMaps!=null)
                cache = cacheMaps.get(filename);
        }
        return cache;
    }

    private void saveIfChanged() {
        // Saves into currentFilename; when that is empty, startSaver does nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Tells clients that a requested URI is already on disk, and gives its path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.arijitsingh.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.arijitsingh.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Every status change stamps lastChangeTime, and only a SAVED broadcast for saverFilename
     * sets lastSaveTime, to the time that save started. Any change after the start of the last
     * confirmed save therefore counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Created once and reused for the foreground and progress notifications. Settings such as the
     * progress bar persist between builds unless a caller overwrites them. The channel id matches
     * the channel made in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        // Created lazily; adding a URI twice leaves one entry.
        if (pendingDownloads==null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, this.cache);
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        // These setters do nothing once onDestroy has cleared cache.
        if (cache!=null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setItemProgressState(String fromUri, int progress, CacheItem.Status status) {
        if (cache!=null) cache.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache!=null) cache.setStatus(fromUri, status);
    }

    /**
     * Sent both for downloads into the current map and for those the updater recorded in another
     * file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.arijitsingh.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.arijitsingh.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under filename current. When none is registered, a fresh map is
     * registered and a load from disk starts. Its LOADED result arrives after currentFilename has
     * been set below, so the loader receiver accepts it. When a map is registered, it takes over
     * both listeners and, if keepPassedInCache is set, first absorbs the items of the map being
     * replaced.
     */
    final void switchCache(String filename, boolean keepPassedInCache) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache==null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            this.cache.statusListener = statusCallback;
            AudioCacheService.putCache(filename, this.cache);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            if (keepPassedInCache && this.cache!=null && cache!=this.cache) {
                // Items flow from the outgoing map into the registered one.
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFilename = filename;
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                File fd = new File(filePath);
                if (fd.exists()) {
                    // No download is needed, so the item is marked READY and callers learn the
                    // path through ALREADY_IN_CACHE.
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a download that is started raises activeDownloads, as only its result
                // lowers it again.
                startForegroundNotification(notification);
                // The status moves on to DOWNLOADING when the downloader's DOWNLOADING broadcast
                // arrives.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                File cacheDir = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists. Its result is not
                // needed, only that the directory is there before the downloader writes into it.
                cacheDir.mkdirs();

                // A new local name is chosen and stored for the URI. The path sent to the
                // downloader is read back from the map afterwards.
                String localFilename = cache.createFileName(fromUri);
                cache.setFileName(fromUri, localFilename);
                String toFilename = cache.getFilePath(fromUri);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.calvaro.arijitsingh.extra.FROM_URI", fromUri);
                intent.putExtra("com.calvaro.arijitsingh.extra.TO_PATH", toFilename);
                intent.putExtra("com.calvaro.arijitsingh.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calvaro.arijitsingh.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. When the result comes
                // back, the receiver compares this tag with currentFilename to decide whether the
                // current map takes the result or AudioCacheUpdater records it in the other file.
                intent.putExtra("com.calvaro.arijitsingh.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.calvaro.arijitsingh.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) intent.putExtra("com.calvaro.arijitsingh.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.calvaro.arijitsingh.extra.OVERWRITE", false);
                ArrayList<String> unwantedTypes = new ArrayList<>();
                unwantedTypes.add("text/html");
                intent.putStringArrayListExtra("com.calvaro.arijitsingh.extra.UNACCEPTABLE_MIME_TYPES", unwantedTypes);
                startService(intent);

                // From here isPending is true for the URI, so a repeated request returns true
                // without starting a second download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (cache!=null) return cache.getDirectory();
        return "";
    }

    final void loadCache(String filename) {
        // An empty name or the name already loading is ignored. loaderFilename stays set until the
        // loader receiver handles a result for it.
        if (filename!=null && filename.length()>0
                && !filename.equals(loaderFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.calvaro.arijitsingh.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);

            // Loading the queued name directly means it no longer has to wait for a save.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvaro.arijitsingh.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvaro.arijitsingh.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean autoplay) {
        if (cache!=null) cache.setDownloaded(fromUri, autoplay);
    }

    /**
     * A generic error with an empty FILE and no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvaro.arijitsingh.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastErrorFor(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvaro.arijitsingh.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.calvaro.arijitsingh.extra.FILE", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final boolean isPending(String fromUri) {
        // False for a null URI and whenever nothing is pending.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @Override
    public final boolean requestDownload(String fromUri) {
        // A plain download, with no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean deleteItem(final String fromUri) {
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isDownloaded(fromUri)) {
                    final String toPath = cache.getFilePath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // The deletion runs through FileDeleteTask and reports back later.
                            // Inside the listener, cache is the service field read when the result
                            // arrives, so the flags are reset on whichever map is current then.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            task.execute(toPath);
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // With no map, these getters answer CacheItem.empty(), false or an empty string.
        if (cache!=null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cache != null) return cache.contains(fromUri);
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache!=null)
            return cache.isDownloaded(fromUri);
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache!=null)
            return cache.getFilePath(fromUri);
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cache!=null)
            return cache.getFileName(fromUri);
        return "";
    }

    /**
     * Sent after a load or a merge has been applied, naming the file that was loaded.
     */
    final void broadcastLoaded(String originalFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvaro.arijitsingh.extra.FILENAME", originalFilename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sent for a cancelled load or save, naming its file.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvaro.arijitsingh.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Handles AudioCacheLoader results. A plain load makes the loaded map current. A load flagged
     * MERGE_AND_DELETE instead folds another file's map into the current one and removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    if (intent.getBooleanExtra("com.calvaro.arijitsingh.extra.MERGE_AND_DELETE", false)) {
                        // Merging the current file into itself is skipped, as is a file with no
                        // registered map.
                        if (filename!=null && filename.length()>0
                                && !filename.equals(currentFilename)) {
                            final AudioCacheMap toCache = getCache(filename);
                            if (toCache!=null) {
                                toCache.deleteListener = deleteCallback;
                                toCache.statusListener = statusCallback;
                                // The current map's items go into the loaded map. That map then
                                // becomes current and is registered under currentFilename, so
                                // currentFilename itself does not change.
                                if (toCache!=cache && cache!=null) toCache.mergeFrom(cache);
                                cache = toCache;

                                putCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File toDelete = getFileStreamPath(filename);
                                String deletePath = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the merged file is removed without reporting the result
                                        }
                                    });
                                    task.execute(deletePath);
                                }
                                // The merged file is recorded as not found and dropped from
                                // cacheMaps. lastChangeTime is stamped so the next save writes the
                                // merged map to currentFilename.
                                markNotFound(AudioCacheService.this, filename);
                                putCache(filename, null);
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load result is applied only if its file is still the current one. A
                        // load that finishes after the current file has changed is ignored, but it
                        // has ended, so loaderFilename is cleared and the file can be loaded again.
                        if (filename.equals(currentFilename)) {
                            // keepPassedInCache is true, so items added to the map while the load
                            // ran are merged into the loaded map rather than lost.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Stamped so the loaded and merged map counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        } else if (filename.equals(loaderFilename)) {
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
                // Only the load in progress counts; a cancellation for another name is ignored.
                if (filename!=null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
                // For a merge load, a missing file is only recorded, with no error broadcast. For
                // a plain load, it ends the current load with a generic error.
                if (intent.getBooleanExtra("com.calvaro.arijitsingh.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.calvaro.arijitsingh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
                // Errors of a merge load are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.calvaro.arijitsingh.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in progress. Every outcome clears saverFilename
     * and then starts any queued load, so a load that waited for the save is not left stranded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvaro.arijitsingh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
                if (filename!=null && filename.equals(saverFilename)) {
                    // Uses the save's start time. Take a change at 100, a save started at 200,
                    // another change at 250 and SAVED arriving at 300. lastSaveTime becomes 200,
                    // and since 250 > 200 the map stays unsaved.
                    lastSaveTime = saverStartTime;
                    Intent broadcast = new Intent();
                    // Passed on to clients as the cache's own SAVED broadcast.
                    broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.calvaro.arijitsingh.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcast);
                    saverFilename = "";

                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.calvaro.arijitsingh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
                if (filename!=null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.calvaro.arijitsingh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.FILENAME");
                if (filename!=null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. activeFile is true when the download was tagged with the
     * current cache file. A result also counts for the map when the map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.calvaro.arijitsingh.extra.AUDIO_CACHE_FILENAME");
            boolean activeFile = (filename!=null && filename.equals(currentFilename));
            if ("com.calvaro.arijitsingh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.arijitsingh.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (activeFile || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.calvaro.arijitsingh.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // A download first seen through this broadcast also joins pendingDownloads, so
                    // its later result is matched by isPending.
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.calvaro.arijitsingh.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.calvaro.arijitsingh.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(broadcast);
                }
            }

            if ("com.calvaro.arijitsingh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.arijitsingh.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {

                    if (activeFile || cache.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.calvaro.arijitsingh.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED status are set before any
                        // autoplay intent is sent.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.calvaro.arijitsingh.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.arijitsingh.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // An autoplay intent that has been cancelled is skipped
                                    // silently.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // relevant must be read before the URI leaves pendingDownloads, since
                        // isPending is false afterwards.
                        boolean relevant = activeFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // With two downloads running, the counter is 2. The first result lowers it
                        // to 1 and the notification stays. The second lowers it to 0, which saves
                        // changes and removes the notification.
                        if (relevant) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // the download belongs to another cache file, so let the updater record it there
                    if (!activeFile) {
                        String toPath = intent.getStringExtra("com.calvaro.arijitsingh.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            // The updater intent copies every extra of the downloader broadcast,
                            // including any autoplay flag and intent, then adds the cache file
                            // name, KEY and PATH. When the current map already held the URI, both
                            // this and the local update above run.
                            Intent updateIntent = new Intent("com.calvaro.arijitsingh.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.calvaro.arijitsingh.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.calvaro.arijitsingh.extra.KEY", fromUri);
                            updateIntent.putExtra("com.calvaro.arijitsingh.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.calvaro.arijitsingh.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.arijitsingh.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (activeFile || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.calvaro.arijitsingh.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.calvaro.arijitsingh.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.calvaro.arijitsingh.extra.TO_PATH");
                    if (toPath!=null) {
                        // Only the last path segment is shown, trying '/' first and '\\' as
                        // fallback. A path ending in /audio_cache/song.mp3 shows song.mp3, and a
                        // path with neither separator is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) slash = toPath.lastIndexOf('\\');
                        if (slash >= 0) {
                            toPath = toPath.substring(slash + 1);
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The byte counts are cast to int for the progress bar. The notification is
                    // posted under the foreground id, so it replaces the current one.
                    Notification notification = builder
                            .setContentText(toPath!=null?toPath:"")
                            .setProgress((int) total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.calvaro.arijitsingh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.arijitsingh.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (activeFile || cache.contains(fromUri))) {
                    // Marks the item CANCELLED when it belongs to the current map.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
                // Cancellation and error lower the counter for every download this service tracks,
                // also one for another cache file that the current map does not hold.
                if (fromUri!=null && fromUri.length()>0 && (activeFile || isPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.calvaro.arijitsingh.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.arijitsingh.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (activeFile || cache.contains(fromUri))) {
                    // A message from the downloader is forwarded with the URI; without one, the
                    // generic error is sent.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.calvaro.arijitsingh.extra.ERROR_MESSAGE");
                    if (message!=null && message.length()>0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calvaro.arijitsingh.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calvaro.arijitsingh.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.calvaro.arijitsingh.extra.FILE", fromUri);
                        localBroadcast.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
                if (fromUri!=null && fromUri.length()>0 && (activeFile || isPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which concern downloads recorded in a cache file other
     * than the current one. They are matched by KEY, and only a pending key lowers
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvaro.arijitsingh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calvaro.arijitsingh.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.calvaro.arijitsingh.extra.PATH");
                    // If the result carries AUTOPLAY and an autoplay intent, that intent is sent
                    // here.
                    if (intent.getBooleanExtra("com.calvaro.arijitsingh.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.arijitsingh.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still reported as downloaded, but the
                        // counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.calvaro.arijitsingh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calvaro.arijitsingh.extra.KEY");
                if (key!=null && key.length()>0) {
                    // Cancellation and error only release the pending entry and the counter; no
                    // broadcast is sent for them.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calvaro.arijitsingh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calvaro.arijitsingh.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
