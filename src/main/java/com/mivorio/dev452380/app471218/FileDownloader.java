/*
 * Downloads one file per request on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the target
 * path, holds a Wi-Fi lock and hands the transfer to Downloader with a ProgressCallback. The send
 * methods broadcast DOWNLOADING, PROGRESS, ERROR, CANCELLED or DOWNLOADED, each carrying the
 * request's extras. Cancel requests arrive in onStartCommand on the main thread and reach the
 * running transfer through volatile flags on the service and on the current callback. onCreate
 * must run before any broadcast, because it sets broadcastManager.
 */
package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Intent action asking the service to stop the current download; onStartCommand checks it
     * against the running request's URI and timestamp.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev452380.app471218.FileDownloader.action.CANCEL";

    /**
     * Actions of the local broadcasts, one for each stage of a request.
     */
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev452380.app471218.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev452380.app471218.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev452380.app471218.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app471218.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev452380.app471218.FileDownloader.broadcast.PROGRESS";

    /**
     * Extra keys read from the request intent and written to the broadcasts; the error, progress
     * and total keys are only ever written.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev452380.app471218.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = "com.mivorio.dev452380.app471218.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev452380.app471218.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev452380.app471218.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev452380.app471218.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev452380.app471218.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev452380.app471218.extra.TO_PATH";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev452380.app471218.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set by a matching cancel or by onDestroy and checked after downloadFile returns; volatile
     * because the main thread writes it while the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, written by onHandleIntent on the worker
     * thread and read by onStartCommand to decide whether a cancel targets this request.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Callback of the most recent download, so a cancel can set its flag while the transfer runs;
     * null until the first download starts.
     */
    ProgressCallback progressCallback;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Turns Downloader progress calls into PROGRESS broadcasts and returns its own cancel flag on
     * each call.
     */
    final class ProgressCallback implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;

        private String fromUri;
        private Intent originalIntent;

        ProgressCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The larger of 2097152 bytes and 5% of the total. A 100000000-byte total gives
            // 5000000; a 10000000-byte total gives 500000, so 2097152 is used, as it is while the
            // total is still 0.
            return Math.max((int) (0.05d * this.totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress broadcasts go out, and the flag is returned to
            // Downloader.
            if (!this.cancelled) {
                FileDownloader.this.sendProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }
    }

    /**
     * Returns the existing file when overwrite is false, or the file once Downloader finishes.
     * Returns null when either argument is null or the transfer throws IOException, and in that
     * case an ERROR broadcast has already been sent. The IllegalArgumentException for a directory
     * target with no usable name reaches the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File finalFile = new File(toPath);

            // If destination path is a directory, append filename from source.
            if (finalFile.isDirectory()) {
                // For a directory target the name comes from the URL: a URL ending in
                // /files/report.pdf with toPath /sdcard/Download resolves to
                // /sdcard/Download/report.pdf.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                finalFile = new File(finalFile, fileName);
            }

            // An existing file is returned without any download, so onHandleIntent reports it as
            // DOWNLOADED.
            if (!overwrite && finalFile.exists()) {
                return finalFile;
            }

            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally frees
                    // it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                String finalFilePath = finalFile.getAbsolutePath();
                sendDownloading(fromUri, finalFilePath, originalIntent);

                // A new callback for each download, with a copy of the request intent for its
                // progress broadcasts.
                progressCallback = new ProgressCallback(fromUri, new Intent(originalIntent));
                // A cancel that came before this callback existed stops the download too.
                progressCallback.cancelled = cancelled;
                Downloader.download(fromUri, finalFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                return finalFile;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                sendError(fromUri, ex.getMessage(), originalIntent);
            }
            finally {
                // Released on every exit path: success, IOException and unchecked exceptions.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Each send method copies the request's extras first and then sets EXTRA_FROM_URI, so that
     * value replaces the copied one.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent from the worker thread on each progress call, with the bytes so far and the total given
     * to setTotalBytes.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service also stops a transfer in progress, through the callback flag.
        this.cancelled = true;

        if (this.progressCallback != null) {
            this.progressCallback.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, and timestamp defaults to 0, which onStartCommand treats as
        // having no timestamp.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A request with no source or no destination gets an ERROR broadcast and no download.
        if (this.fromUri == null || toPath == null) {
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel during the transfer reports CANCELLED instead of DOWNLOADED, even when a file
        // was returned.
        if (this.cancelled) {
            sendCancelled(this.fromUri, intent);
            return;
        }

        // Null means an ERROR was already broadcast, so nothing more is sent.
        if (downloadedFile != null) {
            sendDownloaded(this.fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a download
        // already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);

                boolean fresh = true;

                // A cancel stamped earlier than the current request was meant for an older
                // request: with a current timestamp of 2000, a cancel stamped 1500 is ignored. A 0
                // on either side counts as fresh.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    fresh = false;
                }

                // A cancel with no URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal the current one and be fresh.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && fresh)) {
                    this.cancelled = true;

                    if (this.progressCallback != null) {
                        this.progressCallback.cancelled = true;
                    }

                    sendCancelled(this.fromUri, intent);
                    this.stopSelf();
                }
            }
        }

        // Every intent, cancel included, is still passed on to the superclass.
        return super.onStartCommand(intent, flags, startId);
    }
}
