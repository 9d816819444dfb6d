/*
 * Playlist screen that reuses Audio611874's behaviour over its own data, supplied by the overrides
 * below. These hand the base class this screen's playlist manager calls, file names and resource
 * arrays. A track info request starts lookUpTrackInfo with four static nested callbacks, each
 * holding this activity as owner. TrackDetailsCallback passes stream details on or keeps a failing
 * URI. MetadataCallback fills the info fields from tags and MetadataResetRunnable fills them with
 * blanks, both then opening the info dialog. TrackInfoErrorRunnable only reports failure. The
 * genre and comment fields are shared with these callbacks and read back through
 * getTrackInfoGenre.
 */
package com.mivorio.dev844351.app976472;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track-info request reports to its own callbacks (TrackDetailsCallback,
 * MetadataCallback, MetadataResetRunnable, TrackInfoErrorRunnable). They also keep the genre tag
 * and a comment.
 */
public class Audio611812 extends Audio611874 {

    /**
     * Filled by MetadataCallback or MetadataResetRunnable before the info dialog opens, and
     * returned by getTrackInfoGenre.
     */
    String infoGenre;
    /**
     * Both callbacks shown here set it to "" on every track info request.
     */
    String infoComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        // Each callback captures the item it was made for, so its result is applied to that item
        // even if the selection changes while the request runs.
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
        // These overrides send all playlist state calls to Audio611812_PlaylistManager's static
        // members rather than the base class's manager.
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

    /**
     * Static nested class with no implicit outer reference: it reaches the activity only through
     * owner.
     */
    static final class TrackDetailsCallback implements StreamInfoTask.Listener {
        TrackDetailsCallback(Audio611812 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onStreamInfoLoaded(AudioInfo info) {
            // handleAudioInfo is static and takes the owner explicitly, matching how the nested
            // classes reach the activity.
            Audio611812.handleAudioInfo(owner, item, info);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only these codes keep the URI; other error codes are ignored.
            if (code == StreamInfoTask.ERROR_PAGE_NOT_PARSED || code == StreamInfoTask.ERROR_PAGE_NOT_READ)
                owner.lastBadHtml = uri;
        }

        final Audio611812 owner;
        final AudioItem item;
    }

    static final class MetadataCallback implements MetadataTask.Listener {
        MetadataCallback(Audio611812 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(AudioItem metadata) {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // clearTrackInfo runs before any field is set, so the values assigned below are the
            // ones the dialog shows.
            Audio611812.clearTrackInfo(owner);
            owner.trackInfoTitle = item.title;
            // Without metadata, artist, album and genre become empty strings rather than null.
            if (metadata != null) {
                // Tags are copied as they are: a metadata item whose artist, album or genre was
                // never set gives null here, not "".
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.infoGenre = metadata.genre;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.infoGenre = "";
            }

            // No comment is read from the metadata, so it is blank for every track.
            owner.infoComment = "";
            owner.trackInfoDescription = item.description;
            Audio611812.resetDisplay(owner);
            // Set before the dialog is shown so the dialog code finds every info field already filled.
            owner.showingTrackInfo = true;
            Audio611812.hideProgress(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio611812 owner;
        final AudioItem item;
    }

    /**
     * Fallback that shows only the item's title and description, with artist, album, genre and comment
     * left empty.
     */
    static final class MetadataResetRunnable implements Runnable {
        MetadataResetRunnable(Audio611812 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as MetadataCallback without metadata, except that the progress indicator
            // is hidden before the fields are filled, not after resetDisplay.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio611812.clearTrackInfo(owner);
            Audio611812.hideProgress(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.trackInfoDescription = item.description;
            Audio611812.resetDisplay(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio611812 owner;
        final AudioItem item;
    }

    /**
     * Failure path: it closes only the progress dialog and shows a toast, leaving the info fields
     * and showingTrackInfo as they were.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio611812 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The progress dialog is removed before the toast shows.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio611812 owner;
    }
}
