/*
 * Holds an immutable playlist value and two mutable helpers that produce one. PlaylistStore
 * round-trips the playlist's fields and tracks through a JSON file in private storage with a save
 * timestamp, tracking its progress in a volatile state that another thread can set to CANCELLED to
 * stop a load. PlaylistBuilder collects tracks from parallel arrays and yields a Playlist unless
 * cancelled. Both paths end in the private constructor, which copies the track list so later
 * changes to a helper don't reach the playlist.
 */
package com.calvaro.arijitsingh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes it in the app's private storage, and
 * PlaylistBuilder expands it with tracks.
 */
public class Playlist {

    final String playlistId;
    final String directory;
    final String title;
    final String theme;
    final String packageName;
    final String colorKey;
    final List<Track> tracks;

    /**
     * Builds the playlist held by a loaded store.
     */
    Playlist(final PlaylistStore store, final Context context) {
        // The store's fields are taken as they stand, whatever its state, so a load stopped
        // partway gives a playlist with only the fields and tracks read so far.
        this(store.playlistId, store.directory, store.title, store.theme, store.packageName,
                store.colorKey, store.tracks);
    }

    private Playlist(final String playlistId, final String directory, final String title,
                     final String theme, final String packageName, final String colorKey,
                     final List<Track> tracks) {
        this.playlistId = playlistId;
        this.directory = directory;
        this.title = title;
        this.theme = theme;
        this.packageName = packageName;
        this.colorKey = colorKey;
        // Copied and then wrapped, so the playlist can't be changed through its list or by later
        // edits to the source list; the Track objects themselves are shared.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * A playlist as saved to a file, with the time it was saved. Setting state to CANCELLED stops
     * a running load.
     */
    static final class PlaylistStore {

        enum StoreState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the checks inside load.
         */
        volatile StoreState state = StoreState.NEW;

        /** When the store was saved, in milliseconds since the epoch. */
        long timestamp;

        String playlistId;
        String directory;
        String title;
        String theme;
        String packageName;
        String colorKey;
        final List<Track> tracks = new ArrayList<>();

        PlaylistStore() {
        }

        /**
         * Tracks are shared, not copied; the state starts NEW and the timestamp at 0 until save
         * sets it.
         */
        PlaylistStore(final Playlist playlist) {
            playlistId = playlist.playlistId;
            directory = playlist.directory;
            title = playlist.title;
            theme = playlist.theme;
            packageName = playlist.packageName;
            colorKey = playlist.colorKey;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return (state == StoreState.CANCELLED);
        }

        /**
         * Reads the private file name. A missing file throws FileNotFoundException; content that
         * can't be read leaves the state FAILED.
         */
        void load(final Context context, final String name) throws IOException {
            final StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException here, before the state leaves NEW.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(name), StandardCharsets.UTF_8))) {
                // Returning on cancel leaves the state CANCELLED and the fields untouched; text
                // read so far is discarded as the reader closes.
                if (isCancelled()) return;
                state = StoreState.LOADING;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) return;
                    text.append(line).append('\n');
                }
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                // timestamp, playlistId and tracks are required, so a missing one throws
                // JSONException and the state becomes FAILED with the fields before it already
                // set. The others fall back to null when absent, which matches save, since
                // org.json's put with a null value leaves the key out.
                timestamp = json.getLong("timestamp");
                playlistId = json.getString("playlistId");
                directory = json.optString("directory", null);
                title = json.optString("title", null);
                theme = json.optString("theme", null);
                packageName = json.optString("packageName", null);
                colorKey = json.optString("colorKey", null);
                final JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); ++i) {
                    // Tracks are added to whatever the list already holds; a cancel here returns
                    // with the tracks read so far and the state left CANCELLED.
                    if (isCancelled()) return;
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                state = StoreState.LOADED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        /**
         * Writes the store, stamped with the current time, to the private file name.
         */
        void save(final Context context, final String name) throws IOException {
            state = StoreState.SAVING;
            // Stamped before the write, so the timestamp changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                final JSONArray array = new JSONArray();
                for (final Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                final JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("playlistId", playlistId).put("directory", directory).put("title", title)
                        .put("theme", theme).put("packageName", packageName).put("colorKey", colorKey)
                        .put("tracks", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = StoreState.SAVED;
            } catch (JSONException | IOException e) {
                state = StoreState.FAILED;
                // Both failures end FAILED, and JSON errors are wrapped so callers handle one
                // exception type; openFileOutput in MODE_PRIVATE has already truncated the file,
                // so a JSON failure leaves it empty.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with tracks from parallel arrays. A cancelled builder builds nothing.
     */
    static final class PlaylistBuilder {

        enum BuildState { PENDING, EXPANDING, BUILT, CANCELLED }

        /**
         * Volatile so cancel from another thread is seen by withTracks and build.
         */
        volatile BuildState state = BuildState.PENDING;

        final String playlistId;
        final String directory;
        String title;
        String theme;
        String packageName;
        String colorKey;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistBuilder(final String playlistId, final String directory) {
            this.playlistId = playlistId;
            this.directory = directory;
        }

        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled() {
            return (state == BuildState.CANCELLED);
        }

        PlaylistBuilder withTracks(final String[] files, final String[] titles,
                                   final String[] descriptions, final String[] trackTypes) {
            // A cancelled builder stays CANCELLED; otherwise it goes EXPANDING, and the loop stops
            // at the first cancel it sees, keeping the tracks added before it.
            if (!isCancelled()) state = BuildState.EXPANDING;
            // Bounded by files.length, so the other arrays must be at least as long: 3 files with
            // 2 titles throws ArrayIndexOutOfBoundsException at i = 2.
            for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return (this);
        }

        /**
         * May be called more than once and between withTracks calls; each call gives a new
         * Playlist holding a copy of the tracks gathered so far.
         */
        Playlist build() {
            if (isCancelled()) return (null);
            state = BuildState.BUILT;
            return (new Playlist(playlistId, directory, title, theme, packageName, colorKey, tracks));
        }
    }
}
