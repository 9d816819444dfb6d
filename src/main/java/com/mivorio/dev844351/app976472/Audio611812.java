package com.mivorio.dev844351.app976472;

/**
 * The audio playlist screen of Audio611874 under another name, whose track-info request reports
 * to its own callbacks (Audio611812$16, Audio611812$17, Audio611812$18, Audio611812$19). They
 * also keep the genre tag and a comment.
 */
public class Audio611812 extends Audio611874 {

    String infoGenre;
    String infoComment;

    @Override
    boolean requestTrackInfo(AudioItem item) {
        lookUpTrackInfo(item, new Audio611812$16(this, item), new Audio611812$17(this, item),
                new Audio611812$18(this, item), new Audio611812$19(this));
        return true;
    }
}
