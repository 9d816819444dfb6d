package com.mivorio.dev844351.app976472;

import android.content.Intent;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track-info request reports to its own callbacks (Audio611026$16,
 * Audio611026$17, Audio611026$18, Audio611026$19). They also keep the genre tag and a comment.
 */
public class Audio611026 extends Audio611874 {

    String trackInfoGenre;
    String trackInfoComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new Audio611026$16(this, item), new Audio611026$17(this, item),
                new Audio611026$18(this, item), new Audio611026$19(this));
        return true;
    }

    @Override
    String getTrackInfoGenre() {
        return trackInfoGenre;
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audio611026_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix() {
        return Audio611026_PlaylistManager.getActionPrefix();
    }

    @Override
    LoadStatus getPlaylistStatus() {
        return Audio611026_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio611026_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio611026_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio611026_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio611026_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio611026_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audio611026_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistFilename() {
        return "Audio611026_playlist.json";
    }

    @Override
    String playlistCacheFilename() {
        return "Audio611026/playlist";
    }

    @Override
    int trackFilesArray() {
        return R.array.Audio611026_track_files;
    }

    @Override
    int trackTitlesArray() {
        return R.array.Audio611026_track_titles;
    }

    @Override
    int trackDescriptionsArray() {
        return R.array.Audio611026_track_descriptions;
    }

    @Override
    int trackTypesArray() {
        return R.array.Audio611026_track_types;
    }

    @Override
    int activityTitle() {
        return R.string.Audio611026_activity_title;
    }
}
