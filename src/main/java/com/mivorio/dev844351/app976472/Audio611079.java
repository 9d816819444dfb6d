package com.mivorio.dev844351.app976472;

/**
 * The audio playlist screen of Audio611874 under another name, whose track-info request reports
 * to its own callbacks (Audio611079$16, Audio611079$17, Audio611079$18, Audio611079$19). They
 * also keep the genre tag and a comment.
 */
public class Audio611079 extends Audio611874 {

    String trackGenre;
    String trackComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new Audio611079$16(this, item), new Audio611079$17(this, item),
                new Audio611079$18(this, item), new Audio611079$19(this));
        return true;
    }
}
