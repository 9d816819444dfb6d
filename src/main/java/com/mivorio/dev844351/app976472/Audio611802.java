package com.mivorio.dev844351.app976472;

/**
 * The audio playlist screen of Audio611874 under another name, whose track-info request reports
 * to its own callbacks (TrackDetailsCallback, MetadataCallback, MetadataResetRunnable,
 * TrackInfoErrorRunnable). They also keep the genre tag and a comment.
 */
public class Audio611802 extends Audio611874 {

    String infoGenre;
    String infoComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new TrackDetailsCallback(this, item), new MetadataCallback(this, item),
                new MetadataResetRunnable(this, item), new TrackInfoErrorRunnable(this));
        return true;
    }
}
