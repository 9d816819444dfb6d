/*
 * Keeps a cache map from download URLs to local files, hands downloading, saving, loading and
 * updating of cache files to other services, and applies their results through four local
 * broadcast receivers registered in onCreate and removed in onDestroy. Status changes on the open
 * map go out as STATUS_CHANGE through broadcastListener, and results are re-broadcast under this
 * service's own AudioCache actions. Maps are shared by cache filename in a static registry, filled
 * before a save starts and when a cache is switched. A counter of tracked downloads keeps the
 * service in the foreground; at zero, unsaved changes are saved and the notification is removed.
 */
package com.mivorio.dev844351.app976472;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start intents are routed by onStartCommand to the same public methods that a bound client can
 * call on the instance returned from onBind.
 */
public class AudioCacheService extends Service implements CacheEventSource {
    /**
     * Set in onCreate; every receiver registration and outgoing broadcast goes through it, so the
     * broadcast methods need onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; registerMap creates it lazily as a
     * ConcurrentHashMap, which rejects null keys and values, hence the guards there.
     */
    private static Map<String, AudioCacheMap> audioMaps;
    /**
     * Name of the open cache file, empty until setCurrentCache picks one. It tags each download
     * and cancel request so results can be matched to this file, and it is the file saveIfChanged
     * writes.
     */
    private String currentFilename = "";
    /**
     * Name to load once the running save ends; the saver receiver loads it after SAVED, CANCELLED
     * or ERROR, and loadCache clears it when it loads that same name.
     */
    private String pendingFilename = "";
    /**
     * Non-empty only while a save of that name is running; startSaver skips a second save of the
     * same name, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Non-empty while a plain load of that name is running, so loadCache skips a repeated request
     * for it. Merge loads from loadAndMerge do not set it.
     */
    private String loadingFilename;
    /**
     * lastChangeTime is stamped on every status change, load and merge. lastSaveTime is stamped
     * only when a SAVED result for savingFilename arrives, with savingStartTime, when that save
     * started, so changes made while it ran stay unsaved.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;
    /**
     * Each receiver is null while unregistered; onCreate registers it only when null, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created once by buildNotification and reused, so text and progress set on it carry into
     * every later build until changed.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose download was started here or reported as DOWNLOADING; set to null when the last
     * one is removed, which is why isQueued checks for null.
     */
    private Set<String> queuedUrls;
    /**
     * Raised once per showForeground call and lowered by each tracked download or update result;
     * held at zero or above, and reaching zero ends the foreground state.
     */
    private int activeDownloads;

