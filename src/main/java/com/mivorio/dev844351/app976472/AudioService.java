/*
 * Owns one MediaPlayer at a time and drives it through the State enum. startTrack releases any old
 * player, broadcasts Preparing and prepares asynchronously; onPrepared then either starts playback
 * or holds the track as Paused, depending on a pending pause and on audio focus. Start commands
 * map to play, pause, stop, previous and next, and every step is reported to screens through local
 * broadcasts. A PLAY for a playlist not yet held fires the caller's load intent and parks the
 * track index until a static hook posts the loaded playlist to runningService on the main thread.
 * Completion advances the playlist, errors retry streams, and focus changes pause playback and may
 * resume it.
 */
package com.mivorio.dev844351.app976472;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. Screens bind it for its members and start it with the play,
 * pause, stop, previous and next actions; it tells them what it does through local broadcasts. The
 * playlist managers tell the running service, through the static hooks, when a playlist was loaded
 * or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /** Sent by name in the STATE extra of STATE_CHANGED. */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Returned by the getters below, so callers can build start intents without these strings
     * being public.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev844351.app976472.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev844351.app976472.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev844351.app976472.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev844351.app976472.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev844351.app976472.audio.action.NEXT";

    /**
     * Read from start intents. PLAYER_TYPE is kept from the last intent that carried it and is
     * echoed in every STATE_CHANGED.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev844351.app976472.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev844351.app976472.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app976472.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev844351.app976472.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev844351.app976472.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev844351.app976472.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Sent only through LocalBroadcastManager, so they stay in this process, and newBroadcast
     * gives each one CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev844351.app976472.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev844351.app976472.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev844351.app976472.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev844351.app976472.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev844351.app976472.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.mivorio.dev844351.app976472.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev844351.app976472.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev844351.app976472.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev844351.app976472.extra.ERROR_MESSAGE";

    /**
     * Shared by the channel created in onCreate and by buildNotification.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** A stream that fails while it plays is prepared again this many times before ERROR is sent. */
    private static final int MAX_RETRIES = 3;

    /** The service while it runs; read and written on the main thread only. */
    private static AudioService runningService;

    /** Stream retries since the last play a user started; the screen sets it back to 0. */
    int retryCount;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Null until a screen calls setPlaylist or a loaded playlist is handed over. The track
     * commands check it before touching tracks.
     */
    private Playlist playlist;
    /** The repeat mode while no playlist is held; a playlist carries its own. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A new player is made for each track and never reused. Callbacks from a released player are
     * recognised by comparing them against this field.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set in onPrepared and cleared in releasePlayer. Together with player != null it gates every
     * call that needs a prepared MediaPlayer.
     */
    private boolean prepared;
    /**
     * True only for a remote track with no downloaded file, and only then does onError retry.
     */
    private boolean streaming;
    /**
     * A PAUSE that arrives while Preparing cannot pause the player yet, so it is remembered here
     * and applied in onPrepared. startTrack clears it for each new track.
     */
    private boolean pauseWhenPrepared;
    /** Whether playback goes on by itself when the audio focus comes back after a short loss. */
    private boolean autoResume;
    /**
     * Set only on a transient focus loss while Playing with autoResume on. An explicit pause
     * clears it, so a pause the user asked for is not undone when focus returns.
     */
    private boolean resumeOnFocusGain;
    /**
     * Taken from start intents and only passed back out in state broadcasts.
     */
    private int playerType;

    /** A PLAY that came with a load intent for another playlist waits here for that playlist. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set. A value of -1 there means the list plays
     * from its first track.
     */
    private int pendingTrackIndex = -1;
    /**
     * Registered only while a playlist is awaited and a manager prefix was given.
     */
    private BroadcastReceiver managerReceiver;

    /** Knows which remote tracks were downloaded; those play from their file. */
    private AudioCacheService audioCacheService;
    /**
     * Bound in onCreate and unbound in onDestroy. Until it connects, audioCacheService is null and
     * every track plays from its own location.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves the cache service unknown.
            if (binder instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that hand-overs posted to the main thread can find this instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist only from API 26; below that, only the builder's channel id
        // refers to this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The cache service is bound, not started. BIND_AUTO_CREATE creates it when needed, and
        // the connection later fills audioCacheService.
        bindService(new Intent("com.mivorio.dev844351.app976472.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player goes first, then focus, the manager receiver and the cache binding;
        // runningService is cleared afterwards so a later posted hand-over finds no service.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        unregisterManagerReceiver();
        unbindService(cacheServiceConnection);
        audioCacheService = null;
        // Another instance may already have replaced the static, so only this service's own
        // reference is cleared.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /** Binding returns the binder whatever the action; it starts no playback. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no action.
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            // Keeps the previous playerType when the intent has no such extra.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Moves the playlist's own cursor, then always starts that track fresh, even when
            // paused on it.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // MANUAL marks a user skip, as opposed to AUTOMATIC in onCompletion; how each is
                // handled is up to Playlist.
                playlist.next(Playlist.SelectionSource.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted if it is killed; playback comes back only with a new
        // command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play from; the track comes with the next PLAY. */
    public void setPlaylist(Playlist playlist) {
        // The player is left alone: the track already playing goes on, and onCompletion and skips
        // then move through the new list.
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also stored here, so getRepeatMode still reports it while no playlist is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Shuffling reorders the playlist itself, which then plays in its order. */
    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** A track is prepared (playing or paused): duration and position are known. */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The title of the current track; "" when stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds; -1 while nothing is prepared or for a stream of unknown length. */
    public int getDuration() {
        if (!isPrepared()) {
            return -1;
        }
        // A duration of 0 or less becomes -1.
        final int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /** In milliseconds; 0 when stopped, -1 while a track is being prepared. */
    public int getCurrentPosition() {
        // Between Preparing and onPrepared the player exists but is not queried, which is why -1
        // is returned.
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        return state == State.Stopped ? 0 : -1;
    }

    /** Moves the prepared track to ms and sends POSITION_CHANGED. */
    public void seekTo(int ms) {
        // Ignored while preparing or stopped. The broadcast carries the requested ms, not the
        // position the player actually lands on.
        if (isPrepared()) {
            player.seekTo(ms);
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * PLAY: plays TRACK_INDEX of the playlist, or goes on when paused on that track. With a
     * PLAYLIST_LOAD_INTENT for a playlist other than the one held, that intent is sent and the
     * track is played once the manager hands the loaded playlist over (onPlaylistLoaded).
     */
    private void onPlay(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Only an absent or different playlist triggers a load; the same id plays at once from the
        // held list.
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(loadIntent, playlistId, index,
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getStringExtra(EXTRA_TITLE));
            return;
        }
        // A direct PLAY ends any earlier wait, so a late hand-over of that playlist no longer
        // starts its parked track.
        cancelAwaitedPlaylist();
        play(index);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_no_track_to_play));
            return;
        }
        // No track selected: the list plays from its first track.
        if (index == -1) {
            index = 0;
        }
        // For example, index 5 in a 3-track list fails here with the same message as an empty
        // list.
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_no_track_to_play));
            return;
        }
        // Resumes only when paused on exactly this track. areSame covers a swapped playlist whose
        // same index now holds a different item; in every other case the track restarts from 0.
        if (state == State.Paused && isPrepared() && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            startTrack(index);
        }
    }

    private void awaitPlaylist(PendingIntent loadIntent, String playlistId, int index, String managerPrefix, String title) {
        // Held until takeLoadedPlaylist sees a playlist with this id, or until a cancel or stop
        // clears it.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Shows the playlist's title as the now-playing text while it loads; the state stays as it
        // was.
        if (title != null && title.length() > 0) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        // Registered before the load is requested, so the manager's failure broadcasts are already
        // heard when it starts.
        registerManagerReceiver(managerPrefix);
        try {
            // The loaded playlist comes back through onPlaylistLoaded, not as a result of this
            // call.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelAwaitedPlaylist();
            broadcastError(getString(R.string.audio_playlist_not_loaded));
        }
    }

    /** The manager of an awaited playlist tells of a failed load with these broadcasts. */
    private void registerManagerReceiver(String prefix) {
        // Only one manager is listened to at a time, so an earlier receiver is dropped first.
        // Without a prefix, failures go unheard and only a successful hand-over ends the wait.
        unregisterManagerReceiver();
        if (prefix == null || prefix.length() == 0) {
            return;
        }
        // Action names are the manager's prefix plus fixed suffixes; for example, the prefix "x."
        // gives "x.broadcast.PLAYLIST_NOT_LOADED".
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores failures once the wait is over, for example after the playlist has
                // arrived or stop has run.
                if (pendingPlaylistId != null) {
                    cancelAwaitedPlaylist();
                    broadcastError(getString(R.string.audio_playlist_not_loaded));
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void cancelAwaitedPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        unregisterManagerReceiver();
    }

    private void resume() {
        // Without focus the player stays paused and no state change is sent.
        if (!requestFocus()) {
            return;
        }
        player.start();
        setState(State.Playing);
        // Back in the foreground, since pause left it with stopForeground(false).
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        // Only a prepared, playing track can pause; while Stopped or Paused this does nothing.
        if (state == State.Playing && isPrepared()) {
            player.pause();
            // A user pause wins over a pending focus-based resume.
            resumeOnFocusGain = false;
            setState(State.Paused);
            // false keeps the notification shown while the service leaves the foreground.
            stopForeground(false);
        } else if (state == State.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    /** Releases the player; the position goes back to 0. */
    private void stop() {
        // The wait is cleared first, so a playlist that arrives after stop does not start playing.
        cancelAwaitedPlaylist();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        state = State.Stopped;
        nowPlayingText = "";
        broadcastState();
        broadcastNowPlayingText();
        stopForeground(true);
        // Ends the started service; screens still bound to it keep it alive until they unbind.
        stopSelf();
    }

    /**
     * Prepares track index of the playlist: an asset under the playlist's folder, a file (also the
     * downloaded copy of a remote track), or a stream from its URL. STATE_CHANGED(Playing) follows
     * in onPrepared.
     */
    private void startTrack(int index) {
        // The old player is released first so at most one exists and its late callbacks are
        // ignored.
        releasePlayer();
        // The playlist cursor moves before the item is read, so later next and previous calls
        // count from this track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            // With nothing at that index, everything stops and the service ends.
            stop();
            return;
        }
        pauseWhenPrepared = false;
        final String downloaded = getDownloadedPath(currentItem);
        // A downloaded copy plays as a file and is not treated as streaming, so it gets no
        // retries.
        streaming = downloaded == null && currentItem.isRemote();
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        state = State.Preparing;
        broadcastState();
        broadcastNowPlayingText();
        // TRACK_CHANGED carries no extras.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        // The service is already in the foreground while preparing, before any sound starts.
        startForeground(R.id.audio_playback_notification, buildNotification());

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String location = currentItem.uri;
                final String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
                // or empty folder opens the uri unchanged.
                if (folder != null && !"".equals(folder)) {
                    location = folder + "/" + location;
                }
                final AssetFileDescriptor afd = getAssets().openFd(location);
                try {
                    // The AssetFileDescriptor overload exists from API 24. Before that, the offset
                    // and length pick the asset out of the packed file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    // The finally also closes the descriptor when setDataSource throws.
                    afd.close();
                }
            } else {
                player.setDataSource(downloaded != null ? downloaded : currentItem.uri);
            }
            // Asynchronous, so a stream does not block the main thread; the outcome arrives in
            // onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad path or an illegal player state ends playback the same way as
            // a player error.
            failTrack();
        }
    }

    /** The file of a remote track the cache holds as downloaded, or null. */
    private String getDownloadedPath(AudioItem item) {
        // Only cacheable items are looked up, and only once the cache service is connected.
        if (audioCacheService == null || !item.isCacheable()) {
            return null;
        }
        if (!audioCacheService.getCacheItem(item.uri).downloaded) {
            return null;
        }
        final String path = audioCacheService.getEntryPath(item.uri);
        // An empty path, or a file no longer on disk, falls back to the item's own URI.
        return path.length() > 0 && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player released by an earlier startTrack is dropped.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Focus is requested only now, when sound is about to start. A denied request leaves the
        // track prepared but Paused.
        if (pauseWhenPrepared || !requestFocus()) {
            pauseWhenPrepared = false;
            setState(State.Paused);
            stopForeground(false);
            return;
        }
        player.start();
        setState(State.Playing);
    }

    /**
     * A finished track moves on as the repeat mode says: the same track again, the next one (from
     * the last back to the first), or the next one up to the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // AUTOMATIC lets the playlist apply the repeat mode. A current index of -1 afterwards
        // means the list has ended.
        playlist.next(Playlist.SelectionSource.AUTOMATIC);
        final int index = playlist.getCurrentIndex();
        if (index == -1) {
            stop();
        } else {
            startTrack(index);
        }
    }

    /** A stream is prepared again up to MAX_RETRIES times; anything else fails at once. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        if (mp != player) {
            return true;
        }
        // For example, with retryCount at 2 one more retry runs, while at 3 the track fails.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            // The same track starts from scratch with a new player, so playback restarts from 0.
            startTrack(playlist.getCurrentIndex());
        } else {
            failTrack();
        }
        return true;
    }

    /** The current track can't be played: playback stops and ERROR says which track. */
    private void failTrack() {
        // A null item or title puts an empty string into the message.
        final String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.audio_unable_to_play, title));
        stopSelf();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            // Only a pause caused by a transient loss is undone, and the flag is cleared either
            // way.
            if (resumeOnFocusGain && state == State.Paused && isPrepared()) {
                resume();
            }
            resumeOnFocusGain = false;
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
        // Ducking is not attempted; every kind of loss pauses playback.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (state == State.Playing) {
                pause();
                // Set after pause(), which clears the flag. For example, a transient loss with
                // autoResume on gives true, and a permanent loss always gives false.
                resumeOnFocusGain = autoResume && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
            break;
        default:
            break;
        }
    }

    private boolean requestFocus() {
        // A stream-based focus request with this service as the listener for later changes.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so isPrepared stays false after any release.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        broadcastState();
    }

    private void broadcastState() {
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The enum constant's name, for example "Paused", which State.valueOf turns back into the
        // enum.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Shows the current track; a tap opens the app. */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extra on an existing PendingIntent, and
            // FLAG_IMMUTABLE keeps its intent from being filled in by the sender.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        // Worker threads never touch the service directly; handOver posts to the main thread,
        // where runningService is read and written.
        handOver(loaded, true);
    }

    /** Called by a playlist manager's worker thread when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded, false);
    }

    /** Hands the playlist to the running service on the main thread. */
    private static void handOver(final Playlist playlist, final boolean loaded) {
        if (playlist == null) {
            return;
        }
        // runningService is read inside the posted task, so a service destroyed before the task
        // runs is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = runningService;
                if (service == null) {
                    return;
                }
                if (loaded) {
                    service.takeLoadedPlaylist(playlist);
                } else {
                    service.replaceWithCopy(playlist);
                }
            }
        });
    }

    /** The awaited playlist starts its pending track; any other is taken as a new copy. */
    private void takeLoadedPlaylist(Playlist loaded) {
        // Matched by id only. The pending index then goes through play's checks, so for example -1
        // becomes 0.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            final int index = pendingTrackIndex;
            cancelAwaitedPlaylist();
            // The loaded object itself is held, with no copy made.
            playlist = loaded;
            play(index);
        } else {
            replaceWithCopy(loaded);
        }
    }

    /**
     * A service that plays the same playlist takes the new copy and keeps its current track, found
     * in the copy first as the same item and then by its URI. A copy without that track is not taken.
     */
    private void replaceWithCopy(Playlist copy) {
        // Ignored when nothing is held, when it is the same object, or when isSamePlaylist says it
        // is another list.
        if (playlist == null || playlist == copy || !playlist.isSamePlaylist(copy)) {
            return;
        }
        final AudioItem current = playlist.getCurrentItem();
        if (current != null) {
            // For example, a track that moved from index 2 to index 4 in the copy is found at 4.
            int index = copy.indexOf(current);
            if (index == -1) {
                index = copy.indexOfUri(current.uri);
            }
            if (index == -1) {
                return;
            }
            // Set on the copy before it is held, so the next skip counts from the playing track;
            // the player itself keeps running.
            copy.setCurrentIndex(index);
        }
        playlist = copy;
    }
}
