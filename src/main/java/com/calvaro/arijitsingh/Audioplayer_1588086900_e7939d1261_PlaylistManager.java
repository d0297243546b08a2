/*
 * Runs playlist jobs on the IntentService worker thread. A load reads a stored playlist from a
 * file and drops it if it is too old. An expand rebuilds the current playlist from string-array
 * resources and can then save it, and a save writes the current playlist to a file. Each step
 * records a PlaylistStatus in the status field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work from any context. Results go out as local
 * broadcasts, and the static currentPlaylist links load, expand and save.
 */
package com.calvaro.arijitsingh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588086900_e7939d1261_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix hands to
     * other classes.
     */
    private static final String ACTION_PREFIX
            = "com.calvaro.arijitsingh.Audioplayer_1588086900_e7939d1261.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.calvaro.arijitsingh.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * setStatus writes the status name into this preference file under PREFERENCES_KEY_STATUS, and
     * readStatus reads it back from the same place.
     */
    private static final String PREFERENCES_FILE
            = "com.calvaro.arijitsingh.Audioplayer_1588086900_e7939d1261.PlaylistManager";

    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate. Every result and error broadcast is sent through it, so the broadcasts stay
     * inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The store used by the latest load or save. It is volatile because onStartCommand and
     * onDestroy mark it cancelled on the main thread while onHandleIntent uses it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * The builder of the latest expand. It is volatile for the same cross-thread cancel as
     * playlistStore.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * The last status set by this instance, read by onDestroy and broadcastError. It stays UNKNOWN
     * until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance. It holds the playlist loaded or expanded last,
     * and expand, save and getCurrentPlaylist callers all read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Use this value to cancel ongoing {@link Playlist} creation operations.
     * When set, the {@link #onHandleIntent(Intent)} method
     * will check this flag and abort accordingly.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1588086900_e7939d1261_PlaylistManager() {
        super("Audioplayer_1588086900_e7939d1261_PlaylistManager");
    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);
    }

    static Intent createLoadIntent(final Context context, final String fileName) {

        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588086900_e7939d1261_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        // 0 disables the age check in loadPlaylist, which only applies when the maximum age is
        // above 0. Without this extra, onHandleIntent falls back to DateUtils.DAY_IN_MILLIS (one
        // day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;

        return;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Return true if <tt>playlist</tt> is being expanded ({@link #status} is equal to
     * {@link PlaylistStatus#EXPANDING}).
     * @param contextWrapper The context.
     * @return true if {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if <tt>playlist</tt> is being loaded ({@link #status} is equal to
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}).
     * @param contextWrapper The context.
     * @return true if {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it gives an answer even while no
        // service instance is running.
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if <tt>playlist</tt> is being saved ({@link #status} is equal to
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}).
     * @param contextWrapper The context.
     * @return true if {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        return;
    }

    @Override
    public void onDestroy() {

        // The store is marked cancelled on teardown only while the status is not SAVING, so a
        // store being saved keeps its state.
        if ((status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && ((playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING)
                || (playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING))) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // A builder that is still pending or expanding is cancelled when the service goes away.
        if ((playlistBuilder != null)
                && ((playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.EXPANDING)
                || (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.PENDING))) {
            playlistBuilder.cancel();
        }

        super.onDestroy();

        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        // A null intent is ignored.
        if (intent != null) {
            action = intent.getAction();
        } else {
            return;
        }

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename ends the load as ERROR_LOADING. When the filename is
            // null, the error broadcast carries no filename extra.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

			/*
             * Load PlaylistStore and create associated Playlist instance if required.
			 */
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked only after loading ends, through the flag set in
			// onStartCommand or the store or builder state. A cancelled load reports
			// CANCELLED_LOADING even if a playlist was read, and currentPlaylist stays as it was.
			if (cancelRequested
					|| ((playlistStore != null) && playlistStore.isCancelled())
					|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            /*
             * Create broadcast Intent accordingly.
             */
            if (playlist != null) {

                if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the base that later expand and save intents use.
                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else {

                // NOT_LOADED carries the status that loadPlaylist left, such as STALE, NOT_FOUND
                // or ERROR_LOADING. After a FAILED store that status is still LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            setStatus(PlaylistStatus.EXPANDING);

            final Playlist currentPlaylist = getCurrentPlaylist();
            // Expansion needs a playlist from an earlier load or expand. Without one it ends as
            // ERROR_EXPANDING.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = currentPlaylist.playlistId;
            // A missing resource id extra reads as 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename leaves the choice to the extra,
            // and savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean saveAfterExpanding
                    = (("".equals(filename))
                    ?
                    false
                    :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


            /*
             * Create Playlist.
             */
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.playlistId);

            } else if (currentPlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {
                    playlistBuilder = new Playlist.PlaylistBuilder(
                            currentPlaylist.playlistId, currentPlaylist.directory);
                    if (playlistBuilder != null) {

                        final String[] filenameArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        // The new builder copies the id, directory, title, theme, package name and
                        // color key from the current playlist. Its tracks come only from the four
                        // resource arrays.
                        final Playlist.PlaylistBuilder builder = playlistBuilder;
                        builder.title = currentPlaylist.title;
                        builder.theme = currentPlaylist.theme;
                        builder.packageName = currentPlaylist.packageName;
                        builder.colorKey = currentPlaylist.colorKey;

                        playlist = builder
                                .withTracks(filenameArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                }
            }

            // A builder cancelled during the build, by onStartCommand or onDestroy, ends as
            // CANCELLED_EXPANDING even if build returned a playlist.
            if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

					// AudioService hears about the new playlist before currentPlaylist is replaced
					// and before the EXPANDED broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);

                /*
                 * Notify registered listeners.
                 */
                if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever currentPlaylist holds. If it holds nothing, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        }

        // Nothing is left to do here, because onStartCommand already acted on the cancel before
        // the intent was queued.
        if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel reaches a load
     * or expand that is already running instead of waiting behind it. The cancel intent is still
     * passed to super, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Loads into a fresh playlistStore. It returns null for a cancelled or FAILED store (status
     * unchanged), a stale store (STALE), a missing file (NOT_FOUND) or an IOException
     * (ERROR_LOADING). Otherwise it wraps the store in a Playlist, sets FRESH and notifies
     * AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistStore();

        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                final long startTimeMillisecs = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (playlistStore.isCancelled()
                        || (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED)) {
                    return (playlist);
                }

                // Age runs from the store's timestamp to the moment loading started. For example,
                // with a one-day maximum of 86,400,000 ms, a store stamped 90,000,000 ms earlier
                // is STALE. A timestamp later than the start gives a negative age, which is also
                // STALE.
                final long elapsedMillisecs = startTimeMillisecs - playlistStore.timestamp;

                /**
                 * If requested, check whether loaded Playlist must be discarded according to
                 * its age and a specified maximum age in milliseconds.
                 */
                if ((maxAgeMillisecs > 0) && ((elapsedMillisecs < 0) || (elapsedMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return (playlist);
                }

                playlist = new Playlist(playlistStore, this);

                setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Writes the playlist through a new store built from it. Success sets SAVED, sends the SAVED
     * broadcast and returns. A null playlist, a null or empty filename, or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together. commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        status = aStatus;
        writePreference(PREFERENCES_KEY_STATUS, aStatus);
    }

    /**
     * Returns UNKNOWN while no status has been stored. The stored text must be a PlaylistStatus
     * constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences
				= contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

        return (status);
    }

    private void writePreference(final String key, final PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcasts always carry the current status name. The filename and playlist id are
     * added only when non-null, so receivers must cope without them.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
