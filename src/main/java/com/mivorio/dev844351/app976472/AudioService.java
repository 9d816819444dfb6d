package com.mivorio.dev844351.app976472;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a playlist. The playlist managers tell the running service, through the
 * static hooks, when a playlist was loaded or expanded.
 */
public class AudioService extends Service {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** The service while it runs; read and written on the main thread only. */
    private static AudioService runningService;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        takeNewCopy(loaded);
    }

    /** Called by a playlist manager's worker thread when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        takeNewCopy(expanded);
    }

    private static void takeNewCopy(final Playlist copy) {
        if (copy == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = runningService;
                if (service != null) {
                    service.replaceWithCopy(copy);
                }
            }
        });
    }

    /**
     * A service that plays the same playlist takes the new copy and keeps its current track, found
     * in the copy first as the same item and then by its URI.
     */
    private void replaceWithCopy(Playlist copy) {
        if (playlist == null || playlist == copy || !playlist.isSamePlaylist(copy)) {
            return;
        }
        final AudioItem current = playlist.getCurrentItem();
        if (current != null) {
            int index = copy.indexOf(current);
            if (index == -1) {
                index = copy.indexOfUri(current.uri);
            }
            copy.setCurrentIndex(index);
        }
        playlist = copy;
    }
}
