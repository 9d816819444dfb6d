/*
 * of decides in three steps. A list extension in the file name wins unless the type string names a
 * list itself. Next, a type string that parses wins, and only after that is the kind read from the
 * shape of the URI. parse and listTypeOf return null for "no answer", which is what lets of fall
 * through to the next step.
 */
package com.mivorio.dev844351.app976472;

import java.util.Locale;

/**
 * Kind of a playlist entry, parsed from the track-type strings of the playlist arrays. The string
 * is a constant name in any case ("asset", "live_stream", "m3u" ...) or a playlist MIME type; an
 * empty or unknown string leaves the kind to the file: "http://..." is REMOTE, "/..." or
 * "file:..." is FILE, a plain relative path is an ASSET. A file ending in .m3u, .m3u8, .pls or
 * .rss is a list of tracks whatever its type says.
 */
public enum TrackType {
    ASSET,
    FILE,
    REMOTE,
    LIVE_STREAM,
    M3U,
    PLS,
    PODCAST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** True for an entry that lists other tracks and is replaced by them when expanded. */
    public boolean isList() {
        return this == M3U || this == PLS || this == PODCAST;
    }

    public static TrackType of(String type, String file) {
        final TrackType listType = listTypeOf(file);
        TrackType parsed = parse(type);
        // For example type "asset" with file "news.rss" gives PODCAST, but type "m3u" with file
        // "x.pls" stays M3U because the type already names a list.
        if (listType != null && (parsed == null || !parsed.isList())) {
            return listType;
        }
        return parsed != null ? parsed : fromUri(file);
    }

    static TrackType fromUri(String uri) {
        if (uri == null) {
            return ASSET;
        }
        final String u = uri.trim().toLowerCase(Locale.US);
        // content: URIs also count as FILE.
        if (u.startsWith("/") || u.startsWith("file:") || u.startsWith("content:")) {
            return FILE;
        }
        // Any scheme followed by ://, such as https or rtsp, counts as REMOTE; a null uri is an
        // ASSET.
        if (u.matches("^[a-z][a-z0-9+.-]*://.*")) {
            return REMOTE;
        }
        return ASSET;
    }

    private static TrackType parse(String type) {
        if (type == null) {
            return null;
        }
        final String t = type.trim().toLowerCase(Locale.US);
        // Playlist MIME types are checked before constant names.
        if ("audio/x-mpegurl".equals(t) || "audio/mpegurl".equals(t) || "application/vnd.apple.mpegurl".equals(t)) {
            return M3U;
        }
        if ("audio/x-scpls".equals(t)) {
            return PLS;
        }
        if ("application/rss+xml".equals(t)) {
            return PODCAST;
        }
        // "live" is accepted as a short name for LIVE_STREAM.
        if ("live".equals(t)) {
            return LIVE_STREAM;
        }
        try {
            // Dashes become underscores, so "live-stream" and "LIVE_STREAM" both parse; an empty
            // or unknown name throws in valueOf and yields null.
            return valueOf(t.replace('-', '_').toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static TrackType listTypeOf(String file) {
        if (file == null) {
            return null;
        }
        String f = file.trim().toLowerCase(Locale.US);
        // The query is cut off first, so "list.m3u?token=1" is still M3U.
        final int query = f.indexOf('?');
        if (query >= 0) {
            f = f.substring(0, query);
        }
        if (f.endsWith(".m3u") || f.endsWith(".m3u8")) {
            return M3U;
        }
        if (f.endsWith(".pls")) {
            return PLS;
        }
        if (f.endsWith(".rss")) {
            return PODCAST;
        }
        return null;
    }
}
