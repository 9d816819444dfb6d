/*
 * Configures the inherited playlist screen for the Audio610991 track set and gives it its own
 * track-info handling. The playlist overrides forward to Audio610991_PlaylistManager and name this
 * screen's files and resources. requestTrackInfo hands lookUpTrackInfo four objects bound to the
 * chosen item. The tag callback and the reset runnable fill the trackInfo fields on this activity,
 * set showingTrackInfo and open DIALOG_TRACK_INFO. The error runnable only removes the progress
 * dialog and shows a toast. getTrackInfoTitle then reads those fields.
 */
package com.mivorio.dev844351.app976472;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio playlist screen of Audio611874 under another name, with its own playlist manager,
 * playlist and title. Its track-info request reports to its own callbacks (TrackDetailsCallback,
 * MetadataCallback, MetadataResetRunnable, TrackInfoErrorRunnable). They also keep the entry title
 * as its source and a comment.
 */
public class Audio610991 extends Audio611874 {

    /** The title of the list entry whose info is shown. */
    String trackInfoSource;
    /**
     * Set to an empty string by both the tag callback and the reset runnable.
     */
    String trackInfoComment;

    /**
     * The return value is always true, whatever the lookup later reports.
     */
    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new TrackDetailsCallback(this, item), new MetadataCallback(this, item),
                new MetadataResetRunnable(this, item), new TrackInfoErrorRunnable(this));
        return true;
    }

    /** The entry's title when the tags give none. */
    @Override
    String getTrackInfoTitle() {
        // Null and empty both count as missing: with a tag title of "" and trackInfoSource
        // "Intro", the result is "Intro".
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

    /**
     * The manager's setter and getter take no activity, so the playlist they hold is not tied to
     * this instance.
     */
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

    /**
     * Named after this screen, as are the cache path and resource arrays, so its playlist and
     * tracks stay apart from the other screens'.
     */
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

    /**
     * Stream info callback tied to one item; only onError changes state directly.
     */
    static final class TrackDetailsCallback implements StreamInfoTask.Listener {
        final AudioItem item;
        final Audio610991 owner;

        TrackDetailsCallback(Audio610991 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onStreamInfoLoaded(AudioInfo info) {
            // All handling of loaded stream info is done by the owner's static handleAudioInfo,
            // given this callback's item.
            Audio610991.handleAudioInfo(this.owner, this.item, info);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only these error codes record the URI; other codes are ignored.
            if (code == StreamInfoTask.ERROR_PAGE_NOT_PARSED
                    || code == StreamInfoTask.ERROR_PAGE_NOT_READ)
                this.owner.lastBadHtml = uri;
        }
    }

    /**
     * Metadata listener that fills the track info fields for one item and shows the track info
     * dialog.
     */
    static final class MetadataCallback implements MetadataTask.Listener {
        final AudioItem item;
        final Audio610991 owner;

        MetadataCallback(Audio610991 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(AudioItem metadata) {
            // Keep this order: the progress dialog is removed and state cleared before the fields
            // are filled, and the ready flag is set only after all are assigned and before the
            // dialog opens.
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio610991.clearTrackInfo(this.owner);
            // Kept as the source so getTrackInfoTitle can fall back to it when the tag title is
            // empty or null.
            this.owner.trackInfoSource = this.item.title;
            if (metadata != null) {
                // A tag that is null in metadata stays null here; only the title has a fallback,
                // in getTrackInfoTitle.
                this.owner.trackInfoTitle = metadata.title;
                this.owner.trackInfoArtist = metadata.artist;
                this.owner.trackInfoAlbum = metadata.album;
            } else {
                // Empty rather than null, so the dialog gets strings and the title falls back to
                // trackInfoSource.
                this.owner.trackInfoTitle = "";
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
            }
            this.owner.trackInfoComment = "";
            // The description always comes from the list entry, not from the tags.
            this.owner.trackInfoDescription = this.item.description;
            Audio610991.resetDisplay(this.owner);
            this.owner.showingTrackInfo = true;
            Audio610991.hideProgress(this.owner);
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runnable that shows the track info dialog with only the item's source and description, and
     * empty text fields.
     */
    static final class MetadataResetRunnable implements Runnable {
        final AudioItem item;
        final Audio610991 owner;

        MetadataResetRunnable(Audio610991 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio610991.clearTrackInfo(this.owner);
            // Unlike the metadata listener, hideProgress runs here before the fields are assigned.
            Audio610991.hideProgress(this.owner);
            // Gives the same field values as the tag callback's null case; only the position of
            // hideProgress differs.
            this.owner.trackInfoSource = this.item.title;
            this.owner.trackInfoTitle = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoComment = "";
            this.owner.trackInfoDescription = this.item.description;
            Audio610991.resetDisplay(this.owner);
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runnable that removes the progress dialog and reports the failure in a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio610991 owner;

        TrackInfoErrorRunnable(Audio610991 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; the trackInfo fields, showingTrackInfo and
            // lastBadHtml keep their values.
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
