/*
 * Runs queued download requests one after another on the IntentService worker thread, while cancel
 * intents are intercepted in onStartCommand on the main thread and set a volatile flag that the
 * running copy loop polls. Each request checks the HTTP status and Content-Type before writing any
 * bytes, streams into a ".part" file while broadcasting progress, then renames it to TO_PATH.
 * Every broadcast carries the request's extras, so receivers can tell which FROM_URI and TO_PATH
 * it concerns.
 */
package com.calvaro.arijitsingh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED with the extras it was given. The file is written
 * beside TO_PATH and moved there only once complete.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.calvaro.arijitsingh.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.calvaro.arijitsingh.FileDownloader.broadcast.";

    private static final String EXTRA_PREFIX = "com.calvaro.arijitsingh.extra.";

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is seen here on the main thread at once; the running download stops at its next
     * read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the queue and are dropped here. The flag is reset for each
        // request, so a cancel affects only the download running when it arrived; one sent while
        // idle is cleared when the next request starts.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        cancelRequested = false;
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // The partial file sits beside the target, so the rename stays in one directory and
        // nothing incomplete ever appears under TO_PATH.
        File part = new File(toPath + ".part");
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) http.setRequestProperty("Accept", accept);
            int code = http.getResponseCode();
            // Any code outside 200-299 fails, e.g. 404 / 100 = 4 and 304 / 100 = 3; the message
            // goes out as ERROR_MESSAGE.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            String type = http.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type);
            }
            // Is -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = http.getContentLengthLong();
            send(result(intent, "DOWNLOADING"));
            long done = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more buffer of up to 8192 bytes; each buffer sends its own PROGRESS
                // broadcast with the running total.
                for (int n; !cancelRequested && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    send(result(intent, "PROGRESS")
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            // Turning a cancel into an exception routes it through the catch, which deletes the
            // partial file and reports CANCELLED.
            if (cancelRequested) throw new IOException("Cancelled");
            if (!part.renameTo(new File(toPath))) throw new IOException("Unable to write " + toPath);
            send(result(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            part.delete();
            // The flag, not the exception, picks the broadcast, so a failure after a cancel
            // arrived is reported CANCELLED; a null message is sent as the text "null".
            send(cancelRequested ? result(intent, "CANCELLED")
                    : result(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (http != null) http.disconnect();
        }
    }

    private static Intent result(Intent request, String name) {
        // Every request extra is copied, so PROGRESS and ERROR add their own extras beside them.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast);
    }
}
