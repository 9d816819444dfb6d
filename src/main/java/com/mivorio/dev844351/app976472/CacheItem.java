package com.mivorio.dev844351.app976472;

/**
 * One entry of an AudioCacheMap: the state of a track's download, keyed in the map by its URL.
 * fileName is the bare name of the downloaded file inside the map's directory, "" when none.
 */
public class CacheItem {
    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public DownloadStatus status = DownloadStatus.NONE;
    public String fileName = "";
    public int progress;

    /**
     * A fresh item each time: the fields are mutable, so no instance is shared.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
