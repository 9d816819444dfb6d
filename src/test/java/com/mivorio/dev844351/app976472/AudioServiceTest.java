/*
 * Exercises AudioService the way the playlist screen drives it: bind with a player type, give it a
 * Playlist built by Playlist.PlaylistExpander, then send play, pause, next, previous and stop
 * intents through the service controller. Every local broadcast the service sends is caught by the
 * receiver registered in setUp, and received() flattens them into "ACTION:extra" strings so each
 * test asserts the exact order of state, text, track, position and error events. Time is
 * simulated: idle(ms) moves the main looper's clock, and the media info registered for each source
 * fixes its length, prepare delay and scheduled errors.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives AudioService as the playlist screen does: bind, hand over the playlist, send intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.mivorio.dev844351.app976472.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Raised before each command so every onStartCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // All five broadcast actions the tests read; local broadcasts are delivered on the main
        // looper, so they reach the list only after an idle.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        // Bound with a player type extra, as the screen binds.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        IBinder binder = controller.get().onBind(bind);
        // The service is read back from the binder's serviceRef, as a bound client would reach it.
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        assertTrue(service.isStopped());
    }

    /** Tracks with 1 s of sound each, ready 100 ms after prepareAsync. */
    private Playlist playlist(String id, String... files) {
        // Each title is "Track " plus the path, e.g. "Track /music/a.mp3", which now-playing text
        // and error messages repeat.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + files[i];
            // http sources get no info here; the tests that stream register their own with other
            // timing.
            if (!files[i].startsWith("http")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 100));
            }
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        // Relative names such as morning_tone.mp3 pair with this folder, matching the asset path
        // the first test registers.
        expander.folder = "Audio611874";
        // The two remaining arrays hold only null entries.
        return expander.expand(files, titles, new String[files.length], new String[files.length]).build();
    }

    /** What the screen's playTrack does. */
    private void playTrack(Playlist playlist, int index) {
        playlist.setCurrentIndex(index);
        service.setPlaylist(playlist);
        // Reset so failed attempts from an earlier track don't count against this one; autoResume
        // stays off unless a test turns it on.
        service.retryCount = 0;
        service.setAutoResume(false);
        // The action comes from the service itself, so the intent always carries the service's own
        // prefix.
        Intent play = new Intent(service.getPlayAction(), null, app, service.getClass());
        play.putExtra(P + "extra.TRACK_INDEX", index);
        send(play);
    }

    private void send(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    private void send(Intent intent) {
        // Each command is followed by idle(0) so work it posts, and the broadcasts it sends, run
        // before the caller asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long ms) {
        // Runs everything due within ms of simulated time, which also advances each
        // ShadowMediaPlayer's playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts received since the last call, as "ACTION:extra". */
    private List<String> received() {
        List<String> list = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Drops the broadcast prefix, so a state change to Playing reads
            // "STATE_CHANGED:Playing".
            String action = intent.getAction().substring((P + "broadcast.").length());
            String extra = intent.getStringExtra(P + "extra.STATE");
            // Extras are tried in turn: state, now-playing text, error message, then seek
            // position; -2 is only the default of a present key.
            if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            if (extra == null && intent.hasExtra(P + "extra.SEEK_POSITION")) {
                extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -2));
            }
            // An empty text still gives "NOW_PLAYING_TEXT_CHANGED:" with its colon, because only
            // null drops the extra.
            list.add(extra != null ? action + ":" + extra : action);
        }
        broadcasts.clear();
        return list;
    }

    @Test
    public void anAssetTrackPlaysInTheForegroundAfterPreparingWithItsTitle() throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio611874/morning_tone.mp3");
        // The asset lasts 5 s and is ready 100 ms after prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 100));
        afd.close();
        // Index 1 is the asset, listed by its relative name.
        Playlist playlist = playlist("assets", "/music/a.mp3", "morning_tone.mp3");

        // Before the 100 ms prepare delay only Preparing, the text and the track change have
        // arrived.
        playTrack(playlist, 1);
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track morning_tone.mp3",
                "TRACK_CHANGED"), received());
        // No position while preparing.
        assertEquals(-1, service.getCurrentPosition());
        idle(100);

        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), received());
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
        assertEquals("Track morning_tone.mp3", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        ShadowService shadow = shadowOf(service);
        // Playing must move the service to the foreground with a notification.
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());
    }

    @Test
    public void aDownloadedRemoteTrackPlaysFromItsFileAndAnotherStreams() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Rebuilt after the cache service is registered for binding, so the new service's create
        // can reach that cache.
        controller.destroy();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        idle(0);

        // What the cache holds once a download has finished.
        String url = "http://media.test/audio/daybreak.mp3";
        cache.setCurrentCache("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.lookupMap("audio_cache.dat");
        File file = new File(map.getDirectory(), "daybreak.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Maps the URL to the file and flags the entry done; the first track then plays from the
        // file while the second, not cached, streams.
        map.setPath(url, file.getPath());
        cache.setEntryFlag(url, true);
        // Registered under the file path, the source the player opens for the cached URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 100));
        String other = "http://media.test/audio/other.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(1000, 100));
        Playlist playlist = playlist("downloads", url, other);

        playTrack(playlist, 0);
        idle(100);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        playTrack(playlist, 1);
        idle(100);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseAndPlayAgainResumeTheTrack() {
        Playlist playlist = playlist("resume", "/music/a.mp3", "/music/b.mp3");
        playTrack(playlist, 0);
        // 400 ms with a 100 ms prepare delay leaves the track at 300 ms.
        idle(400);
        received();

        send(service.getPauseAction());
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), received());
        assertTrue(service.isPaused());
        // Pausing holds the position and leaves the foreground.
        assertEquals(300, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A second spent paused must not move the position.
        idle(1000);

        // The play button: the playlist's current index.
        service.setPlaylist(playlist);
        Intent play = new Intent(service.getPlayAction(), null, app, service.getClass());
        play.putExtra(P + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        send(play);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), received());
        // Resumed at 300 ms rather than restarted.
        assertEquals(300, service.getCurrentPosition());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistInShuffleToo() {
        Playlist playlist = playlist("moves", "/music/a.mp3", "/music/b.mp3", "/music/c.mp3", "/music/d.mp3");
        playTrack(playlist, 0);
        idle(100);
        received();

        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track /music/b.mp3",
                "TRACK_CHANGED"), received());
        // From index 1 the first previous goes to 0, the second wraps to the last item, d; next
        // from d wraps back to a.
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals("/music/d.mp3", service.getCurrentItem().uri);
        send(service.getNextAction());
        assertEquals("/music/a.mp3", service.getCurrentItem().uri);

        // Shuffle on, as the screen sets it: the service's list is reordered and played in order.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        // The service holds this same Playlist object, so setting the mode on it is enough.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        List<String> expected = new ArrayList<String>();
        List<String> played = new ArrayList<String>();
        for (int i = 1; i <= 4; i++) {
            // The expected track is the one after the current index in the reordered list,
            // wrapping modulo 4.
            expected.add(playlist.getItem((playlist.getCurrentIndex() + 1) % 4).uri);
            send(service.getNextAction());
            idle(100);
            assertTrue(service.isPlaying());
            played.add(service.getCurrentItem().uri);
        }
        assertEquals(expected, played);
        // Four distinct tracks: one pass plays each exactly once.
        assertEquals(4, new java.util.HashSet<String>(played).size());
    }

    @Test
    public void aFinishedTrackMovesOnAsTheRepeatModeSays() {
        Playlist playlist = playlist("repeat", "/music/a.mp3", "/music/b.mp3");

        // The screen's applyRepeatMode sets the mode on the service and on its playlist.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playTrack(playlist, 0);
        // 1150 ms covers the 100 ms prepare and 1000 ms of sound, so the track has ended and the
        // next prepare begun.
        idle(1150);
        assertTrue(received().contains("STATE_CHANGED:Preparing"));
        // ONE_TRACK prepares index 0 again.
        assertEquals(0, playlist.getCurrentIndex());
        idle(100);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Read through the shared playlist, as with the shuffle mode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        playTrack(playlist, 1);
        idle(1150);
        // ALL_TRACKS wraps from the last index, 1, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        idle(100);
        assertTrue(service.isPlaying());

        // OFF: index 0 moves on to 1, and when that last track ends the service stops and clears
        // its text.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playTrack(playlist, 0);
        idle(1150);
        assertEquals(1, playlist.getCurrentIndex());
        idle(100);
        received();
        idle(1000);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), received());
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void seekMovesThePosition() {
        Playlist playlist = playlist("seek", "/music/a.mp3");
        // A seek made while stopped, before any playlist; the checks below cover only the seek
        // during playback.
        service.seekTo(500);
        playTrack(playlist, 0);
        idle(100);
        received();

        service.seekTo(700);
        idle(0);
        // A seek is reported as one POSITION_CHANGED carrying the new position.
        assertEquals(Arrays.asList("POSITION_CHANGED:700"), received());
        assertEquals(700, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnErrorWithAMessage() {
        Playlist playlist = playlist("errors", "missing.mp3", "/music/broken.mp3");
        playTrack(playlist, 0);
        // Fails within the play command itself: Preparing, text and track change, then Stopped and
        // the error, all before any idle.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track missing.mp3",
                "TRACK_CHANGED", "STATE_CHANGED:Stopped", "ERROR:Unable to play Track missing.mp3"), received());
        assertTrue(service.isStopped());

        // The registered IOException makes setting this source as the player's data fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("bad file"));
        playTrack(playlist, 1);
        assertTrue(received().contains("ERROR:Unable to play Track /music/broken.mp3"));
        assertFalse(service.isPrepared());
    }

    @Test
    public void aFailingStreamIsRetriedThenReported() {
        String url = "http://radio.test/stream";
        // Duration -1 marks a stream of unknown length; it is ready after 100 ms and an error is
        // scheduled 200 ms into playback.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 100);
        info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        Playlist playlist = playlist("stream", url);
        playTrack(playlist, 0);
        idle(100);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        received();

        // 1200 ms lets the error recur through every retry; retryCount ends at 3 and the last
        // broadcast is the error.
        idle(1200);
        assertEquals(3, service.retryCount);
        List<String> reported = received();
        assertEquals("ERROR:Unable to play Track " + url, reported.get(reported.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void stopReturnsToStoppedAtPositionZero() {
        Playlist playlist = playlist("stop", "/music/a.mp3");
        playTrack(playlist, 0);
        idle(500);
        received();

        send(service.getStopAction());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), received());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Stop resets the position to 0 and the duration to -1.
        assertEquals(0, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The notification is removed as well as the foreground left.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void aShortFocusLossPausesAndResumesOnlyWithAutoResume() {
        Playlist playlist = playlist("focus", "/music/a.mp3");
        playTrack(playlist, 0);
        idle(100);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Without autoResume, regaining focus leaves the track paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // Play resumes the track before autoResume is turned on.
        send(service.getPlayAction());
        service.setAutoResume(true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlaysTheTrack() {
        // The load intent for the saved file travels as a PendingIntent extra, which the service
        // sends before waiting.
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio611874_PlaylistManager.createLoadIntent(app, "Audio611874_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", "saved");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio611874_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Waiting");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load);
        send(play);

        // While waiting only the TITLE extra is shown, as now-playing text.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:Waiting"), received());
        Intent sent = shadowOf(app).peekNextStartedService();
        // Skips other started services until the manager's intent.
        while (!Audio611874_PlaylistManager.class.getName().equals(sent.getComponent().getClassName())) {
            shadowOf(app).getNextStartedService();
            sent = shadowOf(app).peekNextStartedService();
        }
        assertEquals(P + "Audio611874.PlaylistManager.action.LOAD", sent.getAction());
        assertNull(service.getPlaylist());

        Playlist other = playlist("other", "/music/x.mp3");
        // A playlist with another id is ignored while the service waits for "saved".
        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertNull(service.getPlaylist());

        Playlist saved = playlist("saved", "/music/a.mp3", "/music/b.mp3");
        // The awaited id is adopted and TRACK_INDEX 1, b.mp3, plays after its 100 ms prepare.
        AudioService.onPlaylistLoaded(saved);
        idle(100);
        assertSame(saved, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("/music/b.mp3", service.getCurrentItem().uri);

        // A load that fails ends the wait with an ERROR.
        play.putExtra(P + "extra.PLAYLIST_ID", "gone");
        send(play);
        received();
        // The manager's failure broadcast, sent under that manager's action prefix.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio611874_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertEquals(Arrays.asList("ERROR:The playlist could not be loaded"), received());
    }
}
