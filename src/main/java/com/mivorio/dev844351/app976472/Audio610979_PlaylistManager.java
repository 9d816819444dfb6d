/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action. Each step records progress through setStatus, which
 * keeps the value in a field and writes its name to private shared preferences so the static
 * helpers can read it from other components. Results go out as local broadcasts that carry the
 * status name, the filename or the playlist id. Expand and save take their input from the static
 * current playlist, which broadcastLoaded and broadcastExpanded set and setCurrentPlaylist can
 * also set from within the package. Cancel intents are acted on in onStartCommand, on the main
 * thread, so they can flag work that is already running.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists off the UI thread. Its
 * current status is kept in shared preferences and results are reported
 * through local broadcasts.
 */
public class Audio610979_PlaylistManager extends IntentService {
    /**
     * Prefix of every input and broadcast action; getActionPrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String sActionPrefix = "com.mivorio.dev844351.app976472.Audio610979.PlaylistManager.";
    /**
     * File name shared by saveStatus and getStatus; both must use the same name for status to be
     * readable elsewhere.
     */
    private static final String sStatusPrefsName = "com.mivorio.dev844351.app976472.Audio610979.PlaylistManager";

    // Input Intent actions
    public static final String sActionLoad = sActionPrefix + "action.LOAD";
    public static final String sActionExpand = sActionPrefix + "action.EXPAND";
    public static final String sActionSave = sActionPrefix + "action.SAVE";
    public static final String sActionCancel = sActionPrefix + "action.CANCEL";

    // Output broadcast actions
    private static final String sBroadcastLoaded = sActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String sBroadcastNotLoaded = sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String sBroadcastExpanded = sActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String sBroadcastSaved = sActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String sBroadcastError = sActionPrefix + "broadcast.ERROR";

    // Intent extras
    private static final String sExtraPrefix = "com.mivorio.dev844351.app976472.PlaylistManager.extra.";
    /**
     * Used both as an input extra and in outgoing broadcasts, so receivers read the filename under
     * this same key.
     */
    private static final String sExtraFilename = sExtraPrefix + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String sExtraMaxAgeMillisecs = sExtraPrefix + "MAX_AGE_MILLISECS";
    private static final String sExtraFilesResId = sExtraPrefix + "FILES_RES_ID";
    private static final String sExtraTitlesResId = sExtraPrefix + "TITLES_RES_ID";
    private static final String sExtraDescriptionsResId = sExtraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String sExtraTrackTypesResId = sExtraPrefix + "TRACK_TYPES_RES_ID";
    private static final String sExtraSaveAfterExpanding = sExtraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String sExtraStatus = sExtraPrefix + "STATUS";
    private static final String sExtraPlaylistId = sExtraPrefix + "PLAYLIST_ID";

    /**
     * 24 hours (24 × 60 × 60 × 1000), used when a load intent carries no max-age extra.
     */
    private static final long sDefaultMaxAgeMillisecs = 86400000L;

    /**
     * The only key written to the status preferences; getStatus returns UNKNOWN while it is
     * absent.
     */
    private static final String kStatusStatus = "STATUS";

    // Current state and status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // Current Playlist manager and expander (if any)
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and stays readable after the queue
     * empties and the service stops.
     */
    private static Playlist currentPlaylist;

