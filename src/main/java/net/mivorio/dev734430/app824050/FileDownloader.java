/*
 * Downloads a single URL to a file for each queued request intent and reports each stage through
 * LocalBroadcastManager broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED.
 * Requests are handled one at a time on the IntentService worker thread through onHandleIntent and
 * download. Cancel intents are caught in onStartCommand on the main thread and never queued. They
 * set volatile flags that the worker reads in two places: the ProgressReporter consulted during
 * the transfer, and the check after download returns. onCreate must run first, because every
 * broadcast goes through the manager it creates.
 */
package net.mivorio.dev734430.app824050;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Intents with this action are handled entirely in onStartCommand and never reach
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev734430.app824050.FileDownloader.action.CANCEL";

    /**
     * Each broadcast carries all extras of the request intent plus the keys below, so receivers
     * can match it to their request.
     */
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev734430.app824050.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "net.mivorio.dev734430.app824050.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "net.mivorio.dev734430.app824050.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "net.mivorio.dev734430.app824050.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "net.mivorio.dev734430.app824050.FileDownloader.broadcast.PROGRESS";

    /**
     * These keys serve both as request parameters and as broadcast payload; the TIMESTAMP key is
     * used only to match cancel requests to the running download.
     */
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev734430.app824050.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev734430.app824050.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev734430.app824050.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev734430.app824050.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev734430.app824050.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "net.mivorio.dev734430.app824050.extra.TO_PATH";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev734430.app824050.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev734430.app824050.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Written on the worker thread for each request and read by onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after download to send
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; null until then.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for every download; onStartCommand and onDestroy flag the current instance to stop
     * a transfer that is in progress.
     */
    volatile ProgressReporter reporter;

    /**
     * Handed to HttpUtils.saveToFile; its own cancelled flag is the path by which a cancel reaches
     * the running transfer.
     */
    final class ProgressReporter implements HttpUtils.ProgressListener {
        volatile boolean cancelled;
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but at least every 2 MiB
        @Override
        public final int getProgressStep() {
            // With 100 MiB total the step is max(5 MiB, 2 MiB) = 5 MiB; with 10 MiB, 5% is 512
            // KiB, so 2 MiB is used; before setTotalBytes the total is 0 and the step is 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, progress broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should be aborted
        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no further progress is broadcast and true tells the caller to abort.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

    }

    public FileDownloader() {
        // Names the worker thread on which onHandleIntent runs.
        super("FileDownloader");
    }

    private File download(String uri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes,
            boolean overwrite, Intent originalIntent) {
        if (uri != null && toPath != null) {
            File target = new File(toPath);
            // A directory target gets a file name derived from the URL.
            if (target.isDirectory()) {
                // toPath is a directory, a file name needs to be determined
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename != null) {
                    // A file name could be determined
                    target = new File(target, filename);
                } else {
                    // A file name could not be determined so the directory can not be used as a file name
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file is returned as a success without any network access, so the caller
            // still sends DOWNLOADED.
            if (!overwrite && target.exists()) {
                return target;
            }

            // The Wi-Fi lock keeps Wi-Fi active during the transfer. Because it is not reference
            // counted, the single release in finally frees it. If acquire is unsupported, the
            // exception is logged and the download goes on without the lock.
            WifiManager.WifiLock wifiLock = null;

            try {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String path = target.getAbsolutePath();

                // Announced before the connection opens, with the resolved absolute target path.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(broadcast);

                // The reporter is published before the transfer starts, so a cancel arriving from
                // now on reaches it. It holds a copy of the request intent for its progress
                // broadcasts.
                reporter = new ProgressReporter(uri, new Intent(originalIntent));
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type is raised as FileNotFoundException, an IOException,
                    // so the catch below turns it into an ERROR broadcast and a null return.
                    if (unacceptableContentTypes != null && HttpUtils.hasContentType(connection, unacceptableContentTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.saveToFile(connection, target, reporter);
                }
                return target;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Each broadcast helper copies the request extras first and then puts FROM_URI, so the URI
     * given here overrides any value with the same key in the request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, since every handler sends broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running stops at its next progress check.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Recorded before the download starts, so a cancel request can be compared against this
        // request while it runs.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing OVERWRITE means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri != null && toPath != null) {
            File file = download(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled request never reports DOWNLOADED. A
            // null result without cancellation sends nothing here, because download already sent
            // any ERROR.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (file != null) {
                String path = file.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, currentUri);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // The error may carry a null URI when FROM_URI was absent.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String stopUri = intent.getStringExtra(EXTRA_FROM_URI);
                long stopTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running download is ignored
                boolean notOlder = stopTimestamp == 0 || timestamp == 0 || stopTimestamp >= timestamp;
                // Because && binds tighter than ||, a null URI cancels whatever is running
                // regardless of timestamps. Otherwise the URI must be non-empty, equal the current
                // URI and be no older than the download.
                if (stopUri == null || stopUri.length() > 0 && stopUri.equals(currentUri) && notOlder) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
                // Consumed here: queued, it would reach onHandleIntent, which lacks a path and reports an error.
                return START_NOT_STICKY;
            }
        }
        // All other intents are queued for onHandleIntent in the usual IntentService way.
        return super.onStartCommand(intent, flags, startId);
    }

}
