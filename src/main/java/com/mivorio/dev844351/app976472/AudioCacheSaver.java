/*
 * Foreground background service that writes a registered AudioCacheMap to its private cache file
 * through AtomicFile. It then broadcasts the result locally. writeFile and buildNotification are
 * shared with AudioCacheUpdater. The map must already be registered under the file name, as
 * AudioCacheLoader does.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that private cache
 * file and reports SAVED, CANCELLED or ERROR with the FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called for every request and undone by stopForeground at the end, so the notification
        // lasts only while one file is written.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        String filename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
        // ERROR stays when no map is registered under the name or the write throws.
        String result = "com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.lookupMap(filename);
        if (map != null) {
            // Checked before writing: once destruction has begun, no file is touched.
            if (stopped) {
                result = "com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.CANCELLED";
            } else {
                try {
                    writeFile(this, filename, map);
                    result = "com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
        Intent filterIntent = new Intent()
                .setAction(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(filterIntent);
        // true removes the notification as the service leaves the foreground.
        stopForeground(true);
    }

    /**
     * Replaces the cache file whole once the map is written; on failure the old file stays.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // startWrite keeps the current file as a backup, finishWrite commits the new one, and
        // failWrite restores the backup.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            map.writeTo(out);
        } catch (IOException x) {
            file.failWrite(out);
            throw x;
        }
        file.finishWrite(out);
    }

    /**
     * The notification of the cache file services, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // Ongoing and without a timestamp, so the user can't swipe it away while a write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
