/*
 * Drives the audio screen end to end under Robolectric. setUp registers media lengths for the test
 * sources and routes the screen's bind to one real AudioService. pump acts as the system: it runs
 * the main looper and hands each started service intent to that player, to a fresh playlist
 * manager, or to a list of other intents. Helpers lay the list out at a fixed size so rows exist,
 * read dialogs and menus, and answer permission requests the way the platform would. Each test
 * starts the screen, acts as a user, pumps after every action, and checks the player, the views,
 * the toasts and the intents sent.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The audio screen as a user works it: its playlist comes through its manager, playback through
 * the bound AudioService, both run here as the screen's intents reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio611874Test {

    /**
     * The media info registered in setUp gives this URI a length of 3725000 ms, shown as 1:02:05;
     * the same URI is expected in the shared text for Daybreak.
     */
    private static final String REMOTE = "http://media.mivorio.test:18611/audio/daybreak.mp3";
    private static final String LIVE = "http://radio.mivorio.test:18611/;stream.mp3";

    private Application app;
    /**
     * One service instance per test: bindService hands the screen this instance's binder and pump
     * delivers its start intents, so the test reads the same player the screen controls.
     */
    private AudioService service;
    private ActivityController<Audio611874> controller;
    private Audio611874 activity;
    /** Intents the screen started that went to neither the player nor the playlist manager. */
    private final List<Intent> otherServices = new ArrayList<>();
    /** Actions of the playlist-manager intents, in order. */
    private final List<String> managerActions = new ArrayList<>();

    /** The asset as MediaMetadataRetriever reads it. */
    private DataSource assetSource;
    private PlaylistHosts hosts;

    @Before
    public void setUp() throws Exception {
        // The list body the hosts serve: two entries that become rows 3 and 4, Dusk and Night
        // Radio, once the M3U entry is expanded.
        hosts = new PlaylistHosts("#EXTM3U\n#EXTINF:95,Dusk\ndusk.mp3\n#EXTINF:-1,Night Radio\nhttp://radio.mivorio.test:18611/night\n");

        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bind to AudioService returns this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // The asset's data source is told apart by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final AssetFileDescriptor afd = app.getAssets().openFd("Audio611874/morning_tone.mp3");
        // 185000 ms for the bundled track, shown as 3:05 and used as the seek bar's maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(185000, 0));
        // Built from the same descriptor, offset and length as the player's source, so tags
        // registered under it are what the retriever sees for the asset.
        assetSource = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        // A live stream does not end while the test runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(86400000, 0));
    }

    @After
    public void tearDown() {
        // Receivers stay with the process-wide LocalBroadcastManager until the screen is gone.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (hosts != null) {
            hosts.stop();
        }
        DataSource.reset();
    }

    /** Lets the main thread run, and hands the services the intents the screen started. */
    private void pump() {
        // At most 20 rounds, so services that keep starting each other cannot loop forever; any
        // intents left after that stay queued.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each round takes one started intent, after the looper has run whatever the previous
            // round posted.
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            final String cls = intent.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                // The round number is passed as the start id.
                service.onStartCommand(intent, 0, round);
            } else if (cls.equals(Audio611874_PlaylistManager.class.getName())) {
                // Only the last dotted segment is kept, so an action ending in .EXPAND is recorded
                // as EXPAND.
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // A fresh manager for each intent, with onHandleIntent called here on the test
                // thread, so its work is done before the next round.
                Robolectric.buildService(Audio611874_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else {
                // Kept for ringtoneIntents to pick from.
                otherServices.add(intent);
            }
        }
    }

    private Audio611874 start(Intent intent) {
        // setup runs create, start and resume and makes the window visible; pump then lets the
        // screen's first intents reach the services.
        controller = Robolectric.buildActivity(Audio611874.class, intent).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    private Audio611874 start() {
        return start(new Intent(app, Audio611874.class));
    }

    private RecyclerView list() {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list gets no real window size here, so it is measured and laid out at 1080 by 1920
        // pixels; row finds only rows that were laid out and gives null for the rest.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        return list().getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private Menu menu() {
        return activity.toolbar.getMenu();
    }

    private void menuClick(int id) {
        menu().performIdentifierAction(id, 0);
        pump();
    }

    /** The entries of a row's context menu (a long press). */
    private List<String> contextMenu(int position) {
        // The long press shows the menu as a platform AlertDialog; its entries are the strings of
        // the adapter's items.
        assertTrue(row(position).performLongClick());
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, String entry) {
        final int index = contextMenu(position).indexOf(entry);
        // Fails with the entry's name when the menu lacks it.
        assertTrue(entry, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        pump();
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each call checks the share started
        // since the previous call.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the running track-info lookup, then lets the screen show its result. */
    private void finishLookup() throws Exception {
        // The task the screen started last; get waits up to 10 seconds for its background part and
        // fails the test with a timeout after that.
        final MetadataTask task = activity.metadataTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        // pump then lets the main looper deliver the result to the screen.
        pump();
    }

    /** The text of a section of the track-info dialog, or null when the section is hidden. */
    private String info(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the dialog on top is showing.
        assertTrue(dialog.isShowing());
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Presses a button of the dialog on top. */
    private void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        pump();
    }

    /**
     * Closes the track-info dialog with OK. Unlike Android, Robolectric's showDialog does not
     * prepare a dialog it made before, so the test lets the screen make it anew.
     */
    private void closeInfo() {
        press(DialogInterface.BUTTON_POSITIVE);
        // OK must clear the screen's showingTrackInfo flag.
        assertFalse(activity.showingTrackInfo);
        activity.removeDialog(2);
    }

    @Test
    public void theListShowsThePlaylistBuiltOnFirstStartAndLoadedAfter() {
        start();
        // Nothing saved yet: the manager builds the list from the arrays (the M3U entry expands
        // into its two tracks) and saves it.
        assertEquals("[LOAD, EXPAND]", managerActions.subList(0, 2).toString());
        // The built list is saved to this app file, which the second start reads.
        assertTrue(app.getFileStreamPath("Audio611874_playlist.json").exists());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Daybreak", rowTitle(1));
        assertEquals("Mivorio Radio", rowTitle(2));
        assertEquals("Dusk", rowTitle(3));
        assertEquals("Night Radio", rowTitle(4));
        // One fetch so far: the M3U entry's list, read once while it was expanded.
        assertEquals(1, hosts.requests.size());
        // Destroying the screen and pumping ends this run before the second start, while the saved
        // file stays.
        controller.pause().stop().destroy();
        pump();

        // The next start loads the saved list and fetches nothing.
        managerActions.clear();
        start();
        // Only a LOAD, and the request count is still 1, so the saved list was used as it is.
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(1, hosts.requests.size());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Night Radio", rowTitle(4));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowThePlayer() {
        start();
        // Before any tap the title shows the no-track text.
        assertEquals("No track", text(R.id.track_title));
        row(0).performClick();
        pump();

        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals("Morning Tone", text(R.id.track_title));
        // 185000 ms is 185 s, that is 3 minutes and 5 seconds.
        assertEquals("3:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row shows the now-playing mark.
        assertTrue(row(0).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE);
        assertFalse(row(1).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE);

        // Pause, then play again: the same track goes on.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        // Next and previous move through the list.
        click(R.id.next);
        assertEquals("Daybreak", service.getCurrentItem().title);
        assertEquals("Daybreak", text(R.id.track_title));
        // 3725000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds, so the hour form is used.
        assertEquals("1:02:05", text(R.id.time_total));
        assertTrue(row(1).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE);
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));

        // Dragging the seek bar seeks the player.
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar counts milliseconds, so its maximum is the track length.
        assertEquals(185000, seekBar.getMax());
        seekBar.setProgress(61000);
        // setProgress reports fromUser as false, so the listener is called again with true, as a
        // drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        pump();
        assertEquals(61000, service.getCurrentPosition());
        // 61000 ms shows as 1:01.
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchFromTheButtonsAndTheMenuAndAreRemembered() {
        start();
        // Each press of the repeat button moves one step, OFF then ONE_TRACK then ALL_TRACKS, each
        // with its own toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu sets a mode outright instead of stepping through them.
        menuClick(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menuClick(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        menuClick(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        menuClick(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The screen is destroyed with repeat ONE_TRACK and shuffle on, which the next screen must
        // pick up.
        controller.pause().stop().destroy();
        pump();

        // A new screen starts in the modes last chosen.
        start();
        // Called directly so the check marks show the modes before they are read.
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        // From ONE_TRACK one press gives ALL_TRACKS, which shows the new screen started in the
        // remembered mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void eachControlsPictureFitsItsButtonOnA2xScreen() {
        start();
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            final ImageView button = (ImageView) activity.findViewById(id);
            // Passes only when each button has a fixed pixel size at least as large as its picture
            // at 2x density.
            assertTrue(button.getDrawable().getIntrinsicWidth() <= button.getLayoutParams().width);
            assertTrue(button.getDrawable().getIntrinsicHeight() <= button.getLayoutParams().height);
        }
    }

    @Test
    public void shareGoToCurrentTrackRefreshAndStopFromTheMenu() {
        start();
        // Nothing playing or chosen: the app is shared.
        menuClick(R.id.share);
        // With nothing chosen, the share text names the app alone.
        assertEquals("Listening to Audio", sharedText());
        row(1).performClick();
        pump();
        menuClick(R.id.share);
        // Once a track plays, its title and URI are shared.
        assertEquals("Listening to Daybreak " + REMOTE, sharedText());
        // A row shares its own track.
        contextMenu(3, "Share");
        assertEquals("Listening to Dusk http://media.mivorio.test:18611/audio/dusk.mp3", sharedText());

        menuClick(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Refresh expands the list again with the spinner on, and off once it is done.
        managerActions.clear();
        // Called without pump so the spinner can be seen before the manager runs the EXPAND.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        pump();
        assertEquals("EXPAND", managerActions.get(0));
        // A second fetch of the list, made by the new EXPAND.
        assertEquals(2, hosts.requests.size());
        // The spinner is gone once the expanded list is back.
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals(5, list().getAdapter().getItemCount());

        menuClick(R.id.stop);
        // Stop also resets the time and the title to their no-track state.
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void theAutoPlayTrackExtraStartsThatTrack() {
        // The extra is a list position counted from 0, so 2 is the third row, Mivorio Radio.
        start(new Intent(app, Audio611874.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Mivorio Radio", service.getCurrentItem().title);
        assertEquals("Mivorio Radio", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAFailedPageShowsTheTitleOnly() throws Exception {
        start();
        // Six numbers and a song: listeners 12, status 1, peak 40, maximum 100, unique 10, bitrate
        // 128.
        hosts.statusPage = "<html><body>12,1,40,100,10,128,Artist - Song</body></html>";
        contextMenu(2, "Track info");
        finishLookup();
        final String nl = System.getProperty("line.separator");
        // The song from the page follows the list title after a blank line, using the platform's
        // line separator.
        assertEquals("Mivorio Radio" + nl + nl + "Artist - Song", info(R.id.title_text));
        // Each status number gets its own line, and status 1 reads as online.
        assertEquals("Stream is online" + nl + "Listeners: 12 (10 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
        assertEquals("A live radio stream.", info(R.id.description_text));
        // A stream has no artist tag, so that section is hidden.
        assertNull(info(R.id.artist_text));
        closeInfo();

        // The page fails: the title alone, and the page is not asked for again.
        hosts.statusPage = null;
        // With no page set the lookup fails and only the title is shown.
        contextMenu(2, "Track info");
        finishLookup();
        assertEquals("Mivorio Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        closeInfo();
        // The page is good now, yet only the title is shown, because the screen does not ask again
        // after a failure.
        hosts.statusPage = "<html><body>1,1,1,1,1,1,Other</body></html>";
        contextMenu(2, "Track info");
        finishLookup();
        assertEquals("Mivorio Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // Two page requests for three lookups.
        assertEquals(2, Collections.frequency(hosts.requests, "/7.html"));
    }

    @Test
    public void trackInfoOfFilesShowsTheirTagsOrTheListsTitleWhenTheyCannotBeRead() throws Exception {
        // Tags registered for the remote file; the retriever returns them for that URI.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Daybreak (Edit)");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        // Reading the Dusk file throws, as an unreadable source does, so that lookup returns no
        // tags.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://media.mivorio.test:18611/audio/dusk.mp3"), new IllegalArgumentException());
        start();
        contextMenu(1, "Track info");
        finishLookup();
        assertEquals("Daybreak (Edit)", info(R.id.title_text));
        assertEquals("Dawn Choir", info(R.id.artist_text));
        assertEquals("2015", info(R.id.year_text));
        // No album tag was registered, so the album section is hidden.
        assertNull(info(R.id.album_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A track downloaded from the media server.", info(R.id.description_text));
        closeInfo();

        contextMenu(3, "Track info");
        finishLookup();

        // The failed read falls back to the title from the list.
        assertEquals("Dusk", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void aRotationKeepsTheTrackInfoDialogAndTheTitle() throws Exception {
        // Registered under assetSource, the key the retriever uses for the bundled track.
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
        start();
        // The track plays first, so the rotation must also keep playback going and the pause
        // button shown.
        row(0).performClick();
        pump();
        contextMenu(0, "Track info");
        finishLookup();
        assertEquals("Mivorio Ensemble", info(R.id.artist_text));
        assertEquals("Sample Sounds", info(R.id.album_text));

        // recreate destroys and rebuilds the screen as a rotation does; the dialog must come back
        // with the tags already read.
        controller.recreate();
        // The controller now holds the new screen instance.
        activity = controller.get();
        pump();
        assertEquals("Morning Tone", info(R.id.title_text));
        assertEquals("Mivorio Ensemble", info(R.id.artist_text));
        assertEquals("Sample Sounds", info(R.id.album_text));
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    /** The user's answer to the screen's last permission request, as Android hands it back. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Only WRITE_EXTERNAL_STORAGE is expected to be asked for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting first makes a permission check after the callback agree with the result.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The result intent carries the names that were asked for and one result per name, as the
        // platform builds it.
        final Intent data = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Dispatched under the requestPermissions key, so the screen's permission callback gets it
        // with the request's own code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
        pump();
    }

    /** The intents the screen sent SetRingtoneService, taken from the started services. */
    private List<Intent> ringtoneIntents() {
        final List<Intent> intents = new ArrayList<>();
        for (Intent intent : otherServices) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                intents.add(intent);
            }
        }
        // Taken intents are removed, so each call sees only the intents started since the last
        // call.
        otherServices.removeAll(intents);
        return intents;
    }

    private Intent nextRingtoneIntent() {
        final List<Intent> intents = ringtoneIntents();
        // Exactly one new intent must have been sent.
        assertEquals(1, intents.size());
        return intents.get(0);
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception {
        // Storage is mounted so the screen does not refuse for lack of storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app op is refused, so the screen must first send the user to allow
        // settings changes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        start();

        // Ringtone: the app may not change settings yet, so the user is sent to allow it.
        contextMenu(0, "Set as ringtone");
        // OK on the screen's explanation dialog starts the settings page for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings page is opened for this package.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back, as if the user had switched it on there.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then storage: asked for, granted.
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        answer(storage, PackageManager.PERMISSION_GRANTED);
        final Intent ringtone = nextRingtoneIntent();
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                ringtone.getIntExtra("com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_TYPE", 0));
        // The folder is the screen's asset folder, which the service puts in front of the track's
        // path to open the bundled file.
        assertEquals("Audio611874",
                ringtone.getStringExtra("com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_FOLDER"));
        // The service copies the bundled track and makes it the default ringtone.
        Robolectric.buildService(SetRingtoneService.class, ringtone).create().startCommand(0, 1);
        for (int i = 0; i < 500 && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) == null; i++) {
            Thread.sleep(10);
            pump();
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Notification sound: both permissions held, the track goes straight to the service.
        contextMenu(1, "Set as notification sound");
        // Both permissions are now held, so no dialog comes between the menu and the intent.
        final Intent notification = nextRingtoneIntent();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                notification.getIntExtra("com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Daybreak", ((AudioItem) notification.getParcelableExtra(
                "com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_ITEM")).title);

        // Alarm sound after storage was taken away: the reason is shown first, then asked again.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag set, the screen shows its reason dialog before asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(3, "Set as alarm sound");
        // OK on the reason dialog asks for storage.
        press(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();

        answer(again, PackageManager.PERMISSION_GRANTED);
        final Intent alarm = nextRingtoneIntent();
        assertEquals(RingtoneManager.TYPE_ALARM,
                alarm.getIntExtra("com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Dusk", ((AudioItem) alarm.getParcelableExtra(
                "com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void aSoundIsNotSetWithoutStorageForALiveStreamOrARingtoneWithoutAPhone() {
        // The storage permission is held but the storage is removed, so the screen refuses before
        // sending anything.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        contextMenu(0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The live stream in row 2 is refused even with storage mounted.
        contextMenu(2, "Set as alarm sound");
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // The phone goes while the user decides on the storage permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission the screen asks for it and waits for the answer.
        contextMenu(0, "Set as ringtone");
        final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone goes away after the request but before the answer, so the screen must check
        // again when the answer arrives.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        answer(storage, PackageManager.PERMISSION_GRANTED);
        // The grant then ends in the no-phone toast, not in a service intent.
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        // Without a phone the menu offers no ringtone.
        assertFalse(contextMenu(0).contains("Set as ringtone"));
        assertTrue(contextMenu(0).contains("Set as alarm sound"));
        // None of the three attempts sent an intent to SetRingtoneService.
        assertTrue(ringtoneIntents().isEmpty());
    }
}
