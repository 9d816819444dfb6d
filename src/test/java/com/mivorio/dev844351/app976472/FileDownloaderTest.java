/*
 * Runs the FileDownloader service against a local HTTP server and checks the local broadcasts it
 * sends for redirects, progress, cancellation, error answers and skipped downloads. setUp starts
 * the server with one handler that switches on the path, registers one receiver that appends every
 * downloader broadcast to broadcasts, and creates the service without starting it. Most tests call
 * onHandleIntent straight from the test thread through handle(), then drain the main looper so
 * LocalBroadcastManager delivers what was queued; the cancel test instead queues intents on the
 * service's own worker looper. The two latches hold the /slow.mp3 response at fixed points, and
 * tearDown opens them before stopping the server.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of every action and extra name the downloader uses; the names built from it must
     * match the service's exactly.
     */
    private static final String P = "com.mivorio.dev844351.app976472.";
    private static final String DOWNLOADING = P + "FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = P + "FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADED = P + "FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = P + "FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = P + "FileDownloader.broadcast.ERROR";
    private static final int MIB = 1024 * 1024;

    /**
     * Filled on the main thread by the receiver and read by the tests after the looper is drained.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts every exchange, redirects included, so zero proves that no connection was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Holds back the last part of /slow.mp3 after the cancel point, so a download that ignored the
     * cancel would take 20 seconds to finish.
     */
    private final CountDownLatch tailGate = new CountDownLatch(1);
    /**
     * A 5 MiB body, large enough for several progress steps.
     */
    private final byte[] audio = new byte[5 * MIB];
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptSeen;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private File dir;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < audio.length; i++) {
            // A position-dependent pattern rather than zeros, so a truncated, shifted or reordered
            // copy of the file fails assertArrayEquals.
            audio[i] = (byte) (i * 31 + (i >> 12));
        }
        // Port 0 lets the system pick a free port; base below reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/moved")) {
                    exchange.getResponseHeaders().add("Location", "/track.mp3");
                    // Length -1 sends no body; the downloader must follow Location to /track.mp3.
                    exchange.sendResponseHeaders(302, -1);
                } else if (path.equals("/track.mp3")) {
                    acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    send(exchange, 200, audio, audio.length);
                } else if (path.equals("/portal")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // Passing -1 makes send() stream the body chunked with no known length; the
                    // test expects the text/html type to be refused.
                    send(exchange, 200, "<html>login</html>".getBytes("UTF-8"), -1);
                } else if (path.equals("/short.mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    // Declares the full 5 MiB, but only 3 MiB follow before the exception, so the
                    // client sees the connection end early.
                    exchange.sendResponseHeaders(200, audio.length);
                    exchange.getResponseBody().write(audio, 0, 3 * MIB);
                    exchange.getResponseBody().flush();
                    throw new IOException("connection dropped");
                } else if (path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, audio.length);
                    OutputStream out = exchange.getResponseBody();
                    // The first 3 MiB pass the 2 MiB progress step before the handler blocks.
                    out.write(audio, 0, 3 * MIB);
                    out.flush();
                    // Blocks until the cancel has been sent; the next 1.5 MiB then carry the body
                    // from 3 MiB to 4.5 MiB.
                    releaseSlow.await(20, TimeUnit.SECONDS);
                    out.write(audio, 3 * MIB, 3 * MIB / 2);
                    out.flush();
                    // The rest only follows after 20 s, or when the test ends.
                    tailGate.await(20, TimeUnit.SECONDS);
                    // The last 0.5 MiB, from 4.5 MiB up to the 5 MiB end.
                    out.write(audio, 9 * MIB / 2, audio.length - 9 * MIB / 2);
                    out.close();
                } else {
                    send(exchange, 404, "not found".getBytes("UTF-8"), -1);
                }
            } catch (InterruptedException | IOException x) {
                // A dropped or cancelled connection ends the exchange.
            } finally {
                // Closing in finally ends the exchange on every path, the thrown IOException
                // included, so the client's connection does not hang.
                exchange.close();
            }
        });
        // A cached pool gives each exchange its own thread, so a blocked /slow.mp3 handler cannot
        // stall other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Context context = RuntimeEnvironment.getApplication();
        dir = new File(context.getCacheDir(), "audio");
        IntentFilter filter = new IntentFilter(DOWNLOADING);
        filter.addAction(PROGRESS);
        filter.addAction(DOWNLOADED);
        filter.addAction(CANCELLED);
        filter.addAction(ERROR);
        // An intent filter rejects an intent that carries a category the filter does not list, so
        // the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs; tests either call onHandleIntent directly or start commands through
        // the controller.
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // The latches are opened first so a handler still blocked on them can finish before the
        // server stops; shutdownNow then interrupts any thread that is left.
        releaseSlow.countDown();
        tailGate.countDown();
        controller.destroy();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void send(HttpExchange exchange, int code, byte[] body, long length) throws IOException {
        // HttpServer treats a length of 0 as chunked with unknown size and -1 as no body at all,
        // so -1 is mapped to 0 to still send the body.
        exchange.sendResponseHeaders(code, length == -1 ? 0 : length);
        exchange.getResponseBody().write(body);
        exchange.getResponseBody().close();
    }

    /** A download request with the extras AudioCacheService puts on it. */
    private Intent request(String fromUri, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.AUTOPLAY", false);
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "cache");
        intent.putExtra(P + "extra.TIMESTAMP", 1000L);
        intent.putExtra(P + "extra.OVERWRITE", false);
        ArrayList<String> badMimeTypes = new ArrayList<String>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        return intent;
    }

    /** Runs the request as the service's worker thread would, then delivers the broadcasts. */
    private void handle(Intent intent) {
        // Runs synchronously on the test thread; LocalBroadcastManager only queues its sends to
        // the main looper, which the idle then drains.
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps arrival order, so index 0 is the first broadcast with that action.
     */
    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    private void awaitBroadcast(String action) throws InterruptedException {
        // The worker sends from its own thread, so the main looper is idled every 10 ms until the
        // action arrives or 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        while (received(action).isEmpty()) {
            assertTrue("no " + action, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsFollowingARedirectAndReportsProgress() throws Exception {
        File target = new File(dir, "track.mp3");

        // Goes through /moved, so both the redirect and the final request reach the server.
        handle(request(base + "/moved", target.getPath()));

        assertEquals("audio/*", acceptSeen);
        assertEquals(target.getAbsolutePath(), received(DOWNLOADING).get(0).getStringExtra(P + "extra.TO_PATH"));
        List<Intent> progress = received(PROGRESS);
        // Three steps for 5 MiB: the first at 2 MiB, the last at the full length, which is also
        // the total.
        assertEquals(3, progress.size());
        assertEquals(2L * MIB, progress.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", -1));
        assertEquals((long) audio.length, progress.get(2).getLongExtra(P + "extra.PROGRESS_BYTES", -1));
        assertEquals((long) audio.length, progress.get(2).getLongExtra(P + "extra.TOTAL_BYTES", -1));
        Intent downloaded = received(DOWNLOADED).get(0);
        // The finished broadcast names the URL as it was requested, not the redirect target.
        assertEquals(base + "/moved", downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("cache", downloaded.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
        // The download is written to a .part file first; none is left once the target is complete.
        assertFalse(new File(target.getPath() + ".part").exists());
        assertTrue(received(ERROR).isEmpty());
    }

    @Test
    public void cancelForTheRunningUrlEndsItAsCancelled() throws Exception {
        File target = new File(dir, "slow.mp3");
        String url = base + "/slow.mp3";
        // Queued on the worker looper like a real start, so the test thread stays free to send the
        // cancel.
        controller.withIntent(request(url, target.getPath())).startCommand(0, 1);
        // The first progress step at 2 MiB lies inside the 3 MiB the server sends before blocking,
        // so this returns while the download is held.
        awaitBroadcast(PROGRESS);

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", url);
        cancel.putExtra(P + "extra.TIMESTAMP", 2000L);
        cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "cache");
        controller.withIntent(cancel).startCommand(0, 2);
        // Releases the held 1.5 MiB only after the cancel is queued, so the download can only move
        // on once the cancel is pending.
        releaseSlow.countDown();
        // Waits until the worker has handled both intents: the download stops at its next
        // progress step, without waiting for the rest of the file.
        long start = System.currentTimeMillis();
        // IntentService keeps its worker looper in a private field, so it is read by reflection.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Well under the 20 seconds that tailGate would hold the rest of the body.
        assertTrue(System.currentTimeMillis() - start < 10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(received(CANCELLED).isEmpty());
        for (Intent intent : received(CANCELLED)) {
            assertEquals(url, intent.getStringExtra(P + "extra.FROM_URI"));
        }
        // Only the 2 MiB step was reported; the step reached after the cancel sends none.
        assertEquals(1, received(PROGRESS).size());
        assertTrue(received(DOWNLOADED).isEmpty());
        // Neither the target nor its .part file remains after a cancel.
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void htmlAnswer404AndDroppedConnectionEndAsErrorsWithoutAFile() throws Exception {
        String[] paths = {"/portal", "/missing.mp3", "/short.mp3"};
        // The message must name the refused type or the status code; the dropped connection has no
        // fixed text, so only a non-null message is required for it.
        String[] reasons = {"text/html", "404", null};
        for (int i = 0; i < paths.length; i++) {
            // Cleared each round so index 0 is this case's error.
            broadcasts.clear();
            File target = new File(dir, "error" + i + ".mp3");

            handle(request(base + paths[i], target.getPath()));

            Intent error = received(ERROR).get(0);
            assertEquals(base + paths[i], error.getStringExtra(P + "extra.FROM_URI"));
            String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
            assertNotNull(paths[i], message);
            if (reasons[i] != null) {
                assertTrue(message, message.contains(reasons[i]));
            }
            assertTrue(received(DOWNLOADED).isEmpty());
            assertFalse(target.exists());
            assertFalse(new File(target.getPath() + ".part").exists());
        }
    }

    @Test
    public void existingFileIsNotDownloadedAgainWithoutOverwrite() throws Exception {
        dir.mkdirs();
        File target = new File(dir, "kept.mp3");
        FileOutputStream out = new FileOutputStream(target);
        out.write(new byte[] {1, 2, 3});
        out.close();

        handle(request(base + "/track.mp3", target.getPath()));

        // The file exists and OVERWRITE is false, so no request is sent, yet DOWNLOADED is still
        // broadcast for the existing file.
        assertEquals(0, requests.get());
        assertEquals(target.getAbsolutePath(), received(DOWNLOADED).get(0).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingParametersEndAsError() {
        // A null TO_PATH, then a null FROM_URI; each must end as an invalid-parameters error
        // before any request or DOWNLOADING broadcast.
        handle(request(base + "/track.mp3", null));
        Intent intent = request(null, new File(dir, "x.mp3").getPath());
        handle(intent);

        List<Intent> errors = received(ERROR);
        assertEquals(2, errors.size());
        String expected = RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters);
        assertEquals(expected, errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(expected, errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(0, requests.get());
        assertTrue(received(DOWNLOADING).isEmpty());
    }
}
