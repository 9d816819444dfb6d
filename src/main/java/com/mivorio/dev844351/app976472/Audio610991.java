package com.mivorio.dev844351.app976472;

import android.content.Intent;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track-info request reports to its own callbacks (Audio610991$16,
 * Audio610991$17, Audio610991$18, Audio610991$19). They also keep the entry title as its source
 * and a comment.
 */
public class Audio610991 extends Audio611874 {

    /** The title of the list entry whose info is shown. */
    String trackInfoSource;
    String trackInfoComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new Audio610991$16(this, item), new Audio610991$17(this, item),
                new Audio610991$18(this, item), new Audio610991$19(this));
        return true;
    }

    /** The entry's title when the tags give none. */
    @Override
    String getTrackInfoTitle() {
        return trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : trackInfoSource;
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audio610991_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix() {
        return Audio610991_PlaylistManager.getActionPrefix();
    }

    @Override
    LoadStatus getPlaylistStatus() {
        return Audio610991_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio610991_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio610991_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio610991_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio610991_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio610991_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audio610991_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistFilename() {
        return "Audio610991_playlist.json";
    }

    @Override
    String playlistCacheFilename() {
        return "Audio610991/playlist";
    }

    @Override
    int trackFilesArray() {
        return R.array.Audio610991_track_files;
    }

    @Override
    int trackTitlesArray() {
        return R.array.Audio610991_track_titles;
    }

    @Override
    int trackDescriptionsArray() {
        return R.array.Audio610991_track_descriptions;
    }

    @Override
    int trackTypesArray() {
        return R.array.Audio610991_track_types;
    }

    @Override
    int activityTitle() {
        return R.string.Audio610991_activity_title;
    }
}
