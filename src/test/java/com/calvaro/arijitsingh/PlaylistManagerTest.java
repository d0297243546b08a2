/*
 * Drives the playlist manager service through a ServiceHarness: intents built from the manager's
 * action prefix carry a file name, and the test waits for local broadcasts and reads the stored
 * status. Before each test a current playlist with id "audioplayer" and directory "music" is set,
 * so saving and expanding have something to work on unless a test clears it. The tests cover save
 * then load, each kind of failed load, expanding from array resources, errors when no playlist is
 * set, cancel, and the status helpers backed by shared preferences.
 */
package com.calvaro.arijitsingh;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions use the prefix the manager reports, while extras use a fixed prefix.
     */
    private static final String PREFIX = Audioplayer_1588086900_e7939d1261_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.calvaro.arijitsingh.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private ServiceHarness harness;

    @Before
    public void setUp() {
        // Subscribes to the five broadcasts these tests await.
        harness = new ServiceHarness(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Audioplayer_1588086900_e7939d1261_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("audioplayer", "music").build());
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, harness.app,
                Audioplayer_1588086900_e7939d1261_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private String status(String broadcast) throws InterruptedException {
        return harness.await(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        harness.start(intent("SAVE", "list.json"));
        assertEquals("list.json", harness.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        // Cleared so that only the load below can set the playlist again, from the file.
        Audioplayer_1588086900_e7939d1261_PlaylistManager.setCurrentPlaylist(null);

        harness.start(Audioplayer_1588086900_e7939d1261_PlaylistManager.createLoadIntent(harness.app, "list.json"));
        assertEquals("audioplayer", harness.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("music", Audioplayer_1588086900_e7939d1261_PlaylistManager.getCurrentPlaylist().directory);
        // Loading is expected to hand the same playlist to AudioService too.
        assertSame(Audioplayer_1588086900_e7939d1261_PlaylistManager.getCurrentPlaylist(), AudioService.currentPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588086900_e7939d1261_PlaylistManager.readStatus(harness.app));
    }

    @Test
    public void loadFailures() throws Exception {
        harness.start(intent("LOAD", "missing.json"));
        // Each failure carries a STATUS extra naming a PlaylistStatus; a missing file gives
        // NOT_FOUND on PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", status(NOT_LOADED));

        try (FileOutputStream out = harness.app.openFileOutput("old.json", 0)) {
            // A playlist with timestamp 1 is expected to come back STALE; further down, unparsable
            // content leaves LOADING and an empty name gives ERROR_LOADING on ERROR.
            out.write("{\"timestamp\":1,\"playlistId\":\"old\",\"tracks\":[]}".getBytes());
        }
        harness.start(intent("LOAD", "old.json"));
        assertEquals("STALE", status(NOT_LOADED));

        try (FileOutputStream out = harness.app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        harness.start(intent("LOAD", "bad.json"));
        assertEquals("LOADING", status(NOT_LOADED));

        harness.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", status(ERROR));
    }

    @Test
    public void expandAddsTracksAndSaves() throws Exception {
        // Expanding reads the four string arrays by resource id, and SAVE_AFTER_EXPANDING writes
        // the result to expanded.json.
        harness.start(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1588086900_e7939d1261_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1588086900_e7939d1261_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1588086900_e7939d1261_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1588086900_e7939d1261_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("audioplayer", harness.await(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1588086900_e7939d1261_PlaylistManager.getCurrentPlaylist();
        // The second track takes its title and file from the arrays; loading the saved file back
        // must keep the file name.
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.currentPlaylist);
        harness.await(SAVED);

        harness.start(Audioplayer_1588086900_e7939d1261_PlaylistManager.createLoadIntent(harness.app, "expanded.json"));
        harness.await(LOADED);
        assertEquals("track2.mp3", Audioplayer_1588086900_e7939d1261_PlaylistManager.getCurrentPlaylist().tracks.get(1).file);
    }

    @Test
    public void expandOrSaveWithoutPlaylistFails() throws Exception {
        Audioplayer_1588086900_e7939d1261_PlaylistManager.setCurrentPlaylist(null);
        harness.start(intent("EXPAND", "x.json"));
        assertEquals("ERROR_EXPANDING", status(ERROR));
        harness.start(intent("SAVE", "x.json"));
        assertEquals("ERROR_SAVING", status(ERROR));
    }

    @Test
    public void cancelStopsLoad() throws Exception {
        // A CANCEL sent before the load makes that load end with CANCELLED_LOADING on ERROR.
        harness.start(intent("CANCEL", null));
        harness.start(Audioplayer_1588086900_e7939d1261_PlaylistManager.createLoadIntent(harness.app, "missing.json"));
        assertEquals("CANCELLED_LOADING", status(ERROR));
    }

    @Test
    public void statusHelpersReadStoredStatus() throws Exception {
        assertFalse(Audioplayer_1588086900_e7939d1261_PlaylistManager.isLoading(harness.app));
        // Writes the status straight into the manager's preferences; the checks show isLoading,
        // isSaving and isExpanding all count EXPANDING as busy.
        harness.app.getSharedPreferences("com.calvaro.arijitsingh.Audioplayer_1588086900_e7939d1261.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1588086900_e7939d1261_PlaylistManager.isLoading(harness.app));
        assertTrue(Audioplayer_1588086900_e7939d1261_PlaylistManager.isSaving(harness.app));
        assertTrue(Audioplayer_1588086900_e7939d1261_PlaylistManager.isExpanding(harness.app));
        // A finished save replaces the stored status with SAVED, after which isSaving is false.
        harness.start(intent("SAVE", "s.json"));
        harness.await(SAVED);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588086900_e7939d1261_PlaylistManager.readStatus(harness.app));
        assertFalse(Audioplayer_1588086900_e7939d1261_PlaylistManager.isSaving(harness.app));
    }
}
