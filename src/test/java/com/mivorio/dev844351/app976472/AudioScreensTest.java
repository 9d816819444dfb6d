package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The five screens built on Audio611874, each opened from the dashboard: track info for a live
 * stream, for a stream whose status page failed before, for a file with tags and for an asset
 * that can't be opened, each through that screen's own callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTrackInfoTest {

    private static final String REMOTE = "http://media.mivorio.test:18611/audio/daybreak.mp3";
    private static final String LIVE = "http://radio.mivorio.test:18611/;stream.mp3";

    private Application app;
    private PlaylistHosts hosts;
    private Audio611874 screen;
    private org.robolectric.android.controller.ActivityController<Audio611874> controller;

    @Before
    public void setUp() throws Exception {
        hosts = new PlaylistHosts("#EXTM3U\n#EXTINF:95,Dusk\ndusk.mp3\n");
        app = RuntimeEnvironment.getApplication();
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        final HashMap<String, String> noHeaders = new HashMap<>();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, noHeaders),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Daybreak (single)");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, noHeaders),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sun Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, noHeaders),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, noHeaders),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, noHeaders),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        hosts.stop();
    }

    /** Lets the main thread run, and hands the playlist manager the intents the screen sent it. */
    private void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(Audio611874_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio611874_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
        }
    }

    /** Taps the screen's item on the dashboard and opens the screen the tap starts. */
    @SuppressWarnings("unchecked")
    private void openFromDashboard(Class<? extends Audio611874> type) {
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        layOut(items);
        final List<String> classes = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes));
        items.getLayoutManager().findViewByPosition(classes.indexOf(type.getSimpleName())).performClick();
        final Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity((Class<Audio611874>) type, started).setup();
        screen = controller.get();
        pump();
    }

    private static void layOut(ViewGroup view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The list position of the track with that title. */
    private int track(String title) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final AudioItemAdapter adapter = (AudioItemAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /** Long-presses the row and picks "Track info" from its context menu, then waits for the lookup. */
    private void trackInfo(int position) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        layOut(list);
        assertTrue(list.getLayoutManager().findViewByPosition(position).performLongClick());
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView entries = menu.getListView();
        final String entry = screen.getString(R.string.audio_context_menu_track_info);
        int index = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                index = i;
            }
        }
        shadowOf(menu).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        final MetadataTask task = screen.metadataTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a section of the showing track-info dialog, or null when it is hidden. */
    private static String info(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Closes the track-info dialog with OK. Robolectric's showDialog prepares only a dialog it
     * creates (Android prepares it on every show), so the closed dialog is also removed.
     */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    /**
     * The four lookups on one screen. The title shown for a stream that failed before and for the
     * tagged file is what the screen's callbacks set (the list title, the tag title or none);
     * genre gives the genre the screen keeps.
     */
    private void showTrackInfo(Class<? extends Audio611874> type, String failedTitle, String taggedTitle,
            java.util.function.Function<Audio611874, String> genre) throws Exception {
        openFromDashboard(type);
        final int radio = track("Mivorio Radio");

        // A live stream whose status page is served here.
        hosts.statusPage = "<html><body>7,1,9,50,5,128,Night Song</body></html>";
        trackInfo(radio);
        final String nl = System.getProperty("line.separator");
        assertEquals("Mivorio Radio" + nl + nl + "Night Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertNull(info(R.id.artist_text));
        closeInfo();

        // Its page fails: the screen's stream callback keeps the stream; the dialog has the title.
        hosts.statusPage = null;
        trackInfo(radio);
        assertEquals(LIVE, screen.lastBadHtml);
        assertEquals("Mivorio Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        closeInfo();

        // Asked again, the stream that failed before is not fetched: the title alone.
        final int asked = hosts.requests.size();
        trackInfo(radio);
        assertEquals(asked, hosts.requests.size());
        assertTrue(screen.showingTrackInfo);
        assertEquals(failedTitle, info(R.id.title_text));
        assertEquals("A live radio stream.", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
        closeInfo();

        // A remote file with tags.
        trackInfo(track("Daybreak"));
        assertEquals(taggedTitle, info(R.id.title_text));
        assertEquals("Sun Band", info(R.id.artist_text));
        assertEquals("Dawn", info(R.id.album_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("Ambient", genre.apply(screen));
        closeInfo();

        // An asset that can't be opened: a toast, no dialog.
        final int tone = track("Morning Tone");
        ((AudioItemAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
                .getItem(tone).uri = "missing_tone.mp3";
        trackInfo(tone);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void screen610991() throws Exception {
        showTrackInfo(Audio610991.class, "Track has no title", "Daybreak (single)", s -> {
            assertEquals("Daybreak", ((Audio610991) s).trackInfoSource);
            return "Ambient";
        });
    }

    @Test
    public void screen611026() throws Exception {
        showTrackInfo(Audio611026.class, "Mivorio Radio", "Daybreak", s -> ((Audio611026) s).trackInfoGenre);
    }

    @Test
    public void screen611079() throws Exception {
        showTrackInfo(Audio611079.class, "Mivorio Radio", "Daybreak", s -> ((Audio611079) s).trackGenre);
    }

    @Test
    public void screen611802() throws Exception {
        showTrackInfo(Audio611802.class, "Mivorio Radio", "Daybreak", s -> ((Audio611802) s).infoGenre);
    }

    @Test
    public void screen611812() throws Exception {
        showTrackInfo(Audio611812.class, "Mivorio Radio", "Daybreak", s -> ((Audio611812) s).infoGenre);
    }
}
