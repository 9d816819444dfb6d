/*
 * Exercises StreamInfoTask, UriMetadataTask and SetRingtoneService the way the screen starts them,
 * against a local HTTP server, Robolectric's shadow media retriever and its media store. Before
 * each test a server on a free loopback port records every request path and User-Agent. It serves
 * the status page held in page at /7.html and a fixed body at /music/tone.ogg, and answers 404 for
 * anything else. Task tests execute the task, block on get, then idle the main looper so the
 * listener receives the result. Ringtone tests start the service with the screen's extras, poll
 * until a local broadcast arrives, then read the chosen default sound back from the media store.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info lookups (a stream's /7.html status page, a file's tags) and SetRingtoneService,
 * each run as the screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

    /**
     * Created fresh in startServer before each test and stopped in stopServer after it.
     */
    private HttpServer server;
    /**
     * Filled on the server's handler thread. Tests read it only after the task's get has returned.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<String> agents = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Kept parallel to requests, so index i of both describes the same request.
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = null;
            // A null page makes /7.html answer 404, which the failure test uses.
            if (path.equals("/7.html") && page != null) {
                body = page.getBytes(StandardCharsets.ISO_8859_1);
            } else if (path.equals("/music/tone.ogg")) {
                body = "OggS-remote".getBytes(StandardCharsets.US_ASCII);
            }
            // Every response claims text/html, including the ogg body. The tests rely only on
            // status and bytes.
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            if (body == null) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Volatile because tests set it on their own thread while the handler reads it on the server's
     * thread.
     */
    private volatile String page;

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What a StreamInfoTask hands its listener, in order. */
    private static final class StreamResult implements StreamInfoTask.Listener {
        /**
         * Each callback in arrival order: the AudioInfo for onStreamInfoLoaded and "uri code" for
         * onError. An error followed by a null info therefore shows up as two entries.
         */
        final List<Object> calls = new ArrayList<>();
        AudioInfo info;

        @Override
        public void onStreamInfoLoaded(AudioInfo info) {
            this.info = info;
            calls.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }
    }

    /** Runs the task to its end and delivers its result on the main thread. */
    private static void run(MetadataTask<String, ?> task, String uri) throws Exception {
        // get waits for the background work. Its delivery to the listener is queued on the main
        // looper, which idle then runs.
        task.execute(uri);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamInfoIsReadFromTheServersStatusPage() throws Exception {
        // Fields are current, status, peak, max, unique, bitrate, then the song. The song itself
        // contains a comma and an entity, and the assertions show that everything after the sixth
        // comma is kept and &amp; is decoded to &.
        page = "<html><body>12,1,40,100,10,128,Artist - Song, live &amp; loud</body></html>";
        final StreamResult result = new StreamResult();
        // The stream path ";stream.mp3" is not what gets requested. The asserts below show the
        // task asks the same host for /7.html.
        run(new StreamInfoTask(result), base() + "/;stream.mp3");

        assertEquals(1, result.calls.size());
        final AudioInfo info = result.info;
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live & loud", info.getCurrentSong());
        assertEquals("/7.html", requests.get(0));
        // The status page is fetched with a browser-like User-Agent.
        assertTrue(agents.get(0).contains("Mozilla"));

        // No song title: six fields, and the song is "".
        page = "<html><body>0,0,3,50,0,64</body></html>";
        final StreamResult offline = new StreamResult();
        // A bare host with no path still leads to /7.html. Six fields are accepted, and the
        // missing song reads as "".
        run(new StreamInfoTask(offline), base());
        assertEquals(0, offline.info.streamStatus);
        assertEquals("", offline.info.getCurrentSong());
    }

    @Test
    public void aFailedStatusPageReportsTheStreamWithItsCodeThenNull() throws Exception {
        final String stream = base() + "/live";
        page = "<html><body>12,1,40</body></html>";
        final StreamResult tooFew = new StreamResult();
        run(new StreamInfoTask(tooFew), stream);
        // Three fields are too few: onError gets the stream URI and -3, then onStreamInfoLoaded
        // gets null.
        assertArrayEquals(new Object[] {stream + " -3", null}, tooFew.calls.toArray());

        page = "<html><body>12,1,40,many,10,128,Song</body></html>";
        final StreamResult notNumbers = new StreamResult();
        run(new StreamInfoTask(notNumbers), stream);
        // A non-numeric count also gives -3, the same code as too few fields.
        assertArrayEquals(new Object[] {stream + " -3", null}, notNumbers.calls.toArray());

        // No page: the server answers 404.
        page = null;
        final StreamResult missing = new StreamResult();
        run(new StreamInfoTask(missing), stream);
        // An HTTP 404 gives -1.
        assertArrayEquals(new Object[] {stream + " -1", null}, missing.calls.toArray());

        final StreamResult noServer = new StreamResult();
        run(new StreamInfoTask(noServer), "rtsp://127.0.0.1/live");
        // An rtsp URI with nothing listening gives -2, again followed by null.
        assertArrayEquals(new Object[] {"rtsp://127.0.0.1/live -2", null}, noServer.calls.toArray());
    }

    @Test
    public void tagsAreReadWithTheirFallbacksAndAnUnreadableFileGivesNull() throws Exception {
        final String path = "/music/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "A Title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Album Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        // Only the year is kept: "19991231T000000.000Z" becomes "1999".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "19991231T000000.000Z");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final AudioItem[] tags = new AudioItem[1];
        run(new UriMetadataTask(metadata -> tags[0] = metadata), "file://" + path);
        assertEquals("A Title", tags[0].title);
        // No ARTIST key is set, so artist is filled from ALBUMARTIST.
        assertEquals("Album Artist", tags[0].artist);
        assertEquals("An Album", tags[0].album);
        assertEquals("1999", tags[0].year);
        assertEquals("Jazz", tags[0].genre);

        final String broken = base() + "/broken.mp3";
        // The key is the data source built from the URL with empty headers. The retriever throws
        // for it, and the task must still call back.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new java.util.HashMap<>()),
                new IllegalArgumentException("not audio"));
        // tags[0] still holds the earlier item, so called plus assertNull proves the callback ran
        // and passed null.
        final boolean[] called = new boolean[1];
        run(new UriMetadataTask(metadata -> {
            called[0] = true;
            tags[0] = metadata;
        }), broken);
        assertTrue(called[0]);
        assertNull(tags[0]);
    }

    // SetRingtoneService

    private final List<String> broadcasts = new ArrayList<>();

    /**
     * The receiver is registered for both outcomes before the service starts, so its single
     * broadcast cannot be missed. startCommand passes flags 0 and start id 1. The loop then polls
     * for up to about five seconds, idling the main looper so the local broadcast gets delivered.
     */
    private void startRingtoneService(AudioItem item, String folder, int type) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The intent as Audio611874.setAsRingtone sends it.
        final Intent intent = new Intent(context, SetRingtoneService.class);
        // These extra keys are spelled out in full because they are the names the service reads.
        intent.putExtra("com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The media-store row the default of the type names: its title, flags and bytes. */
    private static String defaultSound(int type) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        if (uri == null) {
            return null;
        }
        final StringBuilder row = new StringBuilder();
        try (Cursor c = context.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            // The default URI must resolve to an existing row.
            assertTrue(c.moveToFirst());
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Flag columns read back as "0" or "1", which keeps the expected strings compact.
                row.append(c.getString(i)).append('|');
            }
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            row.append(bytes.toString("US-ASCII"));
        }
        return row.toString();
    }

    @Test
    public void aFileBecomesTheNotificationSound() throws Exception {
        final File source = File.createTempFile("chime", ".mp3");
        try (OutputStream out = new FileOutputStream(source)) {
            out.write("ID3-chime".getBytes(StandardCharsets.US_ASCII));
        }
        // A local file with title "Chime". The row must show that title, the Notifications/
        // folder, the temp file's name and only IS_NOTIFICATION set. It must not be pending, and
        // it must contain the copied bytes.
        final AudioItem item = new AudioItem(source.getAbsolutePath(), "Chime", "", TrackType.FILE);
        startRingtoneService(item, "", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0));
        assertEquals("Chime|Notifications/|" + source.getName() + "|0|1|0|0|ID3-chime",
                defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        // Only the requested type's default changes, so the ringtone default stays unset.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRemoteFileBecomesTheAlarmSound() throws Exception {
        // The query "?x=1" appears neither in the server's path nor in the display name
        // "tone.ogg".
        final AudioItem item = new AudioItem(base() + "/music/tone.ogg?x=1", "Tone", "", TrackType.REMOTE);
        startRingtoneService(item, "", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0));
        assertEquals("Tone|Alarms/|tone.ogg|0|0|1|0|OggS-remote", defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackThatCannotBeCopiedBroadcastsErrorAndSetsNothing() throws Exception {
        // The server answers 404 for this path, so the copy fails, ACTION_ERROR is broadcast and
        // the ringtone default stays unset.
        final AudioItem gone = new AudioItem(base() + "/music/gone.mp3", "Gone", "", TrackType.REMOTE);
        startRingtoneService(gone, "", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }
}
