/*
 * Configures the inherited playlist screen for the Audio611026 track set and supplies its own
 * track-info handling. The playlist overrides forward to Audio611026_PlaylistManager and name this
 * screen's files and resources. requestTrackInfo gives lookUpTrackInfo four objects bound to the
 * chosen item. Stream info goes to handleAudioInfo. The tag callback and the reset runnable fill
 * the trackInfo fields on this activity and open DIALOG_TRACK_INFO, and the error runnable shows a
 * toast. getTrackInfoGenre exposes the genre those paths store.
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
public class Audio611026 extends Audio611874 {

    /**
     * Holds the genre tag from the last tag callback, or an empty string when no tags were read.
     */
    String trackInfoGenre;
    /**
     * Set to an empty string by every tag path.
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

    /**
     * Overrides the base getter so callers through the base type get this screen's own genre
     * field.
     */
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

    /**
     * The manager's setter and getter take no activity, so the current playlist is held by the
     * manager class, not by this instance.
     */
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

    /**
     * Named after this screen, as are the cache path and arrays, so its playlist and tracks stay
     * apart from the other screens'.
     */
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

    /**
     * Callback bound to one item. A loaded track is passed together with that item to
     * Audio611026.handleAudioInfo.
     */
    static final class TrackDetailsCallback implements StreamInfoTask.Listener {
        final Audio611026 owner;
        final AudioItem item;

        TrackDetailsCallback(Audio611026 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * For any other code the URI is dropped and lastBadHtml keeps its previous value.
         */
        @Override
        public final void onError(String uri, int code) {
            // only these error codes keep their URI
            if ((code == StreamInfoTask.ERROR_PAGE_NOT_PARSED)
                    || (code == StreamInfoTask.ERROR_PAGE_NOT_READ)) {
                owner.lastBadHtml = uri;
            }
        }

        @Override
        public final void onStreamInfoLoaded(AudioInfo info) {
            // The owner's static handleAudioInfo does all the work, given the item this callback
            // was made for.
            Audio611026.handleAudioInfo(owner, item, info);
        }
    }

    /**
     * Fills the track info from the item and its tags, or blanks the tags when none were read,
     * then opens the track info dialog.
     */
    static final class MetadataCallback implements MetadataTask.Listener {
        final Audio611026 owner;
        final AudioItem item;

        MetadataCallback(Audio611026 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(AudioItem metadata) {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio611026.clearTrackInfo(owner);
            // Unlike in Audio610991, the title always comes from the list entry, never from the
            // title tag.
            owner.trackInfoTitle = item.title;
            // Without metadata every tag field is blanked, so nothing from a previous track is shown.
            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoGenre = metadata.genre;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }
            // The comment field is always cleared, whether or not tag data arrived.
            owner.trackInfoComment = "";
            // The description also always comes from the list entry.
            owner.trackInfoDescription = item.description;
            Audio611026.resetDisplay(owner);
            // Set only after all fields are filled, just before the track info dialog is shown.
            owner.showingTrackInfo = true;
            Audio611026.hideProgress(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog for the item with every tag field empty, giving the same values
     * as the tag callback's null case.
     */
    static final class MetadataResetRunnable implements Runnable {
        final Audio611026 owner;
        final AudioItem item;

        MetadataResetRunnable(Audio611026 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio611026.clearTrackInfo(owner);
            // Unlike the metadata callback, hideProgress runs here before the fields are set.
            Audio611026.hideProgress(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            Audio611026.resetDisplay(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Reports a failed lookup; the track info fields and showingTrackInfo keep their values.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio611026 owner;

        TrackInfoErrorRunnable(Audio611026 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
