/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry a status name, a filename or a
 * playlist id. A loaded or expanded playlist becomes the static current playlist and is also
 * handed to AudioService. EXPAND reads that current playlist as its source, and SAVE writes it to
 * a file. Each step records a LoadStatus both in a field and in private SharedPreferences, so
 * static helpers let other components ask whether work is in progress. Cancel requests are acted
 * on in onStartCommand, on the main thread, by setting flags that the worker checks after each
 * stage.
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

public class Audio611812_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name below, returned by getActionPrefix; the
     * extra keys use a different prefix and do not start with it.
     */
    private static final String ACTION_BASE = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app976472.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app976472.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app976472.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev844351.app976472.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCE_NAME = "com.mivorio.dev844351.app976472.Audio611812.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one playlist is shared by every instance of the service and by callers of the
     * static accessors; LOAD and EXPAND replace it and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. The loader is reused for saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Once set by a cancel request it is never cleared on this instance, so any later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio611812_PlaylistManager() {
        super("Audio611812_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, because savePlaylist reuses the loader field and
        // the save should run to completion. The expander is cancelled whatever the status is.
        if (this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day, 86,400,000 ms. createLoadIntent
                // passes 0 instead, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is detected three ways: the flag set by onStartCommand, or a
                    // loader or expander marked cancelled. loadPlaylist may already have set FRESH
                    // and notified AudioService before this check turns the result into
                    // CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Assigned before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist already sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, which a loader that failed without throwing also leaves.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // Reached only for a null or empty filename. The error broadcast then carries the
                // status but no filename.
                setStatus(LoadStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The source is read once and its id kept in playlistId, so every error broadcast
                // below names the playlist that was being expanded.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // Missing resource ids default to 0, and each id is used with getStringArray
                    // further down.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test, because only the empty string is
                    // compared. savePlaylist later rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // A cancel that arrived before expansion starts skips the resource reads
                    // entirely.
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, source.id);
                        expanded = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding, so a cancel
                            // from onStartCommand or onDestroy can reach it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // Metadata is copied from the source, so the built playlist keeps
                                // its title, author, description and image while its tracks come
                                // from the four resource arrays.
                                expander.title = source.title;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Checked even when a playlist was built, so a cancel during expansion
                    // discards the result instead of publishing it.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist here, before currentPlaylist
                        // is switched to it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // As on load, the current playlist is switched before the broadcast
                            // goes out.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving sets the status to SAVING and then to SAVED or ERROR_SAVING, so
                        // EXPANDED is not the final status in this case.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    return;
                }
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent is handled. If
                // there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // cancelling is handled in onStartCommand
            ACTION_CANCEL.equals(action);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Each load gets a new loader, so cancel marks from an earlier request do not carry over
        // to this one.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before reading the file, so slow I/O does not make the file
                // look older. For example, with a one-day limit and a timestamp two hours old,
                // fileAge is 7,200,000, which is within 86,400,000, so the playlist is accepted as
                // FRESH.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long fileAge = timeNow - this.loader.timestamp;
                    // A limit of 0 or less accepts any age. A timestamp later than timeNow gives a
                    // negative age, which is treated as STALE.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        Playlist playlist = this.loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(LoadStatus.STALE);
                } else if (this.loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The playlist is wrapped in a loader so it can be written with save. Because the
            // loader field is replaced, onDestroy sees a saving loader and leaves it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change goes to both the field and the preferences, so the field used in
     * broadcasts and the value read by getStatus stay in step.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences cannot be opened or no status has ever been written.
     * Because the value is persisted, it still reports the last status after the service has
     * stopped.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        SharedPreferences settings;
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        if ((settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)) == null || !settings.contains(PREF_STATUS)) {
            return loadStatus;
        }
        String statusName = settings.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
        return LoadStatus.valueOf(statusName);
    }

    /**
     * These helpers only compare the persisted status; for example, a SAVING status makes
     * isSavingOrExpanding true and isLoadingOrExpanding false.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus loadStatus = getStatus(context);
        return loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = getStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = getStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        // The explicit component targets this service, and the action routes the intent to the
        // LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio611812_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // The status name tells receivers which kind of failure or cancellation happened, for
        // example CANCELLED_LOADING or ERROR_SAVING. Filename and playlist id are added only when
        // they are known.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets receivers match every action and broadcast of this service by one prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
