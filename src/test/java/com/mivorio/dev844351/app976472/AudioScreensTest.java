/*
 * Opens each of the six Audio611874 screens from the dashboard and walks one scenario through it.
 * The scenario covers the first start with no saved list, playback of the asset and a remote
 * track, and track info for the asset and for a live stream whose status page is served, then
 * fails, then is remembered as failed. It ends with a second start that reads the saved file. The
 * screen reaches AudioService and its own playlist manager only through started-service intents,
 * so pump() drains the main looper and delivers those intents by hand, logging every manager
 * intent in managerIntents for managerActions() to check. setUp registers player info and tags for
 * the bundled asset and starts the local playlist host, and tearDown undoes both.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The six screens built on Audio611874, each opened from the dashboard with no saved file: its
 * own manager builds, saves and later loads its own list, a tap plays its tracks, and track info
 * of its asset and its live stream runs through that screen's own callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    private Application app;
    /**
     * Built with the M3U body it serves for the extra playlist; the scenario reads its requests
     * paths and sets its statusPage.
     */
    private PlaylistHosts hosts;
    /**
     * The one instance that both the screen's bind and pump() reach, so assertions on it see what
     * the screen started.
     */
    private AudioService service;
    private Audio611874 screen;
    private ActivityController<Audio611874> controller;
    /** The manager intents the screen sent, as "manager class:action". */
    private final List<String> managerIntents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // One 95-second entry titled Dusk, which is why every freshly built list ends with Dusk.
        hosts = new PlaylistHosts("#EXTM3U\n#EXTINF:95,Dusk\ndusk.mp3\n");
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this service's binder, so the screen and pump() drive the
        // same object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // The bundled asset, told apart by its offset in the package: tags with no title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final AssetFileDescriptor afd = app.getAssets().openFd("Audio611874/morning_tone.mp3");
        // The asset's player info is keyed by the descriptor's data source: 185000 ms long and
        // ready with no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(185000, 0));
        // Tags are keyed by a source built from descriptor, start offset and length; with the
        // transform above that key depends on the offset, not on the descriptor object closed
        // next.
        final DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Closed only after both keys are built, since they read its descriptor and offset.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sun Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
    }

    @After
    public void tearDown() {
        // A scenario that already destroyed its screen must not have it destroyed a second time.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        hosts.stop();
        // Clears the descriptor transform set in setUp so it can't shape data sources in the next
        // test.
        DataSource.reset();
    }

    /** Lets the main thread run, and hands the player and the playlist managers the intents sent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void pump() throws Exception {
        // At most 20 rounds, so intents that keep starting one another can't loop forever; each
        // round idles first so intents posted by main-thread work are queued before one is taken.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            final String cls = intent.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                // Given to the bound instance rather than a new service, with the round number as
                // start id.
                service.onStartCommand(intent, 0, round);
            } else if (cls.endsWith("_PlaylistManager")) {
                // Logged as the simple class name after the last dot, a colon and the action, the
                // form managerActions() strips.
                managerIntents.add(cls.substring(cls.lastIndexOf('.') + 1) + ":" + intent.getAction());
                // A new manager for each intent; onStartCommand queues the intent on its worker
                // looper, read through IntentService's private mServiceLooper and idled, so the
                // load or save ends within this round.
                final IntentService manager = (IntentService) Robolectric.buildService((Class) Class.forName(cls), intent)
                        .create().get();
                manager.onStartCommand(intent, 0, 1);
                final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(manager)).idle();
            }
        }
    }

    /** Taps the screen's item on the dashboard and opens the screen the tap starts. */
    @SuppressWarnings("unchecked")
    private void openFromDashboard(Class<? extends Audio611874> type) throws Exception {
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        // Without an explicit measure and layout the RecyclerView has no child views for
        // findViewByPosition to return.
        layOut(items);
        final List<String> classes = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes));
        // The row index is the screen's simple name's place in R.array.activity_000_classes, so
        // that array's order decides which row is tapped.
        items.getLayoutManager().findViewByPosition(classes.indexOf(type.getSimpleName())).performClick();
        final Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Built from the very intent the dashboard started, so the screen sees its extras.
        controller = Robolectric.buildActivity((Class<Audio611874>) type, started).setup();
        screen = controller.get();
        // Lets the screen's first manager intents run and their results arrive before anything is
        // asserted.
        pump();
    }

    private static void layOut(ViewGroup view) {
        // A fixed 1080 by 4000 px bounds the rows so they get real positions to click.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private RecyclerView list() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        layOut(list);
        return list;
    }

    private List<String> titles() {
        // Titles come from the adapter's items, not the row views, so rows that aren't laid out
        // still count.
        final AudioItemAdapter adapter = (AudioItemAdapter) list().getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Long-presses the row and picks "Track info" from its context menu, then waits for the lookup. */
    private void trackInfo(int position) throws Exception {
        // The long press must report it was handled, i.e. that the row answered with its context
        // menu.
        assertTrue(list().getLayoutManager().findViewByPosition(position).performLongClick());
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView entries = menu.getListView();
        final String entry = screen.getString(R.string.audio_context_menu_track_info);
        // Matched by the localized label so the menu's item order doesn't matter.
        int index = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                index = i;
            }
        }
        shadowOf(menu).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup runs on metadataTask; waiting up to 10 s for it and idling again lets its
        // result reach the main thread. With no task only the idles run.
        final MetadataTask task = screen.metadataTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a section of the showing track-info dialog, or null when it is hidden. */
    private static String info(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is showing, so a lookup that ended in a toast can't be
        // read as a dialog.
        assertTrue(dialog.isShowing());
        final TextView view = (TextView) dialog.findViewById(id);
        // A hidden section gives null, letting callers assert that a field such as genre is
        // absent.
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
        // OK must clear the screen's showingTrackInfo flag.
        assertFalse(screen.showingTrackInfo);
        // Dropping managed dialog 2 makes the next showDialog create it, and so prepare it, for
        // the new track.
        screen.removeDialog(2);
    }

    /** The actions the screen sent, each checked to go to its own manager under that manager's name. */
    private List<String> managerActions(Class<?> type) {
        // For Audio610991 this is "Audio610991_PlaylistManager:" followed by that screen's
        // package-qualified ".PlaylistManager.action." prefix, so an intent to another screen's
        // manager or with its action prefix fails.
        final String own = type.getSimpleName() + "_PlaylistManager:com.mivorio.dev844351.app976472."
                + type.getSimpleName() + ".PlaylistManager.action.";
        final List<String> actions = new ArrayList<>();
        for (String sent : managerIntents) {
            assertTrue(sent, sent.startsWith(own));
            actions.add(sent.substring(own.length()));
        }
        // Clearing makes each call return only the actions sent since the previous call.
        managerIntents.clear();
        return actions;
    }

    /**
     * Screen N of the dashboard, titled "Audio N"; the asset's track info shows assetTitle (its tags
     * have none) and genre.
     */
    private void screen(Class<? extends Audio611874> type, String assetTitle, String genre) throws Exception {
        // For Audio610991, n is "610991", which the expected titles, toolbar text and paths all
        // use.
        final String n = type.getSimpleName().substring("Audio".length());
        final String remote = "http://media.mivorio.test:18611/audio/" + n + "/track.mp3";
        // The remote track is 60 s long and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Nothing saved yet: its own manager builds the list from its arrays and saves it.
        openFromDashboard(type);
        // Only the first two are fixed: LOAD, which finds no file, then EXPAND to build the list.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions(type).subList(0, 2));
        assertTrue(app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
        assertEquals("Audio " + n, screen.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Tone " + n, "Track " + n, "Radio " + n, "Dusk"), titles());
        // Building the list fetched the extra M3U exactly once; that is where Dusk comes from.
        assertEquals(Arrays.asList("/audio/" + n + "/more_tracks.m3u"), hosts.requests);

        // A tap plays the asset, then the remote track.
        list().getLayoutManager().findViewByPosition(0).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Tone " + n, service.getCurrentItem().title);
        // Row 1 is the remote track; its URI, not its title, shows the remote entry is the one
        // playing.
        list().getLayoutManager().findViewByPosition(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals(remote, service.getCurrentItem().uri);

        // Row 0 is the asset, whose tags hold artist and genre but no title, so the title shown
        // depends on the screen.
        trackInfo(0);
        assertEquals(assetTitle, info(R.id.title_text));
        assertEquals("Sun Band", info(R.id.artist_text));
        assertEquals(genre, info(R.id.genre_text));
        closeInfo();

        // A live stream whose status page is served here, then fails.
        hosts.statusPage = "<html><body>7,1,9,50,5,128,Night Song</body></html>";
        trackInfo(2);
        final String nl = System.getProperty("line.separator");
        // The entry title, a blank line, then the last field of the status page.
        assertEquals("Radio " + n + nl + nl + "Night Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        // A stream's info carries no genre.
        assertNull(info(R.id.genre_text));
        closeInfo();
        // With no page set the host fails the status request, and the title falls back to the
        // entry's own.
        hosts.statusPage = null;
        trackInfo(2);
        assertEquals("Radio " + n, info(R.id.title_text));
        closeInfo();

        // Asked again, the stream that failed before is not fetched: the entry's title alone.
        final int asked = hosts.requests.size();
        trackInfo(2);
        assertEquals(asked, hosts.requests.size());
        assertEquals("Radio " + n, info(R.id.title_text));
        assertEquals("A live radio stream.", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
        closeInfo();

        // Destroyed here so the next open is a fresh start that must read the saved file.
        controller.pause().stop().destroy();
        pump();

        // The next start loads the saved list from its own file and fetches nothing.
        managerActions(type);
        openFromDashboard(type);
        assertEquals("LOAD", managerActions(type).get(0));
        assertEquals(Arrays.asList("Tone " + n, "Track " + n, "Radio " + n, "Dusk"), titles());
        // No new request: the saved list already holds Dusk, so nothing is expanded again.
        assertEquals(asked, hosts.requests.size());
        list().getLayoutManager().findViewByPosition(0).performClick();
        pump();
        assertEquals("Tone " + n, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        if (type == Audio610979.class) {
            return;
        }

        // An asset that can't be opened: the screen's callbacks' toast, no dialog.
        ((AudioItemAdapter) list().getAdapter()).getItem(0).uri = "missing_tone.mp3";
        trackInfo(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void screen610979() throws Exception {
        // Audio610979 shows its fixed no-title text and no genre, Audio610991 the entry title
        // without genre, and the other four the entry title with the tagged genre.
        screen(Audio610979.class, "Track has no title", null);
    }

    @Test
    public void screen610991() throws Exception {
        screen(Audio610991.class, "Tone 610991", null);
    }

    @Test
    public void screen611026() throws Exception {
        screen(Audio611026.class, "Tone 611026", "Ambient");
    }

    @Test
    public void screen611079() throws Exception {
        screen(Audio611079.class, "Tone 611079", "Ambient");
    }

    @Test
    public void screen611802() throws Exception {
        screen(Audio611802.class, "Tone 611802", "Ambient");
    }

    @Test
    public void screen611812() throws Exception {
        screen(Audio611812.class, "Tone 611812", "Ambient");
    }
}
