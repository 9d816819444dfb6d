/*
 * A background intent service that loads, expands and saves a playlist one request at a time and
 * reports each outcome through local broadcasts. onHandleIntent sends LOAD to loadPlaylist, builds
 * EXPAND results with a PlaylistExpander, and passes SAVE to savePlaylist, while CANCEL is caught
 * in onStartCommand on the main thread so it can flag work already running on the worker thread.
 * Every step records a LoadStatus both in a volatile field and in private shared preferences, so
 * the static helpers can read progress without a service instance. The static loadedPlaylist holds
 * the last loaded or expanded playlist, and EXPAND and SAVE both work from it, so one must have
 * been stored first.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611079_PlaylistManager extends IntentService {
    /**
     * Besides naming actions, this prefix with its trailing dot removed is the shared-preferences
     * file name used by putStatus and getStatus, and it is the root of every broadcast action.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev844351.app976472.Audio611079.PlaylistManager.";

    private static final String STATUS_KEY = "STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev844351.app976472.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app976472.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev844351.app976472.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app976472.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = "com.mivorio.dev844351.app976472.Audio611079.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev844351.app976472.Audio611079.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev844351.app976472.Audio611079.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev844351.app976472.Audio611079.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance. It is written by setCurrentPlaylist,
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read by EXPAND and SAVE.
     */
    static private Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only set to true, by CANCEL, and never reset, so once set it affects every later request
     * handled by this instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster = null;

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    public Audio611079_PlaylistManager() {
        super("Audio611079_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader running so the write can finish; the expander below
        // is cancelled whatever the status.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancel unfinished work unless the playlist is being saved
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL must act here because onHandleIntent only sees an intent after the current
            // request returns, which would be too late to stop it.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading/saving process
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the read and reports ERROR_LOADING; the error
                // broadcast carries the filename only when it is non-null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the read, so a cancelled load broadcasts an
                    // error even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING, which a failed
                        // read also sets. The status extra tells
                        // receivers which one applied.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(BROADCAST_CATEGORY);
                        // The status here is the one loadPlaylist left, since the null result
                        // itself does not say why.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the rest of this branch works on one playlist even if
                // another write replaces loadedPlaylist meanwhile.
                final Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = existingPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The flag counts only with a non-empty filename; a null filename still passes
                // this test, and savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field, not a local, so onStartCommand and onDestroy can
                        // cancel the expansion from the main thread.
                        expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                        if (expander != null) {
                            // Get resources
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            // The four resource arrays feed expand, while the descriptive fields
                            // are carried over from the existing playlist.
                            expander.description = existingPlaylist.description;
                            expander.imageUrl = existingPlaylist.imageUrl;
                            expander.author = existingPlaylist.author;
                            expander.category = existingPlaylist.category;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Tested before the null check, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist; the id reported is the
                // one read before expanding.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService gets the expanded playlist.
                    // broadcastPlaylistExpanded then stores it in loadedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // The save runs on this same worker thread, so the stored status moves from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; with none stored, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeded and the data is fresh enough. A cancelled read
     * returns null and leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age compares the request start with the file's timestamp. With the one-day
                // default of 86,400,000 ms, a timestamp two days old gives an age of 172,800,000
                // and is STALE; a timestamp in the future gives a negative age and is also STALE;
                // a limit of zero or less accepts any age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told of a fresh playlist here, before onHandleIntent
                        // checks for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // Caught ahead of IOException, which it extends, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Replaces the field with a saving loader; because the status is already SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached when the playlist or filename is rejected or the save throws; success returns
        // above.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        // commit writes synchronously, so a static getStatus call sees the new value as soon as
        // this returns.
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, LoadStatus status) {
        // Must stay the same file name that getStatus builds, or readers will see UNKNOWN.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * These read the persisted status, so they work without a running service; the stored value
     * remains after the service ends, so a process stopped mid-load leaves LOADING stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name matches no LoadStatus
            // constant.
            status = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Only builds the intent; the caller must start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD);
        loadIntent.setClass(context, Audio611079_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero disables the staleness check
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        // Stored before the id is read, so the id extra always comes from the new playlist.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        // Receivers tell load, expand and save failures apart by this status, since all share one
        // action; for example a rejected save carries ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The returned prefix keeps its trailing dot, unlike the preferences file name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
