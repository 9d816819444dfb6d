package com.mivorio.dev844351.app976472;

import android.content.Intent;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track-info request reports to its own callbacks (Audio611812$16,
 * Audio611812$17, Audio611812$18, Audio611812$19). They also keep the genre tag and a comment.
 */
public class Audio611812 extends Audio611874 {

    String infoGenre;
    String infoComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new Audio611812$16(this, item), new Audio611812$17(this, item),
                new Audio611812$18(this, item), new Audio611812$19(this));
        return true;
    }

    @Override
    String getTrackInfoGenre() {
        return infoGenre;
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audio611812_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix() {
        return Audio611812_PlaylistManager.getActionPrefix();
    }

    @Override
    LoadStatus getPlaylistStatus() {
        return Audio611812_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio611812_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio611812_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio611812_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio611812_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio611812_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audio611812_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistFilename() {
        return "Audio611812_playlist.json";
    }

    @Override
    String playlistCacheFilename() {
        return "Audio611812/playlist";
    }

    @Override
    int trackFilesArray() {
        return R.array.Audio611812_track_files;
    }

    @Override
    int trackTitlesArray() {
        return R.array.Audio611812_track_titles;
    }

    @Override
    int trackDescriptionsArray() {
        return R.array.Audio611812_track_descriptions;
    }

    @Override
    int trackTypesArray() {
        return R.array.Audio611812_track_types;
    }

    @Override
    int activityTitle() {
        return R.string.Audio611812_activity_title;
    }
}
