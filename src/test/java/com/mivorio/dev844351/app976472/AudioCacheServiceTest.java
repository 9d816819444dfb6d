/*
 * Tests AudioCacheService under Robolectric. setUp registers a recorder for the cache's local
 * broadcasts and takes the service instance from its binder. Tests then send start intents with
 * start(), fake FileDownloader results with downloaderSends, and run queued cache file services on
 * the test thread with runNext. Every started service sits in the shadow application's queue, and
 * nextStarted asserts the class of the head. Each test must therefore consume started services in
 * the order they were started. The last two tests exercise AudioCacheMap on its own, with no
 * service.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * AudioCacheService driven through its start intents and its binder. FileDownloader's results are
 * sent as it sends them (the request's extras plus its own); the cache file services are run on
 * the intents the cache service starts them with.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name; helpers append the rest, e.g. P + "extra." +
     * "FROM_URI".
     */
    private static final String P = "com.mivorio.dev844351.app976472.";
    /**
     * Cache key used by most tests; nothing is fetched from it, since FileDownloader is never run
     * and its results are sent by downloaderSends.
     */
    private static final String URL = "http://127.0.0.1:9/music/song.mp3";

    private Application app;
    private LocalBroadcastManager broadcasts;
    /**
     * Every recorded broadcast in arrival order; lastBroadcast scans it, and a test may clear it
     * to ignore what came before.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Replaced each time startCacheService runs; tearDown destroys whichever one is current.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        broadcasts = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        // Only these cache broadcast actions are recorded; an action missing here would make
        // lastBroadcast return null for it.
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "LOADED", "SAVED", "CANCELLED", "DELETED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // An intent matches only if every category it carries is in the filter, so this admits
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);
        // A fresh service per test, so entries from one test do not carry into the next.
        cache = startCacheService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.unregisterReceiver(recorder);
    }

    /** Creates the service and takes it from its binder, as a bound caller does. */
    private AudioCacheService startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's serviceRef yields the instance that the tests call directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    private void start(String action, String... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // Extras come as name/value pairs: start("DOWNLOAD", "FROM_URI", URL) puts P +
        // "extra.FROM_URI" = URL; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        // Flags 0, startId 1; idle() then runs posted work so broadcasts are delivered before the
        // caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // LocalBroadcastManager delivers through the main looper, so without idling neither the
        // recorder nor the service would see a sent broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> cls) {
        // Removes the head of the started-service queue, unlike peekNextStartedService; when the
        // queue is empty the null intent makes getComponent throw.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs a cache file service on the intent it was started with, as its worker thread would. */
    private void runNext(Class<?> cls) {
        Intent intent = nextStarted(cls);
        // Each class needs its own branch because buildService takes the concrete class; any class
        // other than the first two is run as AudioCacheUpdater.
        if (cls == AudioCacheSaver.class)
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        else if (cls == AudioCacheLoader.class)
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        else
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** A FileDownloader result for its request, with the extras it adds. */
    private void downloaderSends(String result, Intent request, String... extras) {
        // Copying the request's extras gives the result the FROM_URI and other values the service
        // sent, so it can find the matching entry.
        Intent intent = new Intent(P + "FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        broadcasts.sendBroadcast(intent);
        idle();
    }

    /** The download the downloader finishes: its file is written, then DOWNLOADED is sent. */
    private String downloadFully(String url) throws IOException {
        start("DOWNLOAD", "FROM_URI", url);
        Intent request = nextStarted(FileDownloader.class);
        String toPath = request.getStringExtra(P + "extra.TO_PATH");
        downloaderSends("DOWNLOADING", request);
        // The file must exist before DOWNLOADED is sent, as a real download would leave it; the
        // three bytes are arbitrary content.
        FileOutputStream out = new FileOutputStream(toPath);
        out.write(new byte[]{1, 2, 3});
        out.close();
        downloaderSends("DOWNLOADED", request, "TO_PATH", toPath);
        return toPath;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : received) {
            // Keeps overwriting, so the latest match wins; returns null when nothing with that
            // action was recorded.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                found = intent;
        }
        return found;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "extra." + name);
    }

    /** Lets the main looper run until a background task's result is in. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Five-second deadline; on timeout it returns without failing, and the test's own
        // assertions then report what did not happen.
        long end = System.currentTimeMillis() + 5000;
        idle();
        // Polls every 10 ms, idling between checks so broadcasts the background task posts reach
        // the recorder.
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void downloadQueuesStartsTheDownloaderAndEndsDownloadedWithAutoplay() throws IOException {
        Intent play = new Intent(P + "audio.action.PLAY").setClass(app, AudioCacheService.class);
        // The PLAY intent is handed to the service as AUTOPLAY_INTENT, to be started once the
        // download completes.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", URL)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        idle();

        // The entry is QUEUED as soon as the start is handled, before the downloader has reported
        // anything.
        assertEquals(CacheItem.DownloadStatus.QUEUED, cache.getCacheItem(URL).status);
        Intent request = nextStarted(FileDownloader.class);
        assertEquals(URL, extra(request, "FROM_URI"));
        assertEquals("audio/*", extra(request, "ACCEPT_HEADER"));
        String toPath = extra(request, "TO_PATH");
        // The target path lies directly in the cache's download directory and keeps the URL's .mp3
        // extension.
        assertEquals(new File(cache.getDownloadDirectory()), new File(toPath).getParentFile());
        assertTrue(toPath.endsWith(".mp3"));

        downloaderSends("DOWNLOADING", request);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADING, cache.getCacheItem(URL).status);
        assertEquals(URL, extra(lastBroadcast("DOWNLOADING"), "FROM_URI"));

        downloaderSends("DOWNLOADED", request, "TO_PATH", toPath);
        CacheItem item = cache.getCacheItem(URL);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals(new File(toPath).getName(), item.fileName);
        assertEquals(toPath, extra(lastBroadcast("DOWNLOADED"), "TO_PATH"));
        // Starting the autoplay PendingIntent shows up in Robolectric as a started service with
        // the PLAY action.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aUrlAlreadyCachedAnswersAlreadyInCache() throws IOException {
        String toPath = downloadFully(URL);

        // download reports true for a URL already cached, yet starts no downloader, as the null
        // peek below shows.
        assertTrue(cache.download(URL));
        idle();

        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(toPath, extra(lastBroadcast("ALREADY_IN_CACHE"), "TO_PATH"));
        assertEquals(CacheItem.DownloadStatus.READY, cache.getCacheItem(URL).status);
        // The service leaves the foreground once it has answered from the cache.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelReachesTheDownloaderAndEndsCancelled() {
        start("DOWNLOAD", "FROM_URI", URL);
        Intent request = nextStarted(FileDownloader.class);

        // Cancelling sends FileDownloader a CANCEL start for the same URL rather than acting
        // locally.
        cache.cancelDownload(URL);

        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(URL, extra(cancel, "FROM_URI"));
        // The status only becomes CANCELLED when the downloader confirms it.
        downloaderSends("CANCELLED", request);
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(URL).status);

        // A second cancel on an entry already CANCELLED starts nothing.
        cache.cancelDownload(URL);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadErrorEndsAsErrorWithTheMessage() {
        start("DOWNLOAD", "FROM_URI", URL);
        Intent request = nextStarted(FileDownloader.class);

        downloaderSends("ERROR", request, "ERROR_MESSAGE", "HTTP 404");

        assertEquals(CacheItem.DownloadStatus.ERROR, cache.getCacheItem(URL).status);
        Intent error = lastBroadcast("ERROR");
        // The ERROR broadcast carries the URL under FILE, not FROM_URI.
        assertEquals(URL, extra(error, "FILE"));
        assertEquals("HTTP 404", extra(error, "ERROR_MESSAGE"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        File file = new File(downloadFully(URL));

        start("DELETE", "FROM_URI", URL);
        // Deletion finishes off the main thread, so the test polls until DELETED is recorded.
        idleUntil(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
        CacheItem item = cache.getCacheItem(URL);
        assertFalse(item.downloaded);
        // After deletion the entry is still kept, but it is reset to READY with downloaded
        // cleared.
        assertEquals(CacheItem.DownloadStatus.READY, item.status);
        Intent deleted = lastBroadcast("DELETED");
        assertEquals(URL, extra(deleted, "FROM_URI"));
        assertEquals(file.getPath(), extra(deleted, "TO_PATH"));
    }

    @Test
    public void noDownloadStartsWhileOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(cache.download(URL));

        assertNull(shadowOf(app).peekNextStartedService());
        // A refused download leaves no entry and posts no foreground notification.
        assertFalse(cache.hasEntry(URL));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void saveAndLoadRoundTripTheEntriesThroughTheCacheFile() throws IOException {
        String other = "http://127.0.0.1:9/stream";
        // Switching cache files starts an AudioCacheLoader, which runNext consumes before anything
        // else is queued.
        cache.setCurrentCache("roundtrip.dat");
        runNext(AudioCacheLoader.class);
        String toPath = downloadFully(URL);
        // Finishing a download starts an AudioCacheSaver; it must be consumed so the
        // FileDownloader start below is next in the queue.
        runNext(AudioCacheSaver.class);
        start("DOWNLOAD", "FROM_URI", other);
        nextStarted(FileDownloader.class);
        // Progress is set by hand so the save can be checked to keep a partial value, 40 here.
        cache.setEntryProgress(other, 40);

        start("SAVE_CACHE");
        runNext(AudioCacheSaver.class);
        assertEquals("roundtrip.dat", extra(lastBroadcast("SAVED"), "FILENAME"));
        controller.destroy();
        // Drops any starts left over from the first service, so the second service's loader is
        // next.
        shadowOf(app).clearStartedServices();
        // Registered as null before the second service starts; the assertFalse below checks that
        // it holds no entry for URL until its loader has run.
        AudioCacheService.registerMap("roundtrip.dat", null);

        cache = startCacheService();
        cache.setCurrentCache("roundtrip.dat");
        assertFalse(cache.hasEntry(URL));
        runNext(AudioCacheLoader.class);

        assertEquals("roundtrip.dat", extra(lastBroadcast("LOADED"), "FILENAME"));
        CacheItem item = cache.getCacheItem(URL);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
        assertEquals(toPath, cache.getEntryPath(URL));
        CacheItem queued = cache.getCacheItem(other);
        assertEquals(CacheItem.DownloadStatus.QUEUED, queued.status);
        assertEquals(40, queued.progress);
        // The queued entry is given its own path, distinct from the finished download's.
        assertNotEquals(toPath, cache.getEntryPath(other));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSaveIfChanged() throws Exception {
        cache.setCurrentCache("during.dat");
        runNext(AudioCacheLoader.class);
        cache.setEntryStatus(URL, CacheItem.DownloadStatus.QUEUED);
        start("SAVE_CACHE");
        // The sleeps place the ERROR change after the SAVE_CACHE request and before the saver
        // runs.
        Thread.sleep(5);
        cache.setEntryStatus(URL, CacheItem.DownloadStatus.ERROR);
        Thread.sleep(5);
        runNext(AudioCacheSaver.class);

        // ONLY_IF_CHANGED with startId 2: the nextStarted check passes only if the change made
        // during the earlier save still causes a new saver to start.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);

        nextStarted(AudioCacheSaver.class);
    }

    @Test
    public void loadCacheOfACorruptCacheFileEndsAsError() throws IOException {
        cache.setCurrentCache("corrupt.dat");
        runNext(AudioCacheLoader.class);
        FileOutputStream out = app.openFileOutput("corrupt.dat", Context.MODE_PRIVATE);
        // Overwrites the file the loader just used with bytes the test expects to fail loading.
        out.write(new byte[]{0, 0, 0, 1, 0, 0, 0, 5});
        out.close();
        // Clears the recorder so that only broadcasts from the LOAD_CACHE below are counted.
        received.clear();

        start("LOAD_CACHE");
        runNext(AudioCacheLoader.class);

        assertEquals("", extra(lastBroadcast("ERROR"), "FILE"));
        // A failed load must send ERROR and never LOADED.
        assertNull(lastBroadcast("LOADED"));
    }

    @Test
    public void setCurrentCacheSavesTheOpenCacheAndOpensAnother() {
        cache.setCurrentCache("first.dat");
        runNext(AudioCacheLoader.class);
        cache.setEntryStatus(URL, CacheItem.DownloadStatus.QUEUED);

        // Switching starts a saver for first.dat and then a loader for second.dat, consumed in
        // that order below.
        cache.setCurrentCache("second.dat");

        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("first.dat").exists());
        assertEquals("second.dat", extra(nextStarted(AudioCacheLoader.class), "FILENAME"));
        assertFalse(cache.hasEntry(URL));
        cache.setCurrentCache("first.dat");
        // No loader is run after switching back, yet the QUEUED entry is there again.
        assertEquals(CacheItem.DownloadStatus.QUEUED, cache.getCacheItem(URL).status);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenThereByTheUpdater() {
        cache.setCurrentCache("where.dat");
        runNext(AudioCacheLoader.class);
        start("DOWNLOAD", "FROM_URI", URL);
        Intent request = nextStarted(FileDownloader.class);
        // The cache file is switched while the download for where.dat is still in flight.
        cache.setCurrentCache("elsewhere.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        String toPath = extra(request, "TO_PATH");

        downloaderSends("DOWNLOADED", request, "TO_PATH", toPath);
        // A result for an entry outside the current cache file starts an AudioCacheUpdater, which
        // writes it into where.dat.
        runNext(AudioCacheUpdater.class);

        assertEquals(toPath, extra(lastBroadcast("DOWNLOADED"), "TO_PATH"));
        cache.setCurrentCache("where.dat");
        CacheItem item = cache.getCacheItem(URL);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
    }

    @Test
    public void loadAndMergeFoldsAnOldCacheFileInOnceAndDeletesIt() throws Exception {
        String current = "http://127.0.0.1:9/current.mp3";
        cache.setCurrentCache("old.dat");
        runNext(AudioCacheLoader.class);
        // The entry is given a downloaded flag in old.dat, which the merge must carry over into
        // current.dat.
        cache.setEntryFlag(URL, true);
        cache.setEntryStatus(URL, CacheItem.DownloadStatus.DOWNLOADED);
        cache.setCurrentCache("current.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        cache.setEntryStatus(current, CacheItem.DownloadStatus.QUEUED);
        File oldFile = app.getFileStreamPath("old.dat");
        assertTrue(oldFile.exists());

        cache.loadAndMerge("old.dat");
        runNext(AudioCacheLoader.class);
        // The old file is deleted off the main thread after loading, so the test waits for it to
        // disappear.
        idleUntil(() -> !oldFile.exists());

        assertEquals("old.dat", extra(lastBroadcast("LOADED"), "FILENAME"));
        assertTrue(cache.getCacheItem(URL).downloaded);
        // Merging in old.dat keeps entries that exist only in the current cache.
        assertEquals(CacheItem.DownloadStatus.QUEUED, cache.getCacheItem(current).status);
        assertFalse(oldFile.exists());
        // Once old.dat is gone, a second merge starts no loader.
        cache.loadAndMerge("old.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void theMapKeepsDistinctFilesAndDropsTheOldestEntryWithItsFile() throws IOException {
        final List<String> removed = new ArrayList<String>();
        // Capacity of two entries; the callback records each removed URL with its deletion result.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.RemovalCallback() {
            @Override
            public void onRemoved(String path, String flatFilePath, boolean isSuccess) {
                removed.add(path + " " + isSuccess);
            }
        });
        String a = "http://127.0.0.1:9/a/track.mp3";
        String b = "http://127.0.0.1:9/b/track.mp3";
        map.setPath(a, map.createPath(a));
        map.setPath(b, map.createPath(b));
        // The same file name under different URL paths maps to two distinct cache paths.
        assertNotEquals(map.getPath(a), map.getPath(b));
        File fileA = new File(map.getPath(a));
        fileA.getParentFile().mkdirs();
        fileA.createNewFile();

        // A third entry exceeds the capacity, so the oldest entry, a, is dropped and its file
        // deleted, reported with isSuccess true.
        map.setStatus("http://127.0.0.1:9/c.mp3", CacheItem.DownloadStatus.QUEUED);

        assertFalse(map.contains(a));
        assertFalse(fileA.exists());
        assertEquals("[" + a + " true]", removed.toString());
    }

    @Test
    public void aMergeKeepsTheDownloadTheOlderMapRecorded() {
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setFlag(URL, true);
        older.setPath(URL, older.createPath(URL));
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setStatus(URL, CacheItem.DownloadStatus.PLAYING);

        // The merge keeps the older map's downloaded flag and file name but takes the newer map's
        // status.
        older.mergeFrom(newer);

        CacheItem item = older.getItem(URL);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.DownloadStatus.PLAYING, item.status);
        assertEquals(new File(older.createPath(URL)).getName(), item.fileName);
    }
}