    // Broadcast receiver
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio610979_PlaylistManager() {
        super("Audio610979_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left alone;
        // otherwise a pending or running load gets its state set to CANCELLED.
        if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here rather than in onHandleIntent because intents there run one at a time,
            // so a queued cancel would only arrive after the work it should stop.
            if (sActionCancel.equals(action)) {
                // Nothing clears this flag, so any later load or expand handled by the same
                // instance reports cancellation.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches the empty branch at the end of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (sActionLoad.equals(action)) {
                // Written before any work so isLoadingOrExpanding reports true for the whole load.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(sExtraFilename);
                final long maxAgeMillisecs = intent.getLongExtra(sExtraMaxAgeMillisecs, sDefaultMaxAgeMillisecs);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns because a cancelled load
                    // still returns normally; expander may remain from an earlier expand in this
                    // instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // No status is set here, so the broadcast carries whatever loadPlaylist
                        // left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                    else {
                        broadcastLoaded(filename, playlist);
                    }
                }
            }
            else if (sActionExpand.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist base = getCurrentPlaylist();
                if (base == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding so the error broadcasts below can report the base id.
                final String baseId = base.id;
                // A missing extra becomes 0, which is not a valid resource id, so each of the four
                // string-array ids must be supplied.
                final int filesId = intent.getIntExtra(sExtraFilesResId, 0);
                final int titlesId = intent.getIntExtra(sExtraTitlesResId, 0);
                final int descsId = intent.getIntExtra(sExtraDescriptionsResId, 0);
                final int typesId = intent.getIntExtra(sExtraTrackTypesResId, 0);
                final String name = intent.getStringExtra(sExtraFilename);
                // A null name passes this check; if the flag is true, savePlaylist then rejects
                // the null name and ends in ERROR_SAVING.
                final boolean save = (! "".equals(name)) && intent.getBooleanExtra(sExtraSaveAfterExpanding, false);
                Resources res = null;
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                }
                else if ((res = getResources()) == null) {
                        // Status and broadcast set below for all null playlist cases
                }
                else {
                    expander = new Playlist.PlaylistExpander(base.id, base.name);
                    if (expander != null) {
                        String[] tracks = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] desc = res.getStringArray(descsId);
                        String[] types = res.getStringArray(typesId);
                        expander.author = base.author;
                        expander.imageUrl = base.imageUrl;
                        expander.description = base.description;
                        expander.copyright = base.copyright;
                        playlist = expander.expand(tracks, titles, desc, types).build();
                    }
                }
                // A cancel received in onStartCommand while expand ran shows up here through the
                // expander.
                if ((expander != null) && expander.isCancelled())
                    {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseId);
                    }
                else if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out, and a requested save
                    // runs only after both, so receivers see EXPANDED before the status moves on
                    // to SAVING.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    if (save)
                        savePlaylist(playlist, name);
                    }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                    }
            }
            else if (sActionSave.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(sExtraFilename));
            }
            else if (sActionCancel.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load finished and was fresh; every other outcome returns
     * null with the status set to say why, except cancellation, which the caller detects.
     */
    private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before the load so the time spent loading does not count toward the
                // playlist's age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, name);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the 86400000 ms default and a timestamp two hours old the age
                    // is 7200000, so the playlist is fresh; a timestamp in the future gives a
                    // negative age and counts as stale.
                    if ((maxAgeMillisecs <= 0L) || ((currentTimeMillisecs - loader.timestamp >= 0L) && ((currentTimeMillisecs - loader.timestamp) <= maxAgeMillisecs))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        }
                    else {
                       // A stale playlist is not built, so the caller broadcasts not-loaded with
                       // status STALE.
                       setStatus(LoadStatus.STALE);
                       }
                    }
                else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    }
                }
            catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
                }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
                }
            }
        return playlist;
    }

    /**
     * Success returns early after broadcasting SAVED; each other path falls through to the shared
     * error status and broadcast.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if ((playlist != null) && (name != null) && ! "".equals(name)) {
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field; onDestroy leaves this loader running because the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, name);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(name);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(name, null);
    }

    /**
     * Kept in memory for the broadcasts and persisted for getStatus in other components.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(kStatusStatus, status);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences.Editor editor;
        SharedPreferences sp = getSharedPreferences(sStatusPrefsName, Context.MODE_PRIVATE);
        if ((sp != null) && ((editor = sp.edit()) != null)) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the broadcast that
            // follows it is sent.
            editor.commit();
        }
    }

    /**
     * valueOf needs the stored string to be an exact LoadStatus constant name, which is the form
     * saveStatus writes.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(sStatusPrefsName, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(kStatusStatus))
            status = LoadStatus.valueOf(sp.getString(kStatusStatus, LoadStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(sActionLoad, null, context, Audio610979_PlaylistManager.class);
        intent.putExtra(sExtraFilename, filename);
        // Zero makes loadPlaylist skip its age check.
        intent.putExtra(sExtraMaxAgeMillisecs, 0L);  // Accept a saved playlist of any age
        return intent;
    }

    private void broadcastSaved(String name) {
        Intent broadcast = new Intent();
        broadcast.setAction(sBroadcastSaved);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(sExtraFilename, name);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String name, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(sBroadcastLoaded);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so any receiver calling getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(sExtraFilename, name);
            broadcast.putExtra(sExtraPlaylistId, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(String name) {
        Intent broadcast = new Intent();
        broadcast.setAction(sBroadcastNotLoaded);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell a stale playlist from a missing file or a read error.
        broadcast.putExtra(sExtraStatus, status.name());
        broadcast.putExtra(sExtraFilename, name);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(sBroadcastExpanded);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(sExtraPlaylistId, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Filename and playlist id are added only when not null; the status name says which operation
     * failed or was cancelled.
     */
    private void broadcastError(String name, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(sBroadcastError);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(sExtraStatus, status.name());
        if (name != null)
            broadcast.putExtra(sExtraFilename, name);
        if (playlistId != null)
            broadcast.putExtra(sExtraPlaylistId, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return sActionPrefix;
    }
}
