package com.mivorio.dev844351.app976472;

/**
 * Whether cached downloads may be used and whether queued downloads resume by themselves. Read
 * from background threads, so the settings are volatile.
 */
public final class DownloadSettings {

    private static volatile boolean downloadEnabled = true;
    private static volatile boolean autoDownloadEnabled = true;

    private DownloadSettings() {
    }

    public static boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
