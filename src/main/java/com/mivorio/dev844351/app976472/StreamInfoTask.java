/*
 * doInBackground turns the stream URI into the status-page URL, fetches the page with a
 * browser-like User-Agent and a size cap, and parses the comma fields. Each way out of it records
 * its own error code in errorCode. onPostExecute then reports to the Listener: on failure onError
 * comes first with the stored uri and code, and onStreamInfoLoaded is always called. Since uri and
 * errorCode are fields set by doInBackground, one task serves one lookup.
 */
package com.mivorio.dev844351.app976472;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server, and parses it into
 * an AudioInfo. The page is one line of comma-separated fields: current listeners, stream status,
 * peak listeners, maximum listeners, unique listeners, bitrate and the song now playing.
 */
class StreamInfoTask extends MetadataTask<String, AudioInfo> {

    interface Listener {
        /** The stream's status, or null when the page could not be read or parsed. */
        void onStreamInfoLoaded(AudioInfo info);

        /**
         * Called before a null result with the stream URI whose status page failed and the
         * reason: ERROR_PAGE_NOT_READ, ERROR_NO_SERVER or ERROR_PAGE_NOT_PARSED.
         */
        default void onError(String uri, int code) {
        }
    }

    /** The page could not be fetched: no connection, a timeout or an HTTP error status. */
    static final int ERROR_PAGE_NOT_READ = -1;
    /** The stream URI names no http(s) server, so there is no page to ask. */
    static final int ERROR_NO_SERVER = -2;
    /** The page came but does not hold the status fields. */
    static final int ERROR_PAGE_NOT_PARSED = -3;

    /**
     * Used for connecting and for each read of the page.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** The page is one short line; a server that answers with audio instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;
    /**
     * Kept so onPostExecute can name the stream in onError; errorCode stays 0 after a success.
     */
    private String uri;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioInfo doInBackground(String... params) {
        // Only the first parameter is used.
        uri = params[0];
        final URL page;
        try {
            final URL stream = new URL(uri);
            // A URI that parses but has another scheme, such as ftp, has no status page to ask;
            // one with no scheme at all fails in new URL and gets the same code.
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                errorCode = ERROR_NO_SERVER;
                return null;
            }
            // scheme://host[:port]/7.html; the stream's own path is dropped.
            page = new URL(stream, "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_SERVER;
            return null;
        }
        final String body;
        try {
            body = fetch(page);
        } catch (IOException e) {
            errorCode = ERROR_PAGE_NOT_READ;
            return null;
        }
        final AudioInfo info = parse(body);
        if (info == null) {
            errorCode = ERROR_PAGE_NOT_PARSED;
        }
        return info;
    }

    @Override
    protected void onPostExecute(AudioInfo result) {
        if (result == null) {
            listener.onError(uri, errorCode);
        }
        // Called on success and on failure alike.
        listener.onStreamInfoLoaded(result);
    }

    private static String fetch(URL page) throws IOException {
        // The cast holds because doInBackground lets only http and https URLs through.
        final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers with the audio stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Error statuses and redirects the connection does not follow both end as
            // ERROR_PAGE_NOT_READ.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int n;
                // The size check comes before each read, so the body can pass MAX_PAGE_BYTES by
                // less than one buffer, at most 16 KiB plus 1023 bytes.
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoded with the charset named in the Content-Type, or ISO-8859-1 when it names
                // none.
                return out.toString(charset(connection.getContentType()));
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs even when the status check or a read throws.
            connection.disconnect();
        }
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                final String p = part.trim();
                // The match ignores case, so "CharSet=utf-8" counts; text/html; charset="UTF-8"
                // gives UTF-8 with the quotes removed.
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    return p.substring(8).replace("\"", "");
                }
            }
        }
        // Used when there is no Content-Type or it names no charset.
        return "ISO-8859-1";
    }

    /**
     * The status fields of a /7.html page, or null when fewer than six are there or one of the
     * six numbers isn't a number. The song title may itself hold commas.
     */
    @SuppressWarnings("deprecation")
    static AudioInfo parse(String html) {
        // Drops the tags and decodes entities such as &amp; in the song title.
        final String text = Html.fromHtml(html).toString().trim();
        // A limit of 7 keeps everything after the sixth comma in the last field:
        // "12,1,40,100,10,128,Artist - Song, Live" gives six numbers and the title "Artist - Song,
        // Live".
        final String[] fields = text.split(",", 7);
        // A page with exactly six fields is accepted, with an empty song title.
        if (fields.length < 6) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around a number are allowed; "12a" or an empty field makes the whole page
                // count as unparsed.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new AudioInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields.length > 6 ? fields[6].trim() : "");
    }
}
