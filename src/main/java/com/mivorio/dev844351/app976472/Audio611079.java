package com.mivorio.dev844351.app976472;

import android.content.Intent;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track-info request reports to its own callbacks (Audio611079$16,
 * Audio611079$17, Audio611079$18, Audio611079$19). They also keep the genre tag and a comment.
 */
public class Audio611079 extends Audio611874 {

    String trackGenre;
    String trackComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new Audio611079$16(this, item), new Audio611079$17(this, item),
                new Audio611079$18(this, item), new Audio611079$19(this));
        return true;
    }

    @Override
    String getTrackInfoGenre() {
        return trackGenre;
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audio611079_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix() {
        return Audio611079_PlaylistManager.getActionPrefix();
    }

    @Override
    LoadStatus getPlaylistStatus() {
        return Audio611079_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio611079_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio611079_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio611079_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio611079_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio611079_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audio611079_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistFilename() {
        return "Audio611079_playlist.json";
    }

    @Override
    String playlistCacheFilename() {
        return "Audio611079/playlist";
    }

    @Override
    int trackFilesArray() {
        return R.array.Audio611079_track_files;
    }

    @Override
    int trackTitlesArray() {
        return R.array.Audio611079_track_titles;
    }

    @Override
    int trackDescriptionsArray() {
        return R.array.Audio611079_track_descriptions;
    }

    @Override
    int trackTypesArray() {
        return R.array.Audio611079_track_types;
    }

    @Override
    int activityTitle() {
        return R.string.Audio611079_activity_title;
    }
}
