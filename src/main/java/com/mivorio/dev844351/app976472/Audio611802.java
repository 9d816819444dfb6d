/*
 * Configures the inherited playlist screen for the Audio611802 track set. The playlist overrides
 * forward to Audio611802_PlaylistManager and name this screen's playlist file, cache path, track
 * arrays and title. requestTrackInfo hands lookUpTrackInfo four objects built for the chosen item,
 * and getTrackInfoGenre gives the base screen the infoGenre field.
 */
package com.mivorio.dev844351.app976472;

import android.content.Intent;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track-info request reports to its own callbacks (TrackDetailsCallback,
 * MetadataCallback, MetadataResetRunnable, TrackInfoErrorRunnable). They also keep the genre tag
 * and a comment.
 */
public class Audio611802 extends Audio611874 {

    String infoGenre;
    String infoComment;

    /**
     * The return value is always true, whatever the lookup later reports.
     */
    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new TrackDetailsCallback(this, item), new MetadataCallback(this, item),
                new MetadataResetRunnable(this, item), new TrackInfoErrorRunnable(this));
        return true;
    }

    @Override
    String getTrackInfoGenre() {
        return infoGenre;
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audio611802_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix() {
        return Audio611802_PlaylistManager.getActionPrefix();
    }

    @Override
    LoadStatus getPlaylistStatus() {
        return Audio611802_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio611802_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio611802_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio611802_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The manager's setter and getter take no activity, so the current playlist is held by the
     * manager class, not by this instance.
     */
    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio611802_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio611802_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audio611802_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Named after this screen, as are the cache path and arrays, so its playlist and tracks stay
     * apart from the other screens'.
     */
    @Override
    String playlistFilename() {
        return "Audio611802_playlist.json";
    }

    @Override
    String playlistCacheFilename() {
        return "Audio611802/playlist";
    }

    @Override
    int trackFilesArray() {
        return R.array.Audio611802_track_files;
    }

    @Override
    int trackTitlesArray() {
        return R.array.Audio611802_track_titles;
    }

    @Override
    int trackDescriptionsArray() {
        return R.array.Audio611802_track_descriptions;
    }

    @Override
    int trackTypesArray() {
        return R.array.Audio611802_track_types;
    }

    @Override
    int activityTitle() {
        return R.string.Audio611802_activity_title;
    }
}