    /**
     * When non-null, told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheEventSource.StatusListener externalListener;

    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Attached to every map this service creates or adopts. A successful removal goes out as
     * DELETED with the key and flat file path, a failed one as ERROR with a message naming that
     * path.
     */
    private AudioCacheMap.RemovalCallback removalCallback = new AudioCacheMap.RemovalCallback() {
        @Override
        public final void onRemoved(String path, String flatFilePath, boolean isSuccess) {
            if (isSuccess)
                broadcastDeleted(path, flatFilePath);
            else
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, flatFilePath));
        }
    };

    /**
     * Created with the instance, so a map is open before any cache file has been chosen.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), removalCallback);

    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.DownloadStatus status) {
            // Any status change reported through this listener moves lastChangeTime past
            // lastSaveTime, so hasUnsavedChanges turns true.
            lastChangeTime = System.currentTimeMillis();
            Intent filterIntent = new Intent()
                    .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev844351.app976472.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev844351.app976472.extra.FILE", key);
            // Receivers get the key and the enum constant's name as strings, so DOWNLOADED arrives
            // as the text "DOWNLOADED".
            broadcastManager.sendBroadcast(filterIntent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps' download directory and NetworkUtil take their context from here.
        AudioCacheMap.init(this);
        NetworkUtil.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // the builder in buildNotification uses, or notifications would go to a channel never
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map with a fresh one before the listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), removalCallback);
        // Without this, status changes on the initial map would not reach broadcastListener, so
        // nothing would be broadcast or stamped.
        cacheMap.statusListener = broadcastListener;

        // The saver, loader and updater receivers follow the same steps; each filter adds
        // CATEGORY_DEFAULT, so matching broadcasts must carry that category.
        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.mivorio.dev844351.app976472.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.mivorio.dev844351.app976472.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
                // No save is marked as running at start, so the first startSaver call can proceed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
                // No load is marked as running at start, so the first loadCache call can proceed.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null or this line throws; START_NOT_STICKY below
        // keeps the system from restarting the service with a null intent after it has been
        // killed.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev844351.app976472.AudioCache.action.START")) {
            // The service is starting, due to a call to startService()
        } else if (action.equals("com.mivorio.dev844351.app976472.AudioCache.action.SAVE_CACHE")) {
            String saveFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
            // An empty or missing name falls back to the open cache file; if both are empty,
            // startSaver gets the empty name and does nothing.
            if ((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                saveFilename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when hasUnsavedChanges is false.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(saveFilename);
        } else if (action.equals("com.mivorio.dev844351.app976472.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
            if ((loadFilename == null || loadFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                loadFilename = currentFilename;
            // Falls back the same way as a save; loadCache ignores an empty name.
            loadCache(loadFilename);
        } else if (action.equals("com.mivorio.dev844351.app976472.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev844351.app976472.AudioCache.action.DOWNLOAD")) {
            String downloadUrl = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY_INTENT");
            // AUTOPLAY_INTENT may be absent, in which case enqueueDownload passes no autoplay
            // intent on to the downloader.
            enqueueDownload(downloadUrl, overwriteExisting, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev844351.app976472.AudioCache.action.DELETE")) {
            String deleteUrl = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
            // FROM_URI names the entry to delete, keyed by its download URL.
            deleteCache(deleteUrl);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call raises the count that the receivers lower on every tracked result; calling
     * startForeground again with the same id only replaces the shown notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename; with no file open the name is empty and startSaver does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void saveCache(String newCacheFilename) {
        startSaver(newCacheFilename, cacheMap);
    }

    /**
     * The map goes into the registry under the file name before the saver starts, since only the
     * name travels in the intent. A request for a name already being saved is dropped, not queued:
     * two saves of a.cache in a row start one save, and the second has no effect until a result
     * clears savingFilename.
     */
    private void startSaver(String newCacheFilename, AudioCacheMap map) {
        if (newCacheFilename != null && newCacheFilename.length() > 0) {
            if (map != null) {
                if (!newCacheFilename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(newCacheFilename, map);
                    intent.putExtra("com.mivorio.dev844351.app976472.extra.FILENAME", newCacheFilename);
                    savingFilename = newCacheFilename;
                    // Recorded so that a later SAVED result sets lastSaveTime to the start of this
                    // save rather than its end.
                    savingStartTime = System.currentTimeMillis();
                    // ContextCompat calls startForegroundService on API 26 and later and
                    // startService before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * A load of a name already loading is skipped; the loader receiver clears loadingFilename on
     * CANCELLED, on FILE_NOT_FOUND or ERROR for a plain load, and on LOADED for the current file.
     */
    final void loadCache(String newCacheFilename) {
        if (newCacheFilename != null && newCacheFilename.length() > 0) {
            if (!newCacheFilename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev844351.app976472.extra.FILENAME", newCacheFilename);

                loadingFilename = newCacheFilename;
                startService(intent);
                // A load started here satisfies a pending request for the same name, so that name
                // is not loaded a second time after a save.
                if (newCacheFilename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * A null or empty key is ignored; a null map removes the key instead of storing it.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (audioMaps == null)
                audioMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (audioMaps != null) {
                if (map != null)
                    audioMaps.put(key, map);
                else
                    audioMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, or before any map has been
     * registered.
     */
    public static AudioCacheMap lookupMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (audioMaps != null)
                map = audioMaps.get(key);
        }
        return map;
    }

    /**
     * filename must be non-null. Names marked not found and the open file are skipped.
     * MERGE_AND_DELETE routes the LOADED result to mergeAndDelete instead of a cache switch, and
     * loadingFilename is left untouched, so this load neither blocks loadCache nor is blocked by
     * it.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev844351.app976472.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev844351.app976472.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the open map under its current name and then saves it; startSaver registers it
     * again, which replaces the same entry.
     */
    private void saveCurrent() {
        registerMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * With no map registered for filename, a fresh empty map becomes the open one and a load of
     * that file starts. With a registered map, that map is adopted and given this service's
     * callbacks; if merge is set and it differs from the open map, the open map's entries are
     * merged into it first. currentFilename changes only at the end.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newMap = lookupMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), removalCallback);
            cacheMap.statusListener = broadcastListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newMap.removalCallback = removalCallback;
            newMap.statusListener = broadcastListener;
            if (merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * newCacheFilename must be non-null; an empty name does nothing and the current name returns
     * at once. With no file open yet, the switch is made with merge set. Otherwise the open map is
     * registered and saved under its old name and the switch does not merge. With no open map, it
     * switches directly without merging.
     */
    public final void setCurrentCache(String newCacheFilename) {
        if (newCacheFilename.length() > 0) {
            if (cacheMap != null) {
                if (newCacheFilename.equals(currentFilename)) {
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    // No cache has been opened yet, so keep what is already in memory
                    switchCache(newCacheFilename, true);
                    return;
                }
                // There is already a cache map open
                saveCurrent();
            }
            switchCache(newCacheFilename, false);
        }
    }

    /**
     * Both times start at 0, so this is false until the first change. Example: a change at 1000
     * and a save started at 1200 that reports SAVED give 1000 > 1200, false; a change at 1300
     * during that save gives 1300 > 1200, true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a URL that is already there changes nothing.
     */
    private void markQueued(String from) {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<String>();
        queuedUrls.add(from);
    }

    /**
     * Null-safe for both the set and the URL.
     */
    final boolean isQueued(String from) {
        boolean result = false;
        if (queuedUrls != null && from != null)
            result = queuedUrls.contains(from);
        return result;
    }

    /**
     * Same as enqueueDownload with no forced download, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once on the application context with channel "audio_cache"; callers change this same
     * object, so progress set during one download is still on it for the next build unless reset.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A URL already queued returns true without entering the foreground again. Otherwise the
     * foreground notification is shown once a download is to start. Returns true when a download
     * was started or the file is already on disk. Returns false for an empty URL, no open map, or
     * no network.
     */
    public final boolean enqueueDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;

        // Returns before any notification or status change, so a repeated request for a running
        // download does not raise activeDownloads a second time.
        if (isQueued(fromUri))
            return true;

        // Built before it is known whether a download starts; it is used only if showForeground
        // runs below.
        Notification notification = buildNotification().setContentText("").build();
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Downloads when forced, when the URL has no entry, or when the file at its
                // entry's path is gone; otherwise the cached file is reported.
                if (force || !cacheMap.contains(fromUri) || !new File(cacheMap.getPath(fromUri)).exists()) {
                    // Offline: nothing is queued, no foreground is entered, and the method returns
                    // false.
                    if (NetworkUtil.isOnline()) {
                        showForeground(notification);
                        // Set before the downloader starts, so the entry reads QUEUED until a
                        // DOWNLOADING result changes it.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                        File downloadDir = new File(cacheMap.getDirectory());
                        // mkdirs returns false when the directory already exists; its result is
                        // not needed here.
                        downloadDir.mkdirs();
                        String downloadFile = cacheMap.createPath(fromUri);
                        // A new path is created and stored even when the entry already had one,
                        // and the downloader is told to write to it.
                        cacheMap.setPath(fromUri, downloadFile);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev844351.app976472.extra.TO_PATH", cacheMap.getPath(fromUri));
                        intent.putExtra("com.mivorio.dev844351.app976472.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY", autoplay);

                        // Tags the download with the open cache file; if a different file is open
                        // when the result arrives, the receiver hands the entry to
                        // AudioCacheUpdater for the tagged file.
                        intent.putExtra("com.mivorio.dev844351.app976472.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.mivorio.dev844351.app976472.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            intent.putExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY_INTENT", autoplayIntent);
                        intent.putExtra("com.mivorio.dev844351.app976472.extra.OVERWRITE", false);
                        ArrayList<String> badMimeTypes = new ArrayList<String>();
                        badMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev844351.app976472.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                        startService(intent);
                        success = true;
                        // Marked only after the downloader was started; the foreground count was
                        // already raised above.
                        markQueued(fromUri);
                    }
                } else {
                    // Already on disk: no foreground and no download; the entry is set to READY
                    // and ALREADY_IN_CACHE is broadcast with its path.
                    success = true;
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                    broadcastAlreadyInCache(fromUri, cacheMap.getPath(fromUri));
                }
            }
        }
        return success;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request to FileDownloader; other states are
     * left alone. The request carries the open cache file name, and the CANCELLED result is
     * handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.DownloadStatus status = cacheMap.getStatus(fromUri);
                if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev844351.app976472.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev844351.app976472.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev844351.app976472.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * filename here is an entry key, a download URL, not a cache file. Returns true once the
     * device is online and the open map has the entry, before any deletion finishes and even when
     * the stored path is empty. A file already missing resets the entry at once without a
     * broadcast.
     */
    public final boolean deleteCache(final String filename) {
        boolean success = false;

        if (cacheMap != null) {
            if (filename != null && filename.length() > 0) {
                if (NetworkUtil.isOnline()) {
                    if (cacheMap.contains(filename)) {
                        final String path = cacheMap.getPath(filename);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // Only a successful deletion clears the entry's flag, sets READY
                                // and broadcasts DELETED; on failure the entry stays as it was and
                                // an error naming the path is broadcast.
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleteResult(boolean isSuccess) {
                                                if (isSuccess) {
                                                    cacheMap.setFlag(filename, false);
                                                    cacheMap.setStatus(filename, CacheItem.DownloadStatus.READY);
                                                    broadcastDeleted(filename, path);
                                                } else
                                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                            }
                                        });
                                task.execute(path);
                            } else {
                                cacheMap.setFlag(filename, false);
                                cacheMap.setStatus(filename, CacheItem.DownloadStatus.READY);
                            }
                        }
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * These accessors return an empty string, false or CacheItem.empty() when no map is open,
     * which is the case after onDestroy.
     */
    public final String getDownloadDirectory() {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getDirectory();
        return result;
    }

    public final CacheItem getCacheItem(String id) {
        CacheItem result = CacheItem.empty();
        if (cacheMap != null)
            result = cacheMap.getItem(id);
        return result;
    }

    public final boolean isDownloaded(String id) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isDownloaded(id);
        return result;
    }

    public final boolean hasEntry(String uri) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.contains(uri);
        return result;
    }

    public final void setEntryFlag(String uri, boolean value) {
        if (cacheMap != null)
            cacheMap.setFlag(uri, value);
    }

    public final void setEntryProgress(String uri, int value) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, value);
    }

    public final void setEntryStatus(String uri, CacheItem.DownloadStatus value) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, value);
    }

    public final void setEntryProgressStatus(String uri, int progress, CacheItem.DownloadStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressStatus(uri, progress, status);
    }

    public final String getEntryPath(String uri) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getPath(uri);
        return result;
    }

    public final String getEntryName(String uri) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getName(uri);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result is handled while the service is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing it keeps saveIfChanged below from skipping a save of the same name that is
            // still marked as running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The service is no longer used and is being destroyed
        saveIfChanged();
        // saveIfChanged has just run while cacheMap was still set, so startSaver registered it
        // under currentFilename; that save's result is not received, as its receiver is gone. The
        // map stays in the static registry, so detaching its callbacks stops it calling into this
        // destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sent for a finished download by both the downloader and the updater receivers.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent filterIntent = new Intent()
                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", from)
                .putExtra("com.mivorio.dev844351.app976472.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(filterIntent);
    }

    /**
     * Tells clients the file is already on disk, so no download and no DOWNLOADED follow from this
     * request.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent filterIntent = new Intent()
                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", from)
                .putExtra("com.mivorio.dev844351.app976472.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(filterIntent);
    }

    /**
     * Sent after a plain load of the current file or after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent filterIntent = new Intent()
                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(filterIntent);
    }

    /**
     * Used for both save and load cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent filterIntent = new Intent()
                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(filterIntent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent filterIntent = new Intent()
                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", from)
                .putExtra("com.mivorio.dev844351.app976472.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(filterIntent);
    }

    /**
     * An ERROR broadcast with an empty FILE and no ERROR_MESSAGE, for failures with nothing more
     * specific to report.
     */
    final void broadcastError() {
        Intent filterIntent = new Intent()
                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.FILE", "");
        broadcastManager.sendBroadcast(filterIntent);
    }

    /**
     * path is the entry key or download URL the error concerns, sent as FILE.
     */
    final void broadcastErrorMessage(String path, String errorMessage) {
        Intent filterIntent = new Intent()
                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app976472.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.mivorio.dev844351.app976472.extra.FILE", path);
        broadcastManager.sendBroadcast(filterIntent);
    }

    /**
     * Stores a flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences; apply writes it asynchronously. No method in this class removes the flag, so
     * loadAndMerge skips that name for good.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name, or when no flag was written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    // Merges the current map into the loaded one, then deletes the loaded cache file
    private boolean mergeAndDelete(String deleteFilename) {
        boolean result = false;

        // Only a name other than the open file, whose map the registry holds, is merged; otherwise
        // false is returned and nothing is deleted or marked.
        if (deleteFilename != null && deleteFilename.length() > 0 && !deleteFilename.equals(currentFilename)) {
            AudioCacheMap newMap = lookupMap(deleteFilename);
            if (newMap != null) {
                if (newMap != null) {
                    newMap.removalCallback = removalCallback;
                    newMap.statusListener = broadcastListener;

                    // The open map's entries are merged into the loaded one, which then becomes
                    // the open map under the current name; with no name open, registerMap ignores
                    // the empty key.
                    if (newMap != cacheMap) {
                        if (cacheMap != null)
                            newMap.mergeFrom(cacheMap);
                    }

                    cacheMap = newMap;
                    registerMap(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the deletion result is ignored.
                File oldAudioFile = getFileStreamPath(deleteFilename);
                final String oldAudioFilePath = oldAudioFile.getAbsolutePath();
                if (oldAudioFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean isSuccess) {
                                }
                            });
                    task.execute(oldAudioFilePath);
                }

                // Marked even when the file was already gone, so loadAndMerge never requests this
                // name again; the registry drops the old name so only the current name refers to
                // the merged map.
                markNotFound(this, deleteFilename);
                if (deleteFilename != null && deleteFilename.length() > 0)
                    if (audioMaps != null)
                        audioMaps.remove(deleteFilename);
                result = true;
            }
        }
        return result;
    }

    /**
     * Keeps the text after the last '/', or after the last '\' when there is no '/'. Example:
     * "dir/sub/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", "c.mp3" stays as it is, and null
     * gives an empty string.
     */
    private static String fileNameOf(String path) {
        String name = "";
        if (path != null) {
            name = path;
            int pos = path.lastIndexOf('/');
            if (pos < 0)
                pos = path.lastIndexOf('\\');
            if (pos >= 0) {
                name = path.substring(pos + 1);
            }
        }
        return name;
    }

    /**
     * Each action is tested separately against the same intent. A result counts for the open map
     * when it is tagged with the current file name or the open map already reports the URL
     * downloaded; cacheMap is non-null here because onDestroy unregisters this receiver before
     * clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String afn = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrent = (afn != null && afn.equals(currentFilename));
            if ("com.mivorio.dev844351.app976472.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                        // Also marks downloads that enqueueDownload did not start, so their later
                        // result takes the tracked path; since activeDownloads is held at zero or
                        // above, that extra decrement cannot make it negative.
                        markQueued(fromUri);
                        Intent filterIntent = new Intent()
                                .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI", fromUri)
                                .putExtra("com.mivorio.dev844351.app976472.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(filterIntent);
                    }
                }
            }
            if ("com.mivorio.dev844351.app976472.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the URL is removed from queuedUrls, since isQueued would be
                        // false afterwards.
                        boolean onForeground = matchesCurrent || isQueued(fromUri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (onForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Once the last tracked download is done, the new statuses are
                                // saved before the foreground notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Results tagged with a cache file other than the open one go to
                    // AudioCacheUpdater so that file's entry is updated. All downloader extras,
                    // such as AUTOPLAY, are copied, then the file name, KEY and PATH are set;
                    // nothing is sent unless all three are non-empty.
                    if (!matchesCurrent) {
                        // Update the entry in a cache file other than the current one
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.TO_PATH");
                        if (afn != null && !afn.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev844351.app976472.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev844351.app976472.extra.AUDIO_CACHE_FILENAME", afn);
                            updaterIntent.putExtra("com.mivorio.dev844351.app976472.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev844351.app976472.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev844351.app976472.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isDownloaded(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev844351.app976472.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev844351.app976472.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.TO_PATH");
                        String displayText;
                        if (path != null)
                            displayText = fileNameOf(path);
                        else
                            displayText = "";
                        // Posted under the foreground notification's id, so it replaces that
                        // notification in place; the shared builder keeps this text and progress.
                        Notification notification = buildNotification()
                                .setContentText(displayText)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev844351.app976472.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isDownloaded(fromUri)) {
                        // Unlike DOWNLOADED, queuedUrls is cleared only on the tracked path, and
                        // no autoplay or updater step follows.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                        boolean onForeground = matchesCurrent || isQueued(fromUri);
                        if (onForeground) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev844351.app976472.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.ERROR_MESSAGE");
                        // Forwards the downloader's message when one is present, otherwise sends a
                        // plain ERROR.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean onForeground = matchesCurrent || isQueued(fromUri);
                        if (onForeground) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results count only for the save named in savingFilename; others are ignored. Each outcome
     * clears savingFilename and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saverFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
                if (saverFilename != null && saverFilename.equals(savingFilename)) {
                    // Only SAVED moves lastSaveTime; after CANCELLED or ERROR the changes stay
                    // unsaved, so the next saveIfChanged tries again.
                    lastSaveTime = savingStartTime;
                    Intent filterIntent = new Intent()
                            .setAction("com.mivorio.dev844351.app976472.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev844351.app976472.extra.FILENAME", saverFilename);
                    broadcastManager.sendBroadcast(filterIntent);

                    // Cleared before the pending load starts, so a later save of the same name is
                    // no longer skipped.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saverFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
                if (saverFilename != null && saverFilename.equals(savingFilename)) {
                    broadcastCancelled(saverFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev844351.app976472.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saverFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
                if (saverFilename != null && saverFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaderFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
                if (loaderFilename != null && loaderFilename.length() > 0) {
                    // A merge changes the open map, so it is stamped as unsaved and LOADED is sent
                    // only when mergeAndDelete succeeded.
                    if (intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = mergeAndDelete(loaderFilename);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFilename);
                        }
                    } else {
                        // A plain load is applied only while its name is still the open file.
                        if (loaderFilename.equals(currentFilename)) {
                            // Adopts the map registered under this name when there is one; when it
                            // is not the open map, the open map's entries are merged into it
                            // first.
                            switchCache(loaderFilename, true);
                            if (loaderFilename.equals(pendingFilename))
                                pendingFilename = "";
                            // Loaded content counts as unsaved, so the next saveIfChanged saves
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFilename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaderFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
                if (loaderFilename != null && loaderFilename.equals(loadingFilename)) {
                    broadcastCancelled(loaderFilename);
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loaderFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
                // A merge source that does not exist is marked so loadAndMerge skips it from now
                // on; a missing plain load reports ERROR only if it is the load still running.
                if (intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loaderFilename);
                } else {
                    if (loaderFilename != null && loaderFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev844351.app976472.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaderFilename = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.FILENAME");
                // Errors on merge loads are dropped without marking, so a later loadAndMerge may
                // try that name again.
                if (!intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.MERGE_AND_DELETE", false)) {
                    if (loaderFilename != null && loaderFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the open one. DOWNLOADED is broadcast for every SAVED
     * result with a key; the count and queuedUrls change only for a queued key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY", false);
                    // Autoplay for these downloads runs here, using the extras copied from the
                    // downloader's result.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    boolean onForeground = isQueued(key);
                    if (onForeground) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // CANCELLED and ERROR only settle the foreground bookkeeping for a queued key; neither
            // sends a broadcast.
            if ("com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean onForeground = isQueued(key);
                    if (onForeground) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev844351.app976472.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean onForeground = isQueued(key);
                    if (onForeground) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
