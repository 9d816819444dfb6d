package com.mivorio.dev844351.app976472;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup run off the UI thread. The result reaches the listener from
 * onPostExecute, so a cancelled task reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        /** The track's tags, or null when they could not be read. */
        void onMetadataLoaded(AudioItem metadata);
    }

    /**
     * The title, artist (or album artist), album, year (or the year of the date) and genre tags
     * of the retriever's data source; a missing tag gives "".
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        final AudioItem item =
                new AudioItem(null, tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), null, null);
        item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (item.artist.length() == 0) {
            item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (item.year.length() == 0) {
            // A date such as 20080101T000000.000Z starts with the year.
            final String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            item.year = date.length() >= 4 ? date.substring(0, 4) : date;
        }
        item.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return item;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
