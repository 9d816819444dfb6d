package com.mivorio.dev844351.app976472;

/**
 * The audio playlist screen of Audio611874 under another name, whose track-info request reports
 * to its own callbacks (Audio611026$16, Audio611026$17, Audio611026$18, Audio611026$19). They
 * also keep the genre tag and a comment.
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
}
