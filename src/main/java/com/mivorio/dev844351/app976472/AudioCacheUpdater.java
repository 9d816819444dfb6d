/*
 * Foreground background service that records one finished download in a cache file and saves it.
 * It prefers the map registered under the file name, else the file read with
 * AudioCacheLoader.readFile, else a new empty map. The map is changed in memory first and then
 * written through AudioCacheSaver.writeFile. The result goes out as a local broadcast.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks entry KEY of cache file AUDIO_CACHE_FILENAME as downloaded to PATH while
 * that file is not the open one, and saves it. The map registered under the name is updated when
 * there is one, so a later save of it keeps the change. Reports SAVED, CANCELLED or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        String filename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.PATH");
        String result = "com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.ERROR";
        // A different action, or an empty file name or key, sends ERROR without touching any map
        // or file.
        if ("com.mivorio.dev844351.app976472.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.lookupMap(filename);
                // A map read or created here is not registered, so the change reaches only the
                // file.
                if (map == null) {
                    if (getFileStreamPath(filename).exists())
                        map = AudioCacheLoader.readFile(this, filename);
                    else
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // Order of the three setters: setStatus reports DOWNLOADED to the map's listener
                // before the path is set. A null PATH stores "" as the file name.
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                map.setPath(key, path);
                // Checked after the in-memory change: a registered map keeps the change even when
                // CANCELLED is sent and nothing is written.
                if (stopped) {
                    result = "com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    AudioCacheSaver.writeFile(this, filename, map);
                    result = "com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        Intent filterIntent = new Intent()
                .setAction(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(filterIntent);
        stopForeground(true);
    }
}
