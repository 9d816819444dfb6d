/*
 * doInBackground hands the URI to MediaMetadataRetriever in the form its setDataSource overloads
 * take, reads the tags with readTags, and always releases the retriever. onPostExecute then passes
 * the item, or null on failure, to the listener.
 */
package com.mivorio.dev844351.app976472;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URI: a remote http(s) file, or a local file (a path or a
 * file:// URI).
 */
class UriMetadataTask extends MetadataTask<String, AudioItem> {

    private final MetadataTask.Listener listener;

    UriMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        final String uri = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http(s) goes through the overload that takes request headers, here an empty set.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(uri.substring("file://".length()));
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        listener.onMetadataLoaded(result);
    }
}
