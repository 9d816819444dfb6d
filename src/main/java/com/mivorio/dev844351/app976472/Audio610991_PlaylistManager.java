/*
 * Runs playlist load, expand and save requests as queued Intents on the service's worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist, rejects it
 * when it is older than the requested age, and on success publishes it as the static current
 * playlist. An expand builds a larger playlist from that current one plus four string-array
 * resources, and a save writes the current playlist to a named file. Each status change goes both
 * to a field and to private SharedPreferences, so the static query methods can report progress
 * from any Context. A cancel request is acted on when it is delivered, flagging the running loader
 * or expander instead of waiting its turn in the queue.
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
import java.util.concurrent.TimeUnit;

public class Audio610991_PlaylistManager extends IntentService {
    /**
     * Key under which setStatus stores the latest status name; getStatus reads the same key, so
     * both must stay in step.
     */
    private static final String STATUS_KEY_ACTUAL = "STATUS";
    /**
     * Static so it outlives a single service instance: it is set after a successful load or
     * expand, and read as the source for expand and as the payload for save. It is assigned on the
     * worker thread and read elsewhere without locking.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these objects on the worker; holds the loader of the most recent load or save.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never reset in the code shown, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Lets other code in the package publish a playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio610991_PlaylistManager() {
        super("Audio610991_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only when no save is in progress, so destroying the
        // service does not mark a save as cancelled while its file is being written.
        if (status != LoadStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An unfinished expand is cancelled outright when the service goes away.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the Intent reaches the worker queue, so a
        // cancel reaches work that is already running instead of being handled after it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelRequested = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // After this stop request, onDestroy also checks the loader and expander and cancels
            // any that are still pending or running.
            stopSelf();
        }

        // Every Intent, cancel included, is still handed to the IntentService queue; the cancel
        // branch of onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The max age defaults to one day when the extra is absent; zero or less turns the
                // staleness check off, which createLoadIntent relies on.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // carrying whatever filename was given.
                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                    // Cancellation is checked after loadPlaylist returns because the loader only
                    // reports it; a cancelled load leaves the status at LOADING inside
                    // loadPlaylist, and it becomes CANCELLED_LOADING here.
                    if (cancelRequested || ((playlistStorage != null) && playlistStorage.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFilename, null);
                        return;
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                    return;
                }

                // A non-null result means loadPlaylist already set FRESH; the playlist becomes
                // current before the loaded broadcast goes out, so receivers can read it through
                // getCurrentPlaylist.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, which
                    // is also set when the loader reported failure.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_NOT_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding always starts from the current playlist; with none set, the request
                // ends with ERROR_EXPANDING and an error broadcast without filename or ID.
                setStatus(LoadStatus.EXPANDING);
                // Read once into a local so a later setCurrentPlaylist cannot swap the source
                // partway through this request.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Each resource ID defaults to 0, which names no resource, so callers must
                    // supply all four arrays for getStringArray to succeed.
                    final int fileNamesArrayRes = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesArrayRes = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsArrayRes = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayRes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // Saving after expanding needs the flag and a filename other than the empty
                    // string; a null filename still passes here and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request before any resource
                    // is read.
                    if (cancelRequested) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    } else if ((sourcePlaylist != null)) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the source ID and title; the four assignments
                            // below copy album, image URL, artist and genre from the source before
                            // expand builds the result.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] fileNames = resources.getStringArray(fileNamesArrayRes);
                                final String[] titles = resources.getStringArray(titlesArrayRes);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayRes);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result is used, so a cancelled expand
                    // never replaces the current playlist, even if build returned one.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        // Receives the expanded playlist. currentPlaylist is replaced by it only
                        // after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the expanded playlist is current and broadcast, so
                        // a failed save only adds an error broadcast after the expanded one.
                        if (SAVE_AFTER_EXPANDING) {
                            savePlaylist(playlist, playlistFilename);
                        }
                        return;
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                        return;
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here because savePlaylist can fail its argument check before setting SAVING
                // itself; it saves whatever playlist is current at that moment, and none yields
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left at LOADING when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis) {
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before the load so the file's age is measured against the request time,
                // not the time the read finished.
                final long now = System.currentTimeMillis();
                playlistStorage.load(this, playlistFilename);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    //unable to load playlist
                    if (playlistStorage.hasFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a max age of 86,400,000 ms and a timestamp 90,000,000 ms before now
                    // give an age over the limit, hence STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    final long age = now - playlistStorage.timestamp;
                    if ((maxPlaylistAgeMillis > 0) && (age < 0 || age > maxPlaylistAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // The conversion and the AudioService notification happen only for a
                        // playlist that passed the age check.
                        final Playlist playlist = playlistStorage.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is told apart from other read errors; FileNotFoundException is a
                // subclass of IOException, so this catch must come first.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
     * otherwise it writes through a fresh loader and ends in SAVED with a saved broadcast, or in
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        // SAVING is set before playlistStorage is replaced, so onDestroy sees a save in progress
        // and leaves the new loader alone.
        setStatus(LoadStatus.SAVING);
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null) {
            return;
        }
        try {
            playlistStorage.save(this, fileName);
            setStatus(LoadStatus.SAVED);
            sendSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Each status change goes to both the field and SharedPreferences, so getStatus in another
     * Context sees the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY_ACTUAL, status);
    }

    private void storeStatus(String key, LoadStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the stored status is on
                // disk before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reports UNKNOWN when nothing is stored; a stored name must match a LoadStatus constant,
     * since valueOf throws IllegalArgumentException otherwise.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS_KEY_ACTUAL)) {
            final String statusName = settings.getString(STATUS_KEY_ACTUAL, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These checks read only the stored status, so they reflect the last step of the most recent
     * request, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    private void sendSavedBroadcast(String playlistFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * All failure paths share this action; the current status name tells receivers which failure
     * occurred, and the filename or playlist ID is added only when not null.
     */
    private void sendErrorBroadcast(String playlistFilename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROCESSING_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 disables the staleness check, so a playlist loaded through this Intent is
     * never reported STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio610991_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Name of the preferences file that setStatus writes and getStatus reads.
     */
    private static final String PREFS;

    static {
        PREFS = "com.mivorio.dev844351.app976472.Audio610991.PlaylistManager";
    }

    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String ACTION_PLAYLIST_LOADED;
    private static final String ACTION_NOT_PLAYLIST_LOADED;
    private static final String ACTION_PLAYLIST_EXPANDED;
    private static final String ACTION_PROCESSING_ERROR;
    private static final String ACTION_PLAYLIST_SAVED;
    private static final String EXTRA_PARAM_FILENAME;
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS;
    private static final String EXTRA_PARAM_STATUS;
    private static final String EXTRA_PARAM_PLAYLIST_ID;
    private static final String EXTRA_PARAM_FILES_RES_ID;
    private static final String EXTRA_PARAM_TITLES_RES_ID;
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID;
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING;

    static {
        // Actions and extra keys are built from two different prefixes; senders and receivers must
        // use these constants rather than rebuilding the strings.
        ACTION_LOAD = getActionPrefix() + "action.LOAD";
        ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        ACTION_SAVE = getActionPrefix() + "action.SAVE";
        ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

        ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        ACTION_NOT_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        ACTION_PROCESSING_ERROR = getActionPrefix() + "broadcast.ERROR";
        ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

        EXTRA_PARAM_FILENAME = getExtraPrefix() + "FILENAME";
        EXTRA_PARAM_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
        EXTRA_PARAM_STATUS = getExtraPrefix() + "STATUS";
        EXTRA_PARAM_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
        EXTRA_PARAM_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
        EXTRA_PARAM_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
        EXTRA_PARAM_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
        EXTRA_PARAM_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
        EXTRA_PARAM_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev844351.app976472.Audio610991.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.mivorio.dev844351.app976472.PlaylistManager.extra.";
    }
}
