package com.mivorio.dev844351.app976472;

/**
 * A source of cache events: holds the listener type that an AudioCacheMap reports its status
 * changes to.
 */
public interface CacheEventSource {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
