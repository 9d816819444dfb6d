/*
 * Downloads one URL per queued intent on the IntentService worker thread. It saves to a file path,
 * or into a directory under a name guessed from the URL. It reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR), each carrying the request's extras.
 * onHandleIntent stores the source URI and timestamp in volatile fields, which onStartCommand
 * reads on the main thread to decide whether a CANCEL intent targets the running download.
 * Cancelling sets both the service flag and the current listener's flag, and the listener returns
 * its flag from onProgress to HttpDownloader. A wifi lock is held only while a transfer runs.
 */
package com.mivorio.dev844351.app976472;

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

public class FileDownloader extends IntentService {

    /**
     * Replaced for each download. The cancel paths reach the running transfer through this field.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread writes these fields in onStartCommand and onDestroy while
     * the worker thread reads them.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so an in-flight transfer reports stop at its
        // next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel intents are acted on here, on the main thread, so they take effect while the
            // worker thread is still busy inside a download.
            if (action != null && action.equals("com.mivorio.dev844351.app976472.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev844351.app976472.extra.TIMESTAMP", 0);
                // Example: for a download started with timestamp 100, a cancel stamped 90 is
                // ignored, while 100, 150 or 0 match. A zero on either side always matches.
                boolean timestampMatches = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                // equal the running download's URI and pass the timestamp test.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Sends the running download's URI, not the cancel intent's, so receivers
                    // learn which download stopped even after a null-URI cancel.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored before the download starts so cancel requests can be matched against it.
        fromUri = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev844351.app976472.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev844351.app976472.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteExistingFiles = intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.OVERWRITE", true);
        // If either extra is missing, an error broadcast is sent, and fromUri in it may be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExistingFiles, intent);
            // cancelled is checked first, so a stopped download reports CANCELLED even when a file
            // was returned. A null file without cancellation means downloadFile already sent an
            // error.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExistingFiles, Intent intent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // For a directory target, the name is guessed from the URL: one ending in
            // "/files/report.pdf" saves as "report.pdf". The exception below is not caught in this
            // class.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwriting off and the file present, no request is made, and the existing file
            // is returned and reported as DOWNLOADED.
            boolean shouldDownload = overwriteExistingFiles || !toFile.exists();
            if (shouldDownload) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged, and the download continues without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException x) {
                            x.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);

                    // Assigned to the field before the transfer starts so that cancel paths can
                    // flag it. The listener gets its own copy of the intent.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                    HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                } catch (IOException x) {
                    x.printStackTrace();
                    // Returning null stops onHandleIntent from also sending DOWNLOADED. The
                    // finally block still releases the lock.
                    broadcastError(fromUri, x.getMessage(), intent);
                    return null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return toFile;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            // The copied extras are put first, so the FROM_URI and TO_PATH added after them win.
            // Receivers therefore see the resolved file path, not a requested directory.
            intent.putExtras(original.getExtras());
        }
        intent.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app976472.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app976472.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri);
        // Carries the exception's message or the invalid-parameters string.
        intent.putExtra("com.mivorio.dev844351.app976472.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        /**
         * Set from the main thread and read on the worker thread during onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, and that 0 is then broadcast as the total.
         */
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total, but at least 2,097,152 (256*1024*8). Example: 10,485,760 total
            // bytes gives 524,288, so the minimum is used; 104,857,600 gives 5,242,880.
            return Math.max((int) (this.totalBytes * 0.05), 256 * 1024 * 8);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Returns true to request a stop. Once cancelled, no further progress broadcasts are
            // sent.
            boolean stop = cancelled;
            if (!stop) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            return stop;
        }

        private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent original) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (original != null) {
                intent.putExtras(original.getExtras());
            }
            intent.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev844351.app976472.extra.PROGRESS_BYTES", downloadedBytes);
            intent.putExtra("com.mivorio.dev844351.app976472.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
