/*
 * Immutable snapshot of one stream status reading. The fields are set once by the constructor, and
 * a shared all-zero instance stands for "nothing known".
 */
package com.mivorio.dev844351.app976472;

/**
 * Status of a live stream as its SHOUTcast server reports it on the status page /7.html:
 * listener counts, whether a source is connected, the bitrate and the song now playing.
 */
public class AudioInfo {

    /**
     * Compared by identity through empty(), so it must stay the only such instance.
     */
    private static final AudioInfo EMPTY = new AudioInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is offline. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** kbps */
    final int bitrate;
    private final String currentSong;

    AudioInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "", so getCurrentSong never returns null.
        this.currentSong = currentSong != null ? currentSong : "";
    }

    /** The one "nothing known" value; callers compare it with ==. */
    static AudioInfo empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    String getCurrentSong() {
        return currentSong;
    }
}
