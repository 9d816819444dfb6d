package com.mivorio.dev844351.app976472;

/**
 * The audio playlist screen of Audio611874 under another name, whose track-info request reports
 * to its own callbacks (Audio610991$16, Audio610991$17, Audio610991$18, Audio610991$19). They
 * also keep the entry title as its source and a comment.
 */
public class Audio610991 extends Audio611874 {

    /** The title of the list entry whose info is shown. */
    String trackInfoSource;
    String trackInfoComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new Audio610991$16(this, item), new Audio610991$17(this, item),
                new Audio610991$18(this, item), new Audio610991$19(this));
        return true;
    }
}
