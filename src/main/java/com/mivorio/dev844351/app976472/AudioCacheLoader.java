/*
 * Background service that loads one cache file into an AudioCacheMap on the IntentService worker
 * thread, one request at a time. It makes the map available to the other cache services by
 * registering it, then broadcasts the outcome locally. readFile is shared with AudioCacheUpdater,
 * which uses it when no map is registered.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerMap) and reports LOADED; otherwise FILE_NOT_FOUND, CANCELLED or
 * ERROR. Each result carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
        String result = "com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // A null or empty name, or a missing file, keeps the FILE_NOT_FOUND result without any
        // read.
        if (filename != null && filename.length() > 0 && getFileStreamPath(filename).exists()) {
            try {
                AudioCacheMap map = readFile(this, filename);
                // Checked after the read, so a map loaded while the service was being destroyed is
                // dropped unregistered and CANCELLED is sent.
                if (stopped) {
                    result = "com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (IOException x) {
                x.printStackTrace();
                result = "com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent filterIntent = new Intent()
                .setAction(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(filterIntent);
    }

    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Default capacity and no removal callback: if the file holds more entries than the
        // capacity, the oldest are evicted as they are read and their downloaded files deleted
        // with no callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // AtomicFile.openRead falls back to the backup left by an unfinished write, so a
        // half-written file is not read.
        FileInputStream in = new AtomicFile(file).openRead();
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }
}
