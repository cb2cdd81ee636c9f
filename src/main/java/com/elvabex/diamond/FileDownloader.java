/*
 * A started service that downloads URLs to files one at a time on a single worker thread,
 * reporting each step through local broadcasts that carry the request's extras. onStartCommand
 * either queues a Download or cancels every download with a matching FROM_URI. The downloads list
 * lives on the main thread; a finished download is removed from it there, through the handler.
 * When the list is empty the service stops itself with the last start id. Data streams into
 * TO_PATH plus ".part" and is renamed into place only once it is complete.
 */
package com.elvabex.diamond;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

// Downloads FROM_URI into TO_PATH one file at a time on its own thread; CANCEL is handled at once.
public class FileDownloader extends Service {
    private static final String BROADCAST = "com.elvabex.diamond.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.elvabex.diamond.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.elvabex.diamond.extra.";
    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * A Download's status moves from QUEUED to RUNNING or from QUEUED to DONE by compare-and-set,
     * and later from RUNNING to DONE, so cancel and run can never both end it.
     */
    private static final int QUEUED = 0, RUNNING = 1, DONE = 2;

    // Only touched on the main thread.
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(lastStartId) does nothing if a newer start command has arrived, so a request that
     * comes in while the service is stopping keeps it alive.
     */
    private int lastStartId;
    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread runs the downloads strictly in the order they arrived.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
                // Iterates over a copy, because cancelling a queued download removes it from the
                // list at once.
                for (Download download : new ArrayList<>(downloads)) {
                    // Cancels every download with that uri, queued or running; a null FROM_URI
                    // matches none.
                    if (download.fromUri != null && download.fromUri.equals(fromUri))
                        download.cancel();
                }
            } else {
                Download download = new Download(intent);
                downloads.add(download);
                executor.execute(download);
            }
        }
        // A cancel that leaves nothing, or a null intent, stops the service at once.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Running downloads see the flag at their next loop check. shutdownNow drops queued
        // downloads without running them and interrupts the worker.
        for (Download download : downloads)
            download.cancelled = true;
        executor.shutdownNow();
        super.onDestroy();
    }

    private void finished(Download download) {
        // Only ever called on the main thread: directly from cancel, or from run through
        // handler.post.
        downloads.remove(download);
        stopIfIdle();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty())
            stopSelf(lastStartId);
    }

    private final class Download implements Runnable {
        final String fromUri;
        final String toPath;
        final String accept;
        final String cacheFilename;
        final boolean autoplay;
        final PendingIntent autoplayIntent;
        final boolean overwrite;
        final List<String> unacceptableTypes;
        final AtomicInteger status = new AtomicInteger(QUEUED);
        /**
         * Volatile so the worker's read loop sees a cancel set on the main thread.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            cacheFilename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        }

        // Main thread. A queued download ends here; a running one stops at its next read.
        void cancel() {
            cancelled = true;
            // Only a still-queued download ends here; the compare-and-set makes its later run
            // return at once. A running download sends its own CANCELLED from run.
            if (status.compareAndSet(QUEUED, DONE)) {
                send(broadcast("CANCELLED"));
                finished(this);
            }
        }

        @Override
        public void run() {
            // Fails when cancel got there first; cancel has then already broadcast and removed the
            // download.
            if (!status.compareAndSet(QUEUED, RUNNING))
                return;
            try {
                send(broadcast(download()));
            } catch (IOException | RuntimeException e) {
                // An exception after a cancel, such as a failing read, is reported as CANCELLED
                // with no message; otherwise ERROR carries the message, or toString when there is
                // none.
                Intent intent = broadcast(cancelled ? "CANCELLED" : "ERROR");
                if (!cancelled)
                    intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                send(intent);
            } finally {
                status.set(DONE);
                // finished touches downloads, so it is posted to the main thread rather than
                // called from the worker.
                handler.post(() -> finished(this));
            }
        }

        // Returns the final broadcast: DOWNLOADED or CANCELLED.
        private String download() throws IOException {
            // DOWNLOADING is sent before the checks, so an invalid request still gets DOWNLOADING
            // followed by ERROR.
            send(broadcast("DOWNLOADING"));
            if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
                throw new IOException("Nothing to download");
            File target = new File(toPath);
            if (!overwrite && target.exists())
                throw new IOException("File exists: " + toPath);
            File dir = target.getParentFile();
            if (dir != null)
                dir.mkdirs();
            // The target appears only through the rename, after the length check has passed.
            File temp = new File(toPath + ".part");
            URLConnection connection = null;
            try {
                if (cancelled)
                    return "CANCELLED";
                connection = connect();
                checkContentType(connection.getContentType());
                // An unknown length (-1) becomes 0, which turns off the completeness check and
                // makes TOTAL_BYTES 0.
                long total = Math.max(connection.getContentLength(), 0);
                long bytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16384];
                    // Starting one interval in the past makes the first chunk send a progress
                    // broadcast at once.
                    long lastProgress = -PROGRESS_INTERVAL_MS;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = SystemClock.uptimeMillis();
                        // At most one PROGRESS per 500 ms: chunks read at 0, 200 and 600 ms give
                        // broadcasts at 0 and 600.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            sendProgress(bytes, total);
                        }
                    }
                }
                if (cancelled)
                    return "CANCELLED";
                // A short body is an error when the length was known: 900 of 1000 bytes throws,
                // and finally deletes the .part file.
                if (total > 0 && bytes < total)
                    throw new IOException("Download incomplete: " + bytes + " of " + total + " bytes");
                // Sends the final count, which the throttled loop may have skipped.
                sendProgress(bytes, total);
                // renameTo reports failure only through its return value, so a false result is
                // turned into an exception here.
                if (!temp.renameTo(target))
                    throw new IOException("Unable to rename " + temp + " to " + target);
                return "DOWNLOADED";
            } finally {
                // Runs on every exit; after a successful rename the .part file no longer exists,
                // so this delete does nothing.
                temp.delete();
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
            }
        }

        // Opens the connection; HttpURLConnection follows redirects itself.
        private URLConnection connect() throws IOException {
            // For an http or https uri this is an HttpURLConnection; other schemes skip the status
            // check.
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request, which is why the timeouts and the Accept
                // header are set before it.
                int code = http.getResponseCode();
                // Any code outside 2xx, for example 404, fails with the code, message and uri in
                // the exception text, which run sends as ERROR_MESSAGE.
                if (code < 200 || code >= 300) {
                    String message = "HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri;
                    http.disconnect();
                    throw new IOException(message);
                }
            }
            return connection;
        }

        private void checkContentType(String contentType) throws IOException {
            if (contentType == null || unacceptableTypes == null)
                return;
            // Parameters are dropped before the comparison, so "audio/mpeg; charset=x" is compared
            // as "audio/mpeg", ignoring case.
            String type = contentType.split(";")[0].trim();
            for (String unacceptable : unacceptableTypes) {
                if (type.equalsIgnoreCase(unacceptable))
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
        }

        // TOTAL_BYTES is 0 when the length is unknown.
        private void sendProgress(long bytes, long total) {
            Intent intent = broadcast("PROGRESS");
            intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
            send(intent);
        }

        /**
         * Every broadcast carries the request's extras so a receiver can tell which request it
         * belongs to.
         */
        private Intent broadcast(String event) {
            Intent intent = new Intent(BROADCAST + event);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "FROM_URI", fromUri);
            intent.putExtra(EXTRA + "TO_PATH", toPath);
            intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
            if (autoplayIntent != null)
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            return intent;
        }

        private void send(Intent intent) {
            // LocalBroadcastManager.sendBroadcast may be called from the worker thread as well as
            // the main thread.
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
