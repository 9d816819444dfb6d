/*
 * Configures the inherited playlist screen for the Audio610979 track set. Each override hands the
 * base class one thing: the playlist manager class and its action prefix, or status and
 * load-intent calls forwarded to Audio610979_PlaylistManager. The rest give the playlist file and
 * cache names, and the resource ids of the track arrays and the title.
 */
package com.mivorio.dev844351.app976472;

import android.content.Intent;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track info runs through Audio611874's own callbacks.
 */
public class Audio610979 extends Audio611874 {

    @Override
    Class<?> playlistManagerClass() {
        return Audio610979_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix() {
        return Audio610979_PlaylistManager.getActionPrefix();
    }

    @Override
    LoadStatus getPlaylistStatus() {
        return Audio610979_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio610979_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio610979_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio610979_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * setCurrentPlaylist and getCurrentPlaylist take no activity, so the current playlist is held
     * by the manager class rather than by this instance.
     */
    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio610979_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio610979_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audio610979_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The file and cache names carry this screen's name, so its saved playlist stays apart from
     * the other screens' playlists.
     */
    @Override
    String playlistFilename() {
        return "Audio610979_playlist.json";
    }

    @Override
    String playlistCacheFilename() {
        return "Audio610979/playlist";
    }

    /**
     * Resource ids of this screen's string arrays for track files, titles, descriptions and types.
     */
    @Override
    int trackFilesArray() {
        return R.array.Audio610979_track_files;
    }

    @Override
    int trackTitlesArray() {
        return R.array.Audio610979_track_titles;
    }

    @Override
    int trackDescriptionsArray() {
        return R.array.Audio610979_track_descriptions;
    }

    @Override
    int trackTypesArray() {
        return R.array.Audio610979_track_types;
    }

    @Override
    int activityTitle() {
        return R.string.Audio610979_activity_title;
    }
}
