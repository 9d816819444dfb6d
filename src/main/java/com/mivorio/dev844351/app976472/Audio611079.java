/*
 * Configures the inherited playlist screen for the Audio611079 track set and handles its
 * track-info lookups itself. The playlist overrides forward to Audio611079_PlaylistManager and
 * name this screen's files and resources. requestTrackInfo gives lookUpTrackInfo four objects
 * bound to the chosen item. The tag callback and the reset runnable write the inherited trackInfo
 * fields plus this screen's trackGenre and trackComment, then open DIALOG_TRACK_INFO. The error
 * runnable only shows a toast. getTrackInfoGenre returns trackGenre.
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
public class Audio611079 extends Audio611874 {

    /**
     * Genre tag of the last tag callback, or empty when no tags were read; getTrackInfoGenre
     * returns it to the base screen.
     */
    String trackGenre;
    /**
     * Set to an empty string by both the tag callback and the reset runnable.
     */
    String trackComment;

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

    /**
     * The manager's setter and getter take no activity, so the current playlist is held by the
     * manager class, not by this instance.
     */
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

    /**
     * Named after this screen, as are the cache path and arrays, so its playlist and tracks stay
     * apart from the other screens'.
     */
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

    /**
     * Passes loaded stream info with this callback's item to the owner's handleAudioInfo, and
     * records the details of page errors in lastBadHtml.
     */
    static final class TrackDetailsCallback implements StreamInfoTask.Listener
    {
        final Audio611079 outer;
        final AudioItem item;

        TrackDetailsCallback(final Audio611079 audio, final AudioItem item)
        {
            super();
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onStreamInfoLoaded(final AudioInfo data) {
            Audio611079.handleAudioInfo(outer, item, data);
        }

        @Override
        public final void onError(final String details, final int errorType) {
            // Only these error types record the details. For other types, lastBadHtml keeps its
            // previous value.
            if ((errorType == StreamInfoTask.ERROR_PAGE_NOT_PARSED)
                    || (errorType == StreamInfoTask.ERROR_PAGE_NOT_READ))
            {
                outer.lastBadHtml = details;
            }
        }
    }

    /**
     * Fills the track info fields for one item from its tags and opens the track info dialog.
     */
    static final class MetadataCallback implements MetadataTask.Listener
    {
        final Audio611079 outer;
        final AudioItem item;

        MetadataCallback(final Audio611079 audio, final AudioItem item)
        {
            super();
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(final AudioItem trackInfo)
        {
            // The progress dialog is removed first. A null trackInfo leaves artist, album and genre as empty
            // strings, never null.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio611079.clearTrackInfo(outer);
            // The title always comes from the list entry, never from the title tag, as in
            // Audio611026.
            outer.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                // When metadata arrives, its tags are copied unchanged, whatever they hold.
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackGenre = "";
            }
            // The comment is cleared whether or not tags arrived.
            outer.trackComment= "";
            // The description also comes from the list entry.
            outer.trackInfoDescription = item.description;
            Audio611079.resetDisplay(outer);
            // The shown flag is set before showDialog(DIALOG_TRACK_INFO) is called.
            outer.showingTrackInfo = true;
            Audio611079.hideProgress(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog for the item without reading any tags.
     */
    static final class MetadataResetRunnable implements Runnable
    {
        final Audio611079 outer;
        final AudioItem item;

        MetadataResetRunnable(final Audio611079 audio, final AudioItem item)
        {
            super();
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // This mirrors the MetadataCallback path for a null trackInfo. Artist, album, genre and
            // comment are all empty and the title comes from the item.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio611079.clearTrackInfo(outer);
            Audio611079.hideProgress(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackInfoDescription = item.description;
            Audio611079.resetDisplay(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Reports a failed track-info lookup in a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio611079 outer;

        TrackInfoErrorRunnable(final Audio611079 audio)
        {
            super();
            this.outer = audio;
        }

        @Override
        public final void run()
        {
            // The progress dialog is dismissed before the long toast appears. The track fields are left
            // unchanged.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
        }
    }
}
