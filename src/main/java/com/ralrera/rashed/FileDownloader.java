/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast carrying the request intent's extras. onHandleIntent reads the uri, target
 * path and options, then calls downloadFile, which holds a Wi-Fi lock around
 * DownloadManager.download and passes it a ProgressReporter for progress and cancellation. Cancel
 * intents are read in onStartCommand on the main thread before being queued. A cancel matching the
 * running uri sets the shared volatile cancelled flags and stops the service. Any other non-empty
 * uri is stored in queuedCancels for onHandleIntent to check; onDestroy sets the same flags.
 */
package com.ralrera.rashed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Intents with this action are acted on in onStartCommand; their queued copy is ignored by
     * onHandleIntent.
     */
    final static String ACTION_CANCEL = "com.ralrera.rashed.FileDownloader.action.CANCEL";

    /**
     * Actions of the local broadcasts; each is sent with CATEGORY_DEFAULT.
     */
    private final static String BROADCAST_DOWNLOADING =
            "com.ralrera.rashed.FileDownloader.broadcast.DOWNLOADING";
    private final static String BROADCAST_PROGRESS =
            "com.ralrera.rashed.FileDownloader.broadcast.PROGRESS";
    private final static String BROADCAST_DOWNLOADED =
            "com.ralrera.rashed.FileDownloader.broadcast.DOWNLOADED";
    private final static String BROADCAST_CANCELLED =
            "com.ralrera.rashed.FileDownloader.broadcast.CANCELLED";
    private final static String BROADCAST_ERROR =
            "com.ralrera.rashed.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys; every broadcast first copies the request's extras, then sets its own keys over
     * them.
     */
    final static String EXTRA_FROM_URI =
            "com.ralrera.rashed.extra.FROM_URI";
    final static String EXTRA_TIMESTAMP =
            "com.ralrera.rashed.extra.TIMESTAMP";
    final static String EXTRA_TO_PATH =
            "com.ralrera.rashed.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER =
            "com.ralrera.rashed.extra.ACCEPT_HEADER";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.ralrera.rashed.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_OVERWRITE =
            "com.ralrera.rashed.extra.OVERWRITE";
    final static String EXTRA_PROGRESS_BYTES =
            "com.ralrera.rashed.extra.PROGRESS_BYTES";
    final static String EXTRA_TOTAL_BYTES =
            "com.ralrera.rashed.extra.TOTAL_BYTES";
    final static String EXTRA_ERROR_MESSAGE =
            "com.ralrera.rashed.extra.ERROR_MESSAGE";

    /**
     * Set on the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;

    private volatile long timestamp;
    /**
     * Set by a matching cancel or onDestroy; after downloadFile returns, onHandleIntent checks it
     * to send the cancelled broadcast instead of the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Cancels that matched no running download, by uri with their timestamps. A queued download
     * of that uri, stamped no later than its cancel, is skipped as cancelled.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    LocalBroadcastManager localBroadcastManager;
    /**
     * Listener of the latest download; cancel paths set its own flag, which it returns from
     * onProgress.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        // Names the worker thread after this class.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread learns of this at its next onProgress
        // call.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which means no timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // remove consumes the stored cancel, so one stored cancel skips at most one queued
        // request.
        final Long cancelTime = fromUri != null ? queuedCancels.remove(fromUri) : null;
        // A zero on either side cancels regardless; otherwise the cancel must be no earlier than
        // the request. Example: a cancel stamped 500 skips a request stamped 400 but not one
        // stamped 600, and is dropped either way.
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite is on when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            // Returns null when an IOException occurred; the error broadcast has already been sent
            // then.
            final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancelled check comes first, so a download cancelled mid-way never gets the
            // downloaded broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // The error broadcast may carry a null uri here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timeStampOk = true;
                // A cancel stamped earlier than the running request does not stop it; a zero on
                // either side skips this check. Example: a cancel at 400 against a request at 500
                // fails and, if its uri matches, is stored as a queued cancel.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    timeStampOk = false;
                }
                // A null uri cancels whatever is running. An empty uri never matches. Any other uri
                // that does not match is kept for its queued download.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timeStampOk)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Names the running uri and carries the cancel intent's extras; onHandleIntent
                    // sends its own cancelled broadcast once downloadFile returns.
                    broadcastCancelled(fromUri, intent);
                    // Stops the service without a start id, so other start requests do not keep it
                    // alive.
                    stopSelf();
                } else if (uri.length() > 0) {
                    // A later cancel for the same uri replaces the earlier timestamp.
                    queuedCancels.put(uri, cancelTimestamp);
                }
            }
        }
        // Every intent, cancels included, goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String fromUri, String toPath,
                              final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent originalIntent) {
        File downloadedFile = null;
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // Not caught here or in onHandleIntent; only IOException is caught below.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
            // With overwrite off, an existing file is returned with no network use and no
            // downloading broadcast; onHandleIntent then reports it as downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }

            // Keeps the Wi-Fi radio fully active for the download.
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release below frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Broadcasts report the resolved file, not the directory that was passed in.
                toPath = file.getAbsolutePath();
                broadcastDownloading(fromUri, toPath, originalIntent);
                // A fresh reporter per download gets a copy of the request intent; publishing it
                // in the field lets cancels on the main thread reach it.
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                DownloadManager.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
                downloadedFile = file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // isHeld guards the case where acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return downloadedFile;
    }

    /**
     * Extras are copied before the uri and path are set, so those keys hold the resolved values.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloaded(final String fromUri, String toPath, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(final String fromUri, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Relays DownloadManager progress as broadcasts and answers each progress call with its cancel
     * flag.
     */
    final class ProgressReporter implements DownloadManager.DownloadListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never under 2 MiB. Example: 100 MiB total gives 5
            // MiB; 10 MiB total gives 512 KiB, so 2 MiB is used; before setTotalBytes it is 2 MiB.
            return Math.max((int) (totalBytes*0.05), 2048*1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no further progress broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the buffer size and the progress broadcasts; 0 until this is called.
            this.totalBytes = totalBytes;
        }
    }
}
