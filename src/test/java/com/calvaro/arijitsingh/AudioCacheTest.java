/*
 * Tests the audio cache service end to end inside Robolectric. A ServiceHarness starts the service
 * with intents built from the action prefix and collects its local broadcasts. An in-process HTTP
 * server on a loopback port serves what the service downloads: each body is the request path,
 * paths starting with /missing get 404, .html paths are labelled text/html, and /slow keeps
 * streaming until the release latch opens, so a download can be caught in flight. Some tests build
 * AudioCacheMap instances directly to check eviction, serialisation and merging; each test gets a
 * fresh harness, server and latch.
 */
package com.calvaro.arijitsingh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Shared prefix of the service's action and broadcast names; command() appends "action." and
     * await() appends "broadcast.".
     */
    private static final String CACHE = "com.calvaro.arijitsingh.AudioCache.";
    private static final String EXTRA = "com.calvaro.arijitsingh.extra.";
    /**
     * Only these broadcasts are collected by the harness, so awaiting any other name would run
     * into the 10 second timeout.
     */
    private static final String[] BROADCASTS = {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED",
            "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"};

    private ServiceHarness harness;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Stays closed for the whole test so /slow responses keep streaming; it is counted down only
     * in tearDown, before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        startHarness();
        // Port 0 lets the system pick a free port; uri() reads the real one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a slow response run beside later requests instead of holding them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of 0 selects chunked encoding, so the body size need not be known in
            // advance.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(path.getBytes());
                // For /slow, writes the path again every 20 ms for at most 500 rounds (about 10
                // seconds) or until the latch opens; an IOException from a client that closed the
                // connection is caught below.
                for (int i = 0; path.startsWith("/slow") && i < 500 && release.getCount() > 0; i++) {
                    body.flush();
                    Thread.sleep(20);
                    body.write(path.getBytes());
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        harness.close();
        server.stop(0);
    }

    private void startHarness() {
        String[] actions = new String[BROADCASTS.length];
        for (int i = 0; i < actions.length; i++) actions[i] = CACHE + "broadcast." + BROADCASTS[i];
        harness = new ServiceHarness(actions);
        // Starting with START creates the service and returns the single instance the tests
        // inspect.
        service = harness.start(command("START"));
    }

    private Intent command(String action) {
        // An explicit component lets the harness find the service class from the intent.
        return new Intent(CACHE + "action." + action, null, harness.app, AudioCacheService.class);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent await(String broadcast) throws InterruptedException {
        return harness.await(CACHE + "broadcast." + broadcast);
    }

    private void download(String uri) {
        harness.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Puts an entry into the state a finished download leaves: file name, downloaded flag,
     * DOWNLOADED status, and a file on disk whose content is the URI. mkdirs keeps the write from
     * failing if the cache directory is absent.
     */
    private static File downloaded(AudioCacheMap map, String uri) throws IOException {
        map.setFileName(uri, map.createFileName(uri));
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), uri.getBytes());
        return file;
    }

    /**
     * Consumes STATUS_CHANGE broadcasts until one carries the wanted status name, discarding
     * earlier ones; each await has its own 10 second limit.
     */
    private void statusBecomes(CacheItem.Status status) throws InterruptedException {
        while (!status.name().equals(await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"))) ;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSwitchesCacheAndLoaderFailuresGiveError() throws Exception {
        // The binder from onBind must hand back the same instance that start created.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(command("START"))).getService();
        assertSame(service, bound);
        // A cache file that does not exist makes the load broadcast ERROR, yet the service still
        // switches to that named cache, as assertSame checks.
        bound.switchCache("missing.cache", false);
        assertSame(service.cache, AudioCacheService.getCache("missing.cache"));
        await("ERROR");

        // A file whose bytes are not a saved cache must also end in ERROR.
        Files.write(harness.app.getFileStreamPath("bad.cache").toPath(), "not a cache".getBytes());
        bound.switchCache("bad.cache", false);
        await("ERROR");
    }

    @Test
    public void downloadedItemIsAlreadyInCache() throws Exception {
        File file = downloaded(service.cache, uri("/a.mp3"));
        download(uri("/a.mp3"));
        // An entry that is already downloaded is reported with its existing path and never puts
        // the service in the foreground.
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The status is read only after the READY broadcast has been seen.
        statusBecomes(CacheItem.Status.READY);
        assertEquals(CacheItem.Status.READY, service.getItem(uri("/a.mp3")).status);
    }

    @Test
    public void deleteRemovesFileOnlyWithNetwork() throws Exception {
        File file = downloaded(service.cache, uri("/a.mp3"));
        harness.start(command("DELETE").putExtra(EXTRA + "FROM_URI", uri("/a.mp3")));
        assertEquals(uri("/a.mp3"), await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri("/a.mp3")));

        File kept = downloaded(service.cache, uri("/b.mp3"));
        // With no active network, deleteItem returns false and the file stays on disk.
        shadowOf((ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.deleteItem(uri("/b.mp3")));
        assertTrue(kept.exists());
    }

    @Test
    public void mapPastCapacityDropsOldestAndItsFile() throws Exception {
        // Capacity 1 with the service's delete listener: adding a second entry evicts the first,
        // deletes its file and sends DELETED with that path.
        AudioCacheMap map = new AudioCacheMap(1, service.cache.deleteListener);
        File oldest = downloaded(map, uri("/a.mp3"));
        downloaded(map, uri("/b.mp3"));
        assertEquals(oldest.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldest.exists());
        assertFalse(map.contains(uri("/a.mp3")));
    }

    @Test
    public void savedFormAndMergeKeepEntries() throws Exception {
        // A null listener is enough here because these maps only test serialisation and merging,
        // without files.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        // Entry "b" is never downloaded; its progress of 40 must survive the write and the read.
        map.setProgressAndStatus("b", 40, CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("a.mp3", read.getFileName("a"));
        assertEquals(40, read.getItem("b").progress);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.Status.QUEUED);
        other.setDownloaded("b", true);
        other.setStatus("c", CacheItem.Status.QUEUED);
        // After the merge both maps' entries are kept: "a" stays downloaded though the other map
        // has it only QUEUED, "b" takes the downloaded flag from the other map, and "c" is added.
        read.mergeFrom(other);
        assertTrue(read.isDownloaded("a"));
        assertTrue(read.isDownloaded("b"));
        assertTrue(read.contains("c"));
    }

    @Test
    public void downloadsFetchFilesAutoplayAndSaveCache() throws Exception {
        // A fresh cache name fails to load (ERROR), but the downloads below are still recorded in
        // that cache and saved under its name.
        service.switchCache("dl.cache", false);
        await("ERROR");
        // The broadcast intents checked below show that the service fired this PendingIntent once
        // the autoplay download was done.
        PendingIntent autoplay = PendingIntent.getBroadcast(harness.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        harness.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("/a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        download(uri("/b.mp3"));
        // One DOWNLOADED broadcast per URI, awaited without regard to order.
        await("DOWNLOADED");
        await("DOWNLOADED");
        // The server's body is the request path, so a file holding "/a.mp3" proves the bytes came
        // from this download.
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(service.getFilePath(uri("/a.mp3"))).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri("/b.mp3")).status);
        assertEquals("autoplay", shadowOf(harness.app).getBroadcastIntents().get(0).getAction());
        assertEquals("dl.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(harness.app.getFileStreamPath("dl.cache").exists());
    }

    @Test
    public void refusedDownloadsGiveError() throws Exception {
        // One URI answers 404 and the other is served as text/html and refused; the test expects
        // the two ERROR broadcasts in request order.
        download(uri("/missing.mp3"));
        download(uri("/page.html"));
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("/page.html")).status);
        // No file is kept for a refused download.
        assertFalse(new File(service.getFilePath(uri("/page.html"))).exists());

        // Switching cache while a failing download runs must still end with the service out of the
        // foreground.
        download(uri("/missing.mp3"));
        service.switchCache("other.cache", false);
        harness.until("foreground stopped", () -> shadowOf(service).getLastForegroundNotification() == null);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        download(uri("/slow.mp3"));
        // The slow response stays open while the latch is closed, so after DOWNLOADING the cancel
        // hits a running download.
        await("DOWNLOADING");
        // The cancel is sent to FileDownloader itself, not through the cache service.
        harness.start(new Intent(FileDownloader.ACTION_CANCEL, null, harness.app, FileDownloader.class));
        statusBecomes(CacheItem.Status.CANCELLED);
        // A cancelled download leaves no file behind.
        assertFalse(new File(service.getFilePath(uri("/slow.mp3"))).exists());
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        service.switchCache("saved.cache", false);
        await("ERROR");
        downloaded(service.cache, uri("/a.mp3"));
        // ONLY_IF_CHANGED still leads to a save here, since an entry was just added.
        harness.start(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await("SAVED");

        // Ends the first service and clears the in-memory copy, so the second harness must read
        // the cache from disk.
        harness.close();
        AudioCacheService.putCache("saved.cache", null);
        startHarness();
        harness.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        // LOAD_CACHE runs in another service; until() starts it and waits for the cache to show up
        // in the static map.
        harness.until("saved.cache read", () -> AudioCacheService.getCache("saved.cache") != null);
        // The entry is cleared again before the switch, and the switch is expected to broadcast
        // LOADED for the saved file.
        AudioCacheService.putCache("saved.cache", null);
        service.switchCache("saved.cache", false);
        assertEquals("saved.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri("/a.mp3")));
    }

    @Test
    public void mergeAndDeleteLoadMergesIntoCurrentCache() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setDownloaded(uri("/a.mp3"), true);
        // Mode 0 is MODE_PRIVATE.
        try (OutputStream out = harness.app.openFileOutput("merge.cache", 0)) {
            saved.writeTo(out);
        }
        // The loader is started on its own. With MERGE_AND_DELETE its entries are expected to join
        // the service's current cache, the file to be removed, and no cache to be kept under that
        // name.
        harness.start(new Intent(harness.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await("LOADED");
        assertTrue(service.isCached(uri("/a.mp3")));
        harness.until("merge.cache deleted", () -> !harness.app.getFileStreamPath("merge.cache").exists());
        assertNull(AudioCacheService.getCache("merge.cache"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThere() throws Exception {
        // The download starts while a.cache is current and ends after the switch to b.cache; its
        // result must go into a.cache, which is then saved, and not into the current cache.
        service.switchCache("a.cache", false);
        await("ERROR");
        download(uri("/u.mp3"));
        service.switchCache("b.cache", false);
        assertEquals(uri("/u.mp3"), await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheService.getCache("a.cache").isDownloaded(uri("/u.mp3")));
        assertFalse(service.hasItem(uri("/u.mp3")));
        assertTrue(harness.app.getFileStreamPath("a.cache").exists());
    }
}
