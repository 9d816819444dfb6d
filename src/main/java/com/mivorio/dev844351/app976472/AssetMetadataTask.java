/*
 * Reads the tags of an asset and hands them to a listener. doInBackground reads the descriptor's
 * byte range with a MediaMetadataRetriever and the inherited readTags, then always releases the
 * retriever and closes the descriptor. onPostExecute passes the resulting AudioItem to the
 * listener, or null after a RuntimeException.
 */
package com.mivorio.dev844351.app976472;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the caller with AssetManager.openFd. The
 * descriptor is closed when the tags have been read.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem> {

    private final MetadataTask.Listener listener;

    AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can point into a larger
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        listener.onMetadataLoaded(result);
    }
}
