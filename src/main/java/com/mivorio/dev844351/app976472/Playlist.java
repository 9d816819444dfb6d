/*
 * Holds an ordered list of audio tracks with a current-track index and descriptive fields, and
 * moves that index according to the repeat mode. PlaylistExpander collects entries from resource
 * arrays or plain arrays. It fetches any entry that is itself a list (M3U, PLS or RSS feed) from a
 * URL, an absolute file or an asset, and parses it into tracks. It then copies its own fields into
 * a new Playlist. PlaylistLoader writes a playlist to private storage as JSON through toJson and
 * reads it back with fromJson. Both helpers keep a volatile state that another thread may set to
 * CANCELLED, which their own state changes never overwrite.
 */
package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, its repeat and shuffle settings and the
 * descriptive fields of the list. It is built by a {@link PlaylistExpander} and saved and read back
 * by a {@link PlaylistLoader}.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * Read only by next when the source is AUTOMATIC; a MANUAL next ignores it.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes PlaylistExpander.build shuffle the tracks once, after every entry has been
     * expanded.
     */
    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** AUTOMATIC selects the first track of a newly built list; MANUAL leaves none selected. */
    public enum PopulateMode {
        MANUAL,
        AUTOMATIC
    }

    /** Who moves the selection: a MANUAL next always moves on, an AUTOMATIC one follows the repeat mode. */
    public enum SelectionSource {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The descriptive fields below are copied from the expander by build and are written and read
     * back by name in toJson and fromJson; any of them may be null.
     */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String copyright;
    public String album;
    public String artist;
    public String genre;
    public String imageUrl;
    public String category;
    /** Asset folder the track paths are relative to. */
    public String folder;
    /**
     * filePath and fileName are set by build only when both cacheFilename and cacheDir are known.
     */
    public String filePath;
    public String fileName;
    public String cacheDir;
    /**
     * The maps are null when absent: toJson then writes no key and fromJson gives null back, so an
     * empty map and no map stay distinct after a round trip.
     */
    public Map<String, String> metadata;
    public Map<String, String> settings;
    public Map<String, String> options;
    public Map<String, String> extras;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /**
     * Not written by toJson, so a playlist read back through fromJson always starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Only build, fromJson and shuffle add or reorder tracks; no method here removes one.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track is selected. setCurrentIndex and fromJson store any value unchecked, so
     * readers go through getCurrentIndex, which reports an out-of-range index as -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Playlists are handed between the managers' worker threads and the main thread; once handed
     * over, they are changed on the main thread only.
     */
    static void checkState() {
        // Compares loopers, so a worker thread that has its own Looper still fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist in use is changed on the main thread only");
        }
    }

    /**
     * True when any entry of the arrays is a list of tracks (M3U, PLS, podcast feed), which has to
     * be fetched and expanded.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(trackTypesRes);
        final String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < files.length; i++) {
            // Entries past the end of the types array pass null as their type.
            if (TrackType.of(i < types.length ? types[i] : null, files[i]).isList()) {
                return true;
            }
        }
        return false;
    }

    /** The same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Two distinct playlists without an id are never the same.
        return id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        // Compares position by position with AudioItem.areSame, so the same tracks in a different
        // order do not match.
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // Keeps the selected item itself, not its index, so it can be found again after the
        // reorder.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current track, currentIndex is left as it was.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * No range check; any value is accepted, and getCurrentIndex reports an out-of-range value as
     * -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false while no track is selected.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return item != null ? items.indexOf(item) : -1;
    }

    /**
     * The first match wins when the same uri appears twice; a null uri matches nothing.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Selects the track before the current one; before the first comes the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        final int index = getCurrentIndex();
        // With none selected (-1) or at the first track, index <= 0 picks the last: with 4 tracks,
        // both 0 and -1 go to 3.
        currentIndex = index <= 0 ? items.size() - 1 : index - 1;
    }

    /**
     * Selects the next track. A MANUAL move goes on to the next track and from the last to the
     * first. An AUTOMATIC one (at the end of a track) stays on the track with ONE_TRACK, wraps to
     * the first with ALL_TRACKS and selects none after the last with OFF.
     */
    public void next(SelectionSource source) {
        if (items.isEmpty()) {
            return;
        }
        final int index = getCurrentIndex();
        // The index != -1 test lets an AUTOMATIC next with ONE_TRACK still start from no selection
        // instead of staying on none.
        if (source == SelectionSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            return;
        }
        // From no selection the index is -1, so the first track is picked in every mode. With 3
        // tracks at index 2, MANUAL gives 0, AUTOMATIC with ALL_TRACKS gives 0 and AUTOMATIC with
        // OFF gives -1.
        if (index + 1 < items.size()) {
            currentIndex = index + 1;
        } else if (source == SelectionSource.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Null fields are passed to put, which in org.json removes the key, so they are absent from
     * the file and read back as null through optString.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("copyright", copyright);
        json.put("album", album);
        json.put("artist", artist);
        json.put("genre", genre);
        json.put("imageUrl", imageUrl);
        json.put("category", category);
        json.put("folder", folder);
        json.put("filePath", filePath);
        json.put("fileName", fileName);
        json.put("cacheDir", cacheDir);
        putMap(json, "metadata", metadata);
        putMap(json, "settings", settings);
        putMap(json, "options", options);
        putMap(json, "extras", extras);
        // Enums are stored by name, so renaming a constant makes files written earlier fail in
        // fromJson's valueOf.
        json.put("repeatMode", repeatMode.name());
        json.put("playlistMode", playlistMode.name());
        json.put("currentIndex", currentIndex);
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            final JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("genre", item.genre);
            track.put("description", item.description);
            // Every item needs a trackType; a null one throws NullPointerException here.
            track.put("trackType", item.trackType.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * Throws JSONException when tracks or a track's trackType is missing, and
     * IllegalArgumentException on an unknown enum name; PlaylistLoader treats both as not a
     * playlist.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.genre = json.optString("genre", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.category = json.optString("category", null);
        playlist.folder = json.optString("folder", null);
        playlist.filePath = json.optString("filePath", null);
        playlist.fileName = json.optString("fileName", null);
        playlist.cacheDir = json.optString("cacheDir", null);
        playlist.metadata = getMap(json, "metadata");
        playlist.settings = getMap(json, "settings");
        playlist.options = getMap(json, "options");
        playlist.extras = getMap(json, "extras");
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
        final JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), TrackType.valueOf(track.getString("trackType")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            item.genre = track.optString("genre", null);
            playlist.items.add(item);
        }
        // Read unchecked; an index past the tracks is reported as none by getCurrentIndex.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        return playlist;
    }

    /**
     * A null map writes no key, which getMap reads back as null.
     */
    private static void putMap(JSONObject json, String key, Map<String, String> map) throws JSONException {
        if (map != null) {
            json.put(key, new JSONObject(map));
        }
    }

    /**
     * Every value is read back through getString, so the map always holds strings.
     */
    private static Map<String, String> getMap(JSONObject json, String key) throws JSONException {
        final JSONObject object = json.optJSONObject(key);
        if (object == null) {
            return null;
        }
        final Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            final String k = keys.next();
            map.put(k, object.getString(k));
        }
        return map;
    }

    /**
     * Reads and writes a playlist file in the app's private storage. A load can be cancelled from
     * another thread by setting state to CANCELLED; it then returns normally and isCancelled() is
     * true. A file that is not a playlist leaves hasFailed() true.
     */
    static class PlaylistLoader {

        /**
         * PENDING before the first call, RUNNING during load or save, then DONE or FAILED; a
         * CANCELLED set from outside is never replaced by begin or finish.
         */
        enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a cancel set on another thread is seen by the read loop in load.
         */
        volatile State state = State.PENDING;
        /** When the file read by load was last saved, in milliseconds since the epoch. */
        long timestamp;

        private final Playlist playlist;
        /**
         * Null until a load's text parses as JSON; toPlaylist builds its playlist from it.
         */
        private JSONObject content;

        /**
         * Without a playlist the loader is for load only; save dereferences the playlist.
         */
        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without opening the file.
            if (!begin()) {
                return;
            }
            final InputStream in = context.openFileInput(filename);
            // Taken from the file's modification time when the stream is opened.
            timestamp = context.getFileStreamPath(filename).lastModified();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancel is checked between 8 KB reads; returning here leaves content null and
                    // the state CANCELLED, and the finally block still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Decodes all the bytes as UTF-8 at once, after the whole file is read, so a
                // multi-byte character split across two reads stays intact.
                content = new JSONObject(bytes.toString("UTF-8"));
                // The result is discarded; this call only checks that the JSON forms a playlist,
                // and toPlaylist builds the playlist that is handed out.
                fromJson(content);
                finish(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a playlist file: " + filename, e);
                finish(State.FAILED);
            }
        }

        /** The playlist read by a load that was neither cancelled nor failed. */
        Playlist toPlaylist(Context context) {
            // Each call returns a new Playlist instance; two results are different instances that
            // isSamePlaylist still matches by id.
            if (content == null) {
                return null;
            }
            try {
                return fromJson(content);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a playlist file", e);
                finish(State.FAILED);
                return null;
            }
        }

        /** Writes the playlist given to the constructor to the file. */
        void save(Context context, String filename) throws IOException {
            begin();
            final byte[] data;
            try {
                // Serializes the whole playlist before opening the file, so a JSON error leaves
                // any existing file untouched.
                data = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(State.FAILED);
                // Wrapped so that callers handle a single exception type for every failure.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            } finally {
                out.close();
            }
            finish(State.DONE);
        }

        /**
         * Returns false only when already cancelled; otherwise it marks the loader running, also
         * after an earlier DONE or FAILED.
         */
        private synchronized boolean begin() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /**
         * Leaves CANCELLED in place, so a cancel made during the work is still reported after it.
         */
        private synchronized void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, track
     * types). An entry that is a list of tracks (M3U, PLS, podcast feed) is fetched and replaced by
     * the tracks it lists; an entry that cannot be fetched is left out and the others still make
     * the playlist. cancel() may be called from another thread while build() runs.
     */
    static class PlaylistExpander {

        /**
         * There is no FAILED state: a build in which every list failed still ends DONE but returns
         * null.
         */
        enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Used for both the connect and the read timeouts, so a stalled server fails the entry
         * after 15 seconds in either phase.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        /**
         * Copied into the Playlist by build; id, folder, fileName and filePath may first be filled
         * in by build.
         */
        String id;
        String name;
        String title;
        String author;
        String description;
        String copyright;
        String album;
        String artist;
        String genre;
        String imageUrl;
        String category;
        String folder;
        String filePath;
        String fileName;
        String cacheDir;
        Map<String, String> metadata;
        Map<String, String> settings;
        Map<String, String> options;
        Map<String, String> extras;
        /** The cache entry of this playlist; it also names the playlist when no id is given. */
        String cacheFilename;
        PopulateMode autoPopulate = PopulateMode.MANUAL;
        /**
         * SHUFFLE shuffles once at the end of build and is also stored as the playlist's mode.
         */
        PlaylistMode shuffle = PlaylistMode.SEQUENTIAL;
        /**
         * Copied to the playlist's repeatMode.
         */
        RepeatMode repeat = RepeatMode.OFF;
        /** The class of the screen that shows the playlist. */
        String className;

        /**
         * Null for the id and name constructor, which then cannot open assets.
         */
        private final Context context;
        /**
         * Each entry is {file, title, description, type}; the last three may be null when their
         * arrays are shorter.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile because cancel runs on another thread than build.
         */
        private volatile State state = State.PENDING;
        /**
         * The network connection of the fetch in progress, kept so that cancel can disconnect it
         * from another thread and unblock a read; it is cleared when the fetch ends.
         */
        private volatile URLConnection connection;

        PlaylistExpander(String id, String name) {
            this.context = null;
            this.id = id;
            this.name = name;
            // The title starts as the name.
            this.title = name;
        }

        /**
         * An expander for the screen given: the playlist takes the screen's title, its cache files
         * go to the app's cache folder, and id and folder are derived from cacheFilename and
         * className at build time when they are not set.
         */
        PlaylistExpander(Context context) {
            this.context = context;
            // Serves as the id and gives the folder when neither is set.
            this.className = context.getClass().getName();
            // An Activity gives its own title; any other context falls back to the application
            // label.
            final CharSequence label = context instanceof android.app.Activity
                    ? ((android.app.Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager());
            this.title = label != null ? label.toString() : null;
            this.name = this.title;
            this.cacheDir = context.getCacheDir().getPath();
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            // The state is set before disconnecting, so the build thread, woken by the failing
            // read, sees CANCELLED and returns null instead of counting a failure.
            state = State.CANCELLED;
            // Reads the field once, so a fetch ending meanwhile cannot null it between the check
            // and the use.
            final URLConnection open = connection;
            if (open instanceof HttpURLConnection) {
                ((HttpURLConnection) open).disconnect();
            }
        }

        /**
         * May be called more than once; each call appends its entries after the earlier ones.
         */
        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            final Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the count; missing titles, descriptions or types become null,
            // and extra ones are ignored.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)});
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** The playlist, or null when cancelled or when no entry could be expanded. */
        Playlist build() {
            synchronized (this) {
                // A cancel before build starts makes it return null at once.
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.RUNNING;
            }
            final Playlist playlist = new Playlist();
            if (id == null) {
                // With className "com.x.MainActivity" and no cacheFilename, the id becomes
                // "com.x.MainActivity".
                id = cacheFilename != null ? cacheFilename : className;
            }
            if (folder == null && className != null) {
                // The simple class name, for example "MainActivity" from "com.x.MainActivity",
                // becomes the asset folder.
                folder = className.substring(className.lastIndexOf('.') + 1);
            }
            if (cacheFilename != null && cacheDir != null) {
                // For cacheDir "c" and cacheFilename "p.json", fileName is "p.json" and filePath
                // is "c/p.json".
                fileName = cacheFilename;
                filePath = new File(cacheDir, cacheFilename).getPath();
            }
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.folder = folder;
            playlist.filePath = filePath;
            playlist.fileName = fileName;
            playlist.cacheDir = cacheDir;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            playlist.repeatMode = repeat;
            playlist.playlistMode = shuffle;

            // Counts list entries that could not be fetched; plain tracks are never counted.
            int failed = 0;
            for (String[] entry : entries) {
                if (isCancelled()) {
                    return null;
                }
                final TrackType type = TrackType.of(entry[3], entry[0]);
                // A plain track is kept as given, with no check that its file exists.
                if (!type.isList()) {
                    playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    continue;
                }
                try {
                    // The listed tracks take the entry's place, so the order of the arrays is
                    // kept.
                    playlist.items.addAll(fetchList(type, entry));
                } catch (IOException | XmlPullParserException | RuntimeException e) {
                    // An exception caused by cancel's disconnect is not a failure; the build just
                    // returns null.
                    if (isCancelled()) {
                        return null;
                    }
                    Log.w(TAG, "Could not expand " + entry[0], e);
                    failed++;
                }
            }
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.DONE;
            }
            // Null only when every entry failed: with 3 entries of which 2 failed, the playlist
            // holds the third's tracks. The failed > 0 test keeps an empty entry list from
            // returning null.
            if (failed > 0 && failed == entries.size()) {
                return null;
            }
            // Shuffling after the loop mixes tracks from all entries, not only within each list.
            if (shuffle == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Selection comes after the shuffle, so a shuffled AUTOMATIC playlist starts at a
            // random track.
            if (autoPopulate == PopulateMode.AUTOMATIC && !playlist.items.isEmpty()) {
                playlist.currentIndex = 0;
            }
            return playlist;
        }

        private List<AudioItem> fetchList(TrackType type, String[] entry) throws IOException, XmlPullParserException {
            final String location = entry[0];
            final InputStream in = open(location);
            try {
                final List<AudioItem> tracks;
                // A feed is parsed from the raw stream so that the XML parser can use the
                // document's own encoding; M3U and PLS text is read as UTF-8.
                if (type == TrackType.PODCAST) {
                    tracks = parseFeed(in, location);
                } else {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    tracks = type == TrackType.PLS ? parsePls(reader, location) : parseM3u(reader, location);
                }
                for (AudioItem track : tracks) {
                    // A track without its own title takes the entry's title, and one without a
                    // description takes the entry's description; an empty description is kept.
                    if (track.title == null || "".equals(track.title)) {
                        track.title = entry[1];
                    }
                    if (track.description == null) {
                        track.description = entry[2];
                    }
                }
                return tracks;
            } finally {
                in.close();
                // Cleared so that a later cancel does not disconnect a finished connection.
                connection = null;
            }
        }

        private InputStream open(String location) throws IOException {
            if (location.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                final URLConnection open = new URL(location).openConnection();
                open.setConnectTimeout(TIMEOUT_MILLISECS);
                open.setReadTimeout(TIMEOUT_MILLISECS);
                // Stored before the cancel check, so a cancel from here on can disconnect it, and
                // a cancel that came just before is caught by the check.
                connection = open;
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                if (open instanceof HttpURLConnection) {
                    // getResponseCode connects and waits for the status; any status other than
                    // 200, such as 204 or 404, fails the entry.
                    final int code = ((HttpURLConnection) open).getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + location);
                    }
                }
                return open.getInputStream();
            }
            // An absolute path is read from the file system.
            if (location.startsWith("/")) {
                return new FileInputStream(location);
            }
            if (context == null) {
                throw new IOException("No assets to read " + location);
            }
            // Other paths are read from the assets under the folder: folder "Main" and "list.pls"
            // open "Main/list.pls".
            return context.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + location : location);
        }

        private static String resolve(String base, String ref) throws IOException {
            if (base.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                return new URL(new URL(base), ref).toString();
            }
            if (ref.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") || ref.startsWith("/")) {
                return ref;
            }
            // A base with no slash has lastIndexOf -1, so the ref is returned alone.
            return base.substring(0, base.lastIndexOf('/') + 1) + ref;
        }

        private static AudioItem track(String base, String ref, String title, boolean live) throws IOException {
            final String uri = resolve(base, ref);
            // A live mark overrides the type guessed from the uri.
            return new AudioItem(uri, title, null, live ? TrackType.LIVE_STREAM : TrackType.fromUri(uri));
        }

        /** M3U: one path or URL a line; an "#EXTINF:seconds,title" line names the next one. */
        private List<AudioItem> parseM3u(BufferedReader reader, String base) throws IOException {
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            String title = null;
            boolean live = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // "#EXTINF:-1,Radio One" gives seconds "-1", the title "Radio One" and a live
                    // track; "#EXTINF:120" has no title.
                    final String seconds = comma >= 0 ? line.substring(8, comma) : line.substring(8);
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    live = seconds.trim().startsWith("-");
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(track(base, line, title, live));
                    // The title and the live flag are reset after each track, so an EXTINF line
                    // applies only to the next path.
                    title = null;
                    live = false;
                }
            }
            return tracks;
        }

        /** PLS: FileN, TitleN and LengthN keys; a length of -1 marks a live stream. */
        private List<AudioItem> parsePls(BufferedReader reader, String base) throws IOException {
            // The TreeMap orders tracks by their number, not by line order, so File2 written
            // before File1 still yields track 1 and then track 2.
            final Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are compared case-insensitively, so "File1" and "file1" are the same field.
                final String key = line.substring(0, equals).trim().toLowerCase(java.util.Locale.US);
                final String value = line.substring(equals + 1).trim();
                final int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                // Strips the prefix: "title12" leaves "12". A key such as "filex" fails the digit
                // test and is skipped.
                final String digits = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                if (!digits.matches("\\d+")) {
                    continue;
                }
                // A digit run too long for an int throws NumberFormatException, which build counts
                // as a failed entry.
                final Integer number = Integer.valueOf(digits);
                String[] values = byNumber.get(number);
                if (values == null) {
                    values = new String[3];
                    byNumber.put(number, values);
                }
                // A repeated key for the same number keeps the last value.
                values[field] = value;
            }
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (String[] values : byNumber.values()) {
                // A number with only a title or a length and no file makes no track.
                if (values[0] != null) {
                    tracks.add(track(base, values[0], values[1], values[2] != null && values[2].startsWith("-")));
                }
            }
            return tracks;
        }

        /** Podcast feed (RSS): each item's enclosure is a track, with the item's title and description. */
        private List<AudioItem> parseFeed(InputStream in, String base) throws IOException, XmlPullParserException {
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            boolean inItem = false;
            String title = null;
            String text = null;
            String url = null;
            String summary = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                if (event == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    // Each item start clears the previous item's values, so one item's title or
                    // url cannot leak into the next.
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = null;
                        url = null;
                        summary = null;
                    } else if (inItem && "enclosure".equals(tag)) {
                        url = parser.getAttributeValue(null, "url");
                    }
                    // Text is reset at every start and end tag, so only the text just before an
                    // end tag becomes that element's value.
                    text = null;
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && inItem) {
                    final String tag = parser.getName();
                    // A title or description outside an item, such as the channel's, is ignored
                    // because inItem is false.
                    if ("title".equals(tag)) {
                        title = text != null ? text.trim() : null;
                    } else if ("description".equals(tag)) {
                        summary = text != null ? text.trim() : null;
                    } else if ("item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url makes no track.
                        if (url != null) {
                            final AudioItem item = track(base, url, title, false);
                            // Set after track, which always creates the item with a null
                            // description.
                            item.description = summary;
                            tracks.add(item);
                        }
                    }
                    text = null;
                }
            }
            return tracks;
        }
    }
}
