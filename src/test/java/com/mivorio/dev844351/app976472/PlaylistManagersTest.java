/*
 * Exercises the seven PlaylistManager intent services, one per entry in MANAGERS, with the save,
 * load, expand and cancel intents, and tests Playlist's expander and track stepping directly. The
 * manager classes and their current playlist are reached by reflection from the suffix: each lives
 * at PKG + "Audio" + suffix + "_PlaylistManager", uses action and broadcast names under prefix(),
 * and keeps a status string in shared preferences. run() is the one path into a manager: it
 * registers a receiver, queues the intents on a fresh service, drains the worker and then the main
 * looper, and leaves the broadcasts in order in broadcasts. Three tests also create an
 * AudioService to see which playlist a running player ends up holding.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Drives the seven playlist managers through the intents the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String PKG = "com.mivorio.dev844351.app976472.";
    /**
     * Extra names are shared by all managers; only actions and broadcasts carry the manager's
     * suffix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String[] MANAGERS = {"610979", "610991", "611026", "611079", "611802", "611812", "611874"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Cleared at the start of every run(), so index 0 is always the first broadcast of the latest
     * run.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() throws Exception {
        for (String m : MANAGERS) {
            setCurrentPlaylist(m, playlist("saved-" + m));
            // Saves whatever the manager currently holds, set just above.
            run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", m + ".json"));
            assertEquals(m, prefix(m) + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());
            assertEquals(m, "SAVED", status(m));

            // Cleared before loading, so a loaded list can only have come from the file.
            setCurrentPlaylist(m, null);
            run(m, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", m + ".json"));
            assertEquals(m, prefix(m) + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
            assertEquals(m, "saved-" + m, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            final Playlist loaded = getCurrentPlaylist(m);
            assertEquals(m, "saved-" + m, loaded.id);
            assertEquals(m, 3, loaded.size());
            // The third item is the http URL from playlist(), and the test expects it to be
            // cacheable once read back.
            assertEquals(m, "http://127.0.0.1/c.mp3", loaded.getUri(2));
            assertTrue(m, loaded.getItem(2).isCacheable());
            // The status moves from SAVED to FRESH once the file is loaded.
            assertEquals(m, "FRESH", status(m));
        }
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        for (String m : MANAGERS) {
            run(m, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "missing-" + m + ".json"));
            // No file by that name: NOT_LOADED with status NOT_FOUND.
            assertNotLoaded(m, "NOT_FOUND");

            setCurrentPlaylist(m, playlist("old-" + m));
            run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", m + ".json"));
            final File file = context.getFileStreamPath(m + ".json");
            // Backdates the file by 25 hours; the test expects a file that old to be reported
            // STALE rather than loaded.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
            run(m, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", m + ".json"));
            assertNotLoaded(m, "STALE");

            // Text that is not JSON and a JSON object without playlist fields must both fail with
            // ERROR_LOADING.
            for (String content : new String[] {"not a playlist", "{}"}) {
                try (OutputStream out = context.openFileOutput(m + ".json", Context.MODE_PRIVATE)) {
                    out.write(content.getBytes("UTF-8"));
                }
                run(m, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", m + ".json"));
                assertNotLoaded(m, "ERROR_LOADING");
            }
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        // A framework string array is passed for all four arrays, so the expanded list should have
        // one entry per element.
        final int array = android.R.array.emailAddressTypes;
        final int entries = context.getResources().getStringArray(array).length;
        for (String m : MANAGERS) {
            final Playlist.PlaylistExpander settings = new Playlist.PlaylistExpander(context);
            settings.cacheFilename = "list-" + m;
            // The template carries the settings the expansion keeps: the id from cacheFilename,
            // the title and, for 611874, the folder.
            final Playlist template = settings.build();
            setCurrentPlaylist(m, template);
            run(m, intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array)
                    .putExtra(EXTRA + "TITLES_RES_ID", array)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array)
                    .putExtra(EXTRA + "FILENAME", m + "-expanded.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // The expansion is broadcast first, then the save that SAVE_AFTER_EXPANDING asked for.
            assertEquals(m, prefix(m) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(m, "list-" + m, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m, prefix(m) + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
            final Playlist expanded = getCurrentPlaylist(m);
            // The expansion builds a new Playlist object rather than filling in the template.
            assertNotSame(m, template, expanded);
            assertEquals(m, "list-" + m, expanded.id);
            assertNotNull(m, template.title);
            assertEquals(m, template.title, expanded.title);
            if ("611874".equals(m)) {
                assertNotNull(template.folder);
                assertEquals(template.folder, expanded.folder);
            }
            assertEquals(m, entries, expanded.size());
            assertTrue(m, context.getFileStreamPath(m + "-expanded.json").exists());
            assertEquals(m, "SAVED", status(m));
        }
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionThatFollow() throws Exception {
        for (String m : MANAGERS) {
            setCurrentPlaylist(m, playlist("c-" + m));
            run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", m + ".json"));
            // All three are queued before the worker runs, so CANCEL is handled first and both
            // following jobs end as cancelled.
            run(m, intent(m, "CANCEL"),
                    intent(m, "LOAD").putExtra(EXTRA + "FILENAME", m + ".json"),
                    intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes));
            // Two broadcasts, one per cancelled job; the CANCEL intent itself sends none of the
            // broadcasts the receiver listens for.
            assertEquals(m, 2, broadcasts.size());
            assertError(m, 0, "CANCELLED_LOADING");
            assertError(m, 1, "CANCELLED_EXPANDING");
            assertEquals(m, "CANCELLED_EXPANDING", status(m));
        }
    }

    @Test
    public void failuresBroadcastErrorWithTheStatus() throws Exception {
        for (String m : MANAGERS) {
            // With no current playlist SAVE fails; EXPAND has no array ids and LOAD no file name,
            // so each of the three ends as an error with its own status.
            setCurrentPlaylist(m, null);
            run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", m + ".json"));
            assertError(m, 0, "ERROR_SAVING");
            run(m, intent(m, "EXPAND"));
            assertError(m, 0, "ERROR_EXPANDING");
            run(m, intent(m, "LOAD"));
            assertError(m, 0, "ERROR_LOADING");
            // The last job's error status is the one kept in the preferences.
            assertEquals(m, "ERROR_LOADING", status(m));
        }
    }

    @Test
    public void aRunningServiceTakesTheLoadedCopyAndKeepsItsTrack() throws Exception {
        final Playlist saved = playlist("hooked");
        setCurrentPlaylist("611874", saved);
        run("611874", intent("611874", "SAVE").putExtra(EXTRA + "FILENAME", "hooked.json"));
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        final Playlist playing = playlist("hooked");
        // Index 2 is the http URL item, and the player must keep that track after the load.
        playing.setCurrentIndex(2);
        service.setPlaylist(playing);

        // Uses the manager's own intent builder, checking that createLoadIntent gives an intent
        // the manager handles.
        run("611874", Audio611874_PlaylistManager.createLoadIntent(context, "hooked.json"));

        final Playlist taken = service.getPlaylist();
        // The service gets a fresh copy of the same playlist rather than the object it held, with
        // its current track carried over.
        assertNotSame(playing, taken);
        assertTrue(taken.isSamePlaylist(playing));
        assertEquals("http://127.0.0.1/c.mp3", taken.getCurrentItem().uri);
    }

    @Test
    public void aRunningServiceKeepsItsListWhenTheTemplateIsExpanded() throws Exception {
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        final Playlist playing = playlist("kept");
        playing.setCurrentIndex(1);
        service.setPlaylist(playing);
        final Playlist.PlaylistExpander settings = new Playlist.PlaylistExpander(context);
        settings.cacheFilename = "kept";
        // The expanded list keeps the id "kept" of the playing list, but its entries come from the
        // framework array, not from the playing list's tracks.
        setCurrentPlaylist("611874", settings.build());

        run("611874", intent("611874", "EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes));

        assertEquals(prefix("611874") + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // The player still holds the very same object and stays on /sdcard/b.mp3 at index 1.
        assertSame(playing, service.getPlaylist());
        assertEquals("/sdcard/b.mp3", service.getPlaylist().getCurrentItem().uri);
    }

    @Test
    public void aRunningServiceTakesTheExpandedListThatHoldsItsTrack() throws Exception {
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The playing list holds only the second array element, so the list expanded from the
        // whole array contains its track.
        final String[] types = context.getResources().getStringArray(android.R.array.emailAddressTypes);
        for (String m : MANAGERS) {
            // One AudioService serves every round; each round replaces its playlist.
            final Playlist playing = new Playlist.PlaylistExpander("taken-" + m, "T").expand(
                    new String[] {types[1]}, null, null, null).build();
            playing.setCurrentIndex(0);
            service.setPlaylist(playing);
            final Playlist.PlaylistExpander settings = new Playlist.PlaylistExpander(context);
            settings.cacheFilename = "taken-" + m;
            setCurrentPlaylist(m, settings.build());

            run(m, intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                    .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes));

            // The player now holds the manager's expanded list itself and stays on the same track.
            assertSame(m, getCurrentPlaylist(m), service.getPlaylist());
            assertEquals(m, types[1], service.getPlaylist().getCurrentItem().uri);
        }
    }

    @Test
    public void expanderReplacesListEntriesByTheirTracksAndSkipsOnesItCannotFetch() throws Exception {
        final HttpServer server = serve();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Five inputs: a plain file name, a PLS, an M3U that answers 404, an M3U with two
            // tracks and an RSS feed typed podcast.
            final Playlist playlist = new Playlist.PlaylistExpander("p", "P").expand(
                    new String[] {"a.mp3", base + "/radio.pls", base + "/gone.m3u", base + "/list.m3u", base + "/feed"},
                    new String[] {"A", "Radio", "Gone", "List", "Feed"},
                    new String[] {"a", "r", "g", "l", "f"},
                    new String[] {"", "", "", "", "podcast"}).build();
            // One entry each from the file name and the PLS, none from the 404, two from the M3U
            // and one from the feed: 1 + 1 + 0 + 2 + 1 = 5.
            assertEquals(5, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            // The PLS entry is replaced by its File1 URL, takes Title1 as its title and is
            // expected to be a live stream.
            assertEquals("http://127.0.0.1/live", playlist.getUri(1));
            assertTrue(playlist.getItem(1).trackType.isLiveStream());
            assertEquals("Station", playlist.getItem(1).title);
            // Relative M3U lines resolve against the list's URL; the first takes its EXTINF title,
            // while the second has none and keeps the input title List.
            assertEquals(base + "/songs/one.mp3", playlist.getUri(2));
            assertEquals("One", playlist.getItem(2).title);
            assertFalse(playlist.getItem(2).trackType.isLiveStream());
            assertEquals(base + "/songs/two.mp3", playlist.getUri(3));
            assertEquals("List", playlist.getItem(3).title);
            // The enclosure's relative URL resolves against the feed's URL, and the item's title
            // and description replace the input ones.
            assertEquals(base + "/ep1.mp3", playlist.getUri(4));
            assertEquals("Episode 1", playlist.getItem(4).title);
            assertEquals("First", playlist.getItem(4).description);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expanderCancelledWhileFetchingBuildsNothing() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Signals that the fetch has started, then holds the response for up to 10 seconds so
            // the build is still waiting when cancel() comes.
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        try {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P").expand(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"},
                    new String[] {"Slow"}, new String[] {""}, new String[] {""});
            // Starts non-null, so a null afterwards can only have come from build().
            final AtomicReference<Playlist> result = new AtomicReference<Playlist>(playlist("not built"));
            final Thread worker = new Thread(() -> result.set(expander.build()));
            worker.start();
            // Waits until the request reached the server, so the expander is mid-fetch when
            // cancelled.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());
            expander.cancel();
            worker.join(10000);
            // The build returned within 10 seconds, without waiting for the held response.
            assertFalse(worker.isAlive());
            assertNull(result.get());
            assertTrue(expander.isCancelled());
        } finally {
            // Releases the held handler so the server can stop.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = playlist("modes");
        // Three items, indices 0 to 2; the list is left on the repeat mode it was built with.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.SelectionSource.AUTOMATIC);
        // An automatic step past the last item ends the list with index -1.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.SelectionSource.MANUAL);
        // A manual step wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.SelectionSource.AUTOMATIC);
        // With ALL_TRACKS even an automatic step wraps from 2 to 0.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.SelectionSource.AUTOMATIC);
        // ONE_TRACK repeats the current item on an automatic step, but a manual step still moves
        // on, from 0 to 1.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.SelectionSource.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    private static Playlist playlist(String id) {
        // A relative name, an absolute path and an http URL, so the items differ by kind; item 2
        // is the one the tests expect to be cacheable.
        return new Playlist.PlaylistExpander(id, "Title " + id).expand(
                new String[] {"a.mp3", "/sdcard/b.mp3", "http://127.0.0.1/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"", "", ""}).build();
    }

    private static HttpServer serve() throws Exception {
        // Each path gets its own context; a request for a path with no context is answered 404 by
        // the server itself.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        respond(server, "/radio.pls", "[playlist]\nFile1=http://127.0.0.1/live\nTitle1=Station\nLength1=-1\nNumberOfEntries=1\n");
        respond(server, "/list.m3u", "#EXTM3U\n#EXTINF:120,One\nsongs/one.mp3\nsongs/two.mp3\n");
        respond(server, "/feed", "<?xml version=\"1.0\"?><rss><channel><title>Show</title><item><title>Episode 1</title>"
                + "<description>First</description><enclosure url=\"/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        server.createContext("/gone.m3u", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static void respond(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            // The known byte length is sent up front, so the body is not chunked.
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static String prefix(String m) {
        // For example, suffix 610979 gives
        // com.mivorio.dev844351.app976472.Audio610979.PlaylistManager. as the prefix of every
        // action and broadcast.
        return PKG + "Audio" + m + ".PlaylistManager.";
    }

    private Intent intent(String m, String action) throws Exception {
        // An explicit component, so the intent is routed to that manager class.
        return new Intent(prefix(m) + "action." + action, null, context, manager(m));
    }

    private static Class<?> manager(String m) throws ClassNotFoundException {
        return Class.forName(PKG + "Audio" + m + "_PlaylistManager");
    }

    private String status(String m) {
        // The preferences file is named after the prefix without its trailing dot.
        final String prefs = prefix(m).substring(0, prefix(m).length() - 1);
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void assertNotLoaded(String m, String status) {
        assertEquals(m, prefix(m) + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals(m, status, broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(m, status, status(m));
    }

    private void assertError(String m, int index, String status) {
        assertEquals(m, prefix(m) + "broadcast.ERROR", broadcasts.get(index).getAction());
        assertEquals(m, status, broadcasts.get(index).getStringExtra(EXTRA + "STATUS"));
    }

    private static void setCurrentPlaylist(String m, Playlist playlist) throws Exception {
        final Method set = manager(m).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        // A null receiver works because the method is static; setAccessible lets the test call it
        // whatever its access.
        set.invoke(null, playlist);
    }

    private static Playlist getCurrentPlaylist(String m) throws Exception {
        final Method get = manager(m).getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    /**
     * Starts the manager with the intents, in order, waits until its worker has handled them and
     * delivers the local broadcasts it sent; they are left in broadcasts.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run(String m, Intent... intents) throws Exception {
        // Cleared first so the assertions see only this run's broadcasts.
        broadcasts.clear();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        final IntentFilter filter = new IntentFilter();
        // Every broadcast name the tests look for, so nothing the manager sends is missed.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(m) + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // Registered before any command runs, so no broadcast goes out unheard.
        manager.registerReceiver(receiver, filter);
        // Raw types, since the class found by name has no static type to give buildService.
        final ServiceController controller = Robolectric.buildService((Class) manager(m)).create();
        final IntentService service = (IntentService) controller.get();
        int startId = 1;
        for (Intent intent : intents) {
            // Each call queues its intent on the IntentService worker with a rising start id, so
            // the intents run in the order given.
            service.onStartCommand(intent, 0, startId++);
        }
        final Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        // The worker looper is private in IntentService, so it is read by reflection; idling it
        // blocks until every queued intent has run.
        shadowOf((Looper) looperField.get(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service and unregistering the receiver leaves no listener behind to catch
        // the next run's broadcasts twice.
        controller.destroy();
        manager.unregisterReceiver(receiver);
    }
}
