/*
 * connect opens the connection and follows redirects; download then checks the status code and
 * content type, reads Content-Length, and streams the body into the ".part" file in blocks sized
 * by the listener, reporting progress after each. The listener can stop the download at any
 * report. Whether it ends normally, by cancel or by an exception, the connection and streams are
 * closed, and the ".part" file is removed unless it has been renamed to the target.
 */
package com.mivorio.dev844351.app976472;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S). The data is written to a ".part" file beside the target
 * and renamed to the target only once complete, so no partial file is ever left at the target path.
 */
public final class HttpDownloader {

    /**
     * Told the total size first; then onProgress is called after each getBufferSize() bytes and
     * once at the end. onProgress returning true stops the download.
     */
    public interface ProgressListener {
        /**
         * Bytes between progress reports; values below 1 are treated as 1.
         */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returning true ends download normally: the part file is deleted and the target left as
         * it was.
         */
        boolean onProgress(long downloadedBytes);
    }

    /**
     * Milliseconds, as are the read timeout's.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 10;
    /**
     * Upper bound on a single read; each read is also cut at the next report boundary.
     */
    private static final int READ_SIZE = 32 * 1024;

    private HttpDownloader() {
    }

    /**
     * Returns normally when the file is complete or the listener cancelled; any failure throws an
     * IOException whose message says why.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = connect(fromUri, acceptHeader);
        try {
            int code = connection.getResponseCode();
            // A 3xx that connect returned because it had no Location also fails here.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP error " + code + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "") + ": " + connection.getURL());
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped, so "Audio/MPEG; charset=x" compares as "audio/mpeg".
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type: " + mimeType);
                    }
                }
            }

            long totalBytes = 0;
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    // A negative or unreadable length becomes 0, meaning unknown, which also skips
                    // the completeness check below.
                    totalBytes = Math.max(Long.parseLong(contentLength.trim()), 0);
                } catch (NumberFormatException x) {
                    totalBytes = 0;
                }
            }
            // The buffer size may depend on the total, so the total is set first.
            listener.setTotalBytes(totalBytes);
            long bufferSize = Math.max(listener.getBufferSize(), 1);

            File parent = toFile.getAbsoluteFile().getParentFile();
            // Only the missing parent directories are made; an existing one is used as is.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Unable to create directory " + parent);
            }
            File partFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[READ_SIZE];
                    long downloadedBytes = 0;
                    long reportedBytes = 0;
                    int count;
                    // Each read stops at the next block boundary, so progress is reported after
                    // each whole block.
                    while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, reportedBytes + bufferSize - downloadedBytes))) != -1) {
                        out.write(buffer, 0, count);
                        downloadedBytes += count;
                        if (downloadedBytes - reportedBytes >= bufferSize) {
                            reportedBytes = downloadedBytes;
                            if (listener.onProgress(downloadedBytes)) {
                                return;
                            }
                        }
                    }
                    if (totalBytes > 0 && downloadedBytes < totalBytes) {
                        throw new IOException("Download incomplete: " + downloadedBytes + " of " + totalBytes + " bytes");
                    }
                    // Reports the remaining tail, or an empty body, so the listener gets a final
                    // call: 250000 bytes with blocks of 100000 report 100000, 200000, then 250000.
                    if (downloadedBytes != reportedBytes || downloadedBytes == 0) {
                        if (listener.onProgress(downloadedBytes)) {
                            return;
                        }
                    }
                } finally {
                    out.close();
                }
                // What File.renameTo does to an existing target depends on the platform, so the
                // old file is removed first.
                if (toFile.exists() && !toFile.delete()) {
                    throw new IOException("Unable to replace " + toFile);
                }
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + partFile + " to " + toFile);
                }
                complete = true;
            } finally {
                in.close();
                // Reached on cancel or on any exception before the rename.
                if (!complete) {
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Follows redirects itself, as HttpURLConnection does not follow them between http and https.
     */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            String protocol = url.getProtocol();
            // Checked on every hop, so a redirect to another scheme also fails.
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new IOException("Unsupported URL: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            // A redirect without Location is handed back, and download then fails on its code.
            if (!redirect || location == null) {
                return connection;
            }
            connection.disconnect();
            // Ten redirects are followed; an eleventh redirect response throws.
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + fromUri);
            }
            // A relative Location is resolved against the current URL: "/b" from a URL with path
            // "/a/x" gives path "/b" on the same host.
            url = new URL(url, location);
        }
    }
}
