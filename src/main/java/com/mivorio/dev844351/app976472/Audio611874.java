/*
 * Lists a playlist of audio tracks in a RecyclerView above a mini player whose buttons, seek bar
 * and title drive a bound AudioService through start-service intents. The playlist is built
 * straight from four resource arrays, or, when Playlist.isExpandable says so, obtained from a
 * playlist manager service that loads, expands and saves a JSON file and answers with local
 * broadcasts. onStart binds the service and registers the receivers, and onStop undoes both.
 * Shuffle and repeat modes live in SharedPreferences and are copied onto the screen's and the
 * service's playlist. Track context menus open a track-info dialog filled by background tasks,
 * share a track, or set it as a system sound after permission checks.
 */
package com.mivorio.dev844351.app976472;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so every list or control interaction lands in a method of this class.
 */
public class Audio611874 extends MivorioActivity implements View.OnClickListener,
          AudioItemAdapter.OnItemClickListener, AudioItemAdapter.OnItemContextMenuListener {
     /**
      * Resolves the screen title through activityTitle(), so a screen built on this one that
      * overrides activityTitle reports its own title here too.
      */
     @Override
     protected String getActivityTitleForAnalytics() {
          return getString(activityTitle());
     }
     @Override
     protected String getActivityTypeForAnalytics() {
          return "Audio";
     }

     /**
      * The audio_main layout must contain R.id.recycler, because onCreate calls setHasFixedSize on
      * the view it finds without checking for null; the music controls stub and the ad container
      * are optional.
      */
     @Override
     protected void setContentView() {
          setContentView(R.layout.audio_main);
     }

     // The screen's own playlist manager, playlist file, cache entry, track arrays and title. A
     // screen built on this one overrides each with its own.
     Class<?> playlistManagerClass() {
          return Audio611874_PlaylistManager.class;
     }
     String playlistManagerPrefix() {
          return Audio611874_PlaylistManager.getActionPrefix();
     }
     LoadStatus getPlaylistStatus() {
          return Audio611874_PlaylistManager.getStatus(this);
     }
     boolean isPlaylistLoadingOrExpanding() {
          return Audio611874_PlaylistManager.isLoadingOrExpanding(this);
     }
     boolean isPlaylistExpanding() {
          return Audio611874_PlaylistManager.isExpanding(this);
     }
     boolean isPlaylistSavingOrExpanding() {
          return Audio611874_PlaylistManager.isSavingOrExpanding(this);
     }
     void setManagerPlaylist(Playlist playlist) {
          Audio611874_PlaylistManager.setCurrentPlaylist(playlist);
     }
     Playlist getManagerPlaylist() {
          return Audio611874_PlaylistManager.getCurrentPlaylist();
     }
     Intent createPlaylistLoadIntent(String filename) {
          return Audio611874_PlaylistManager.createLoadIntent(this, filename);
     }
     /**
      * Name of the JSON file the playlist manager loads and saves; loadPlaylist, savePlaylist,
      * expandPlaylist and the queued-download load intent all pass this same name.
      */
     String playlistFilename() {
          return "Audio611874_playlist.json";
     }
     String playlistCacheFilename() {
          // Cache name handed to every PlaylistExpander this screen builds, both the filled one in
          // onCreate and the empty one expandPlaylist gives to the manager.
          return "Audio611874/playlist_6";
     }
     /**
      * The four array ids travel together: addTracks in onCreate and the EXPAND intent in
      * expandPlaylist take all four, while Playlist.isExpandable looks at the types and files
      * only.
      */
     int trackFilesArray() {
          return R.array.Audio611874_track_files;
     }
     int trackTitlesArray() {
          return R.array.Audio611874_track_titles;
     }
     int trackDescriptionsArray() {
          return R.array.Audio611874_track_descriptions;
     }
     int trackTypesArray() {
          return R.array.Audio611874_track_types;
     }
     int activityTitle() {
          return R.string.Audio611874_activity_title;
     }
     @Override
     public String[] getParentClassNamesArray() {
          // Class names come from a shared resource array and are returned to MivorioActivity,
          // which decides what to do with them.
          return getResources().getStringArray(R.array.activity_000_classes);
     }
     @Override
     protected boolean isParentReachable() {
          // Delegates to the static checker with the key "material"; since the checker is static,
          // every instance of this screen consults the same object.
          return parentChecker.check(this, "material");
     }
     private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
     private static boolean flagEnabled = true;
     @Override
     protected boolean isDetailActivity() {
          return false;
     }
     @Override
     protected boolean isToolbarEnabled() {
          return true;
     }
     @Override
     protected boolean getHandleCustomWindowColor() {
          return false;
     }
     /**
      * Overridden with an empty body and no super call, so the inherited onUserLeaveHint behaviour
      * does not run for this screen.
      */
     @Override
     protected void onUserLeaveHint() {
     }
     /**
      * -1 means not looked up yet; onCreate fills it once from AppName.getId, and both share
      * actions use it for the fallback text that names the app.
      */
     int appNameId = -1;
     /**
      * Last swatch colour received in onToolbarSwatchReady, also painted onto the music controls
      * background.
      */
     private int toolbarColor;

/**
 * Recycler Audio
 *
 * incorporates recyclerView for displaying list
 */

    protected RecyclerView recyclerView;
    /**
     * Used by saveListState on pause to record the first visible row and by restoreListScroll to
     * jump back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows and playTrack starts. It is null until onCreate builds it or the
     * manager delivers one, and onServiceConnected may swap it for the service's own instance of
     * the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it survives
     * recreation under the StatusText key and is compared with the no_track string to decide
     * whether a title may be overwritten.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting tint for the player icons; applyToolbarColors replaces both values from the toolbar
     * theme or the swatch text colour before the mode icons read them.
     */
    private int primaryIconColor = -0x20000001;
    private int secondaryIconColor = -0x20000001;
    /**
     * serviceBound turns true only in onServiceConnected, serviceBinding as soon as bindService is
     * called; together they keep onStart from binding twice while a bind is in progress, and
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

     private AudioService audioService;
     /**
      * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
      * behind it.
      */
     private Toast toast = null;

     private AudioServiceReceiver audioServiceReceiver;
     /**
      * Set only by cacheServiceConnection; most cache actions in the context menu fall back to
      * start-service intents while it is null.
      */
     private AudioCacheService audioCacheService;
     private LocalBroadcastManager broadcastManager;
     /**
      * Cancelled and dropped in onStop, so no background reconciliation keeps running for a
      * stopped screen.
      */
     private PlaylistCacheSyncTask cacheSyncTask;
     private SetRingtoneReceiver setRingtoneReceiver;
     private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshPlaylistView or onServiceConnected first finds both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
     /**
      * When set, track 0 is started as soon as playlist and service are both available, under the
      * same conditions as autoPlayTrackIndex, and the flag is cleared after use.
      */
     private boolean autoPlayPending;
     /**
      * True between onRetainCustomNonConfigurationInstance and the next onPause.
      */
     private boolean retainingInstance;

     /**
      * Whether the playlist is obtained through the playlist manager rather than built inline; it
      * is restored from saved state so a recreated screen keeps the same path while the manager is
      * still busy.
      */
     private boolean playlistExpandable;
     /**
      * Decides whether the refresh item survives onCreateOptionsMenu; onCreate sets it only for
      * manager-backed playlists.
      */
     private boolean needRefreshAction;
     private MenuItem refreshMenuItem;
     /**
      * Set when startRefreshIndicator ran before the options menu existed; onCreateOptionsMenu
      * then starts the indicator. It is saved, so a rotation during an expansion keeps showing
      * progress.
      */
     private boolean startProgressPending;
     private boolean cacheServiceBound;

     /**
      * Switches for the context menu entries; onContextItemSelected checks the same flag again
      * before acting on a selection.
      */
     private boolean showRingtoneOption = true;
     private boolean showNotificationOption = true;
     private boolean showAlarmOption = true;private boolean showShareOption = true;
     /**
      * When true the share item is pinned to the action bar with its icon; when false it is
      * removed from the menu.
      */
     private boolean showShareAction = true;

    /**
     * The MENU_GROUP_* action and playlist index carried across the rationale dialog, the system
     * settings screen and the permission callback; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Wires the player controls and the list, restores track-info and refresh state, then either
     * builds the playlist inline, asks the manager to load it, or, when the manager is already
     * busy, only waits for its broadcast.
     */
    @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          // Obtained first because onStart registers all three receivers through it.
          broadcastManager = LocalBroadcastManager.getInstance(this);

          setToolbarTitle(activityTitle());

          ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
          if (musicControlsStub != null) {
               musicControlsStub.setLayoutResource(R.layout.music_controls);
               // With View.NO_ID the inflated root keeps the ID from its own layout instead
               // of taking one from the stub.
               musicControlsStub.setInflatedId(View.NO_ID);
               View musicControls = musicControlsStub.inflate();
               if (musicControls == null) {
                    musicControlsStub.setVisibility(View.GONE);
               }
          }

          // bind click handlers for music controls
          if (playButton == null) {
               // Looked up only while still null; setPlayPauseVisibility uses the same lazy
               // lookup, so both paths end up holding the same button.
               playButton = findViewById(R.id.play);
          }
          if (playButton != null) {
               playButton.setOnClickListener(this);
          }
          if (pauseButton == null) {
               pauseButton = findViewById(R.id.pause);
          }
          if (pauseButton != null) {
               pauseButton.setOnClickListener(this);
          }
          // The other four controls need only the click listener, so one local is reused and any
          // button missing from the layout is skipped.
          ImageButton imageButton;
          imageButton = findViewById(R.id.prev);
          if (imageButton != null) {
               imageButton.setOnClickListener(this);
          }
          imageButton = findViewById(R.id.next);
          if (imageButton != null) {
               imageButton.setOnClickListener(this);
          }

          imageButton = findViewById(R.id.indicator_shuffle);
          if (imageButton != null) {
               imageButton.setOnClickListener(this);
          }
          imageButton = findViewById(R.id.indicator_repeat);
          if (imageButton != null) {
               imageButton.setOnClickListener(this);
          }

          // bind to recycler view
          recyclerView = findViewById(R.id.recycler);
          // Tells RecyclerView that adapter changes never alter the list view's own size, so the
          // frequent notifyDataSetChanged calls do not relayout its parent.
          recyclerView.setHasFixedSize(true);
          layoutManager = new LinearLayoutManager(this);
          recyclerView.setLayoutManager(layoutManager);
          // Looked up once per instance; -1 marks the field as unset.
          if (appNameId == -1) {
               appNameId = AppName.getId(this);
          }
          /**
                 * State variables
                 */
          boolean openingTrackInfo = false;
          // Keys here must match those written in onSaveInstanceState; a non-null GettingTrackInfo
          // item means a track-info lookup was in flight, so the new instance treats the info
          // dialog as opening.
          if (savedInstanceState != null) {
               showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
               lastBadHtml = savedInstanceState.getString("LastBad7Html");
               pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
               if (pendingTrackItem != null) {
                    openingTrackInfo = true;
               }
               trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
               trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
               trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
               trackInfoYear = savedInstanceState.getString("TrackInfoYear");
               trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
               trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
               trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

               // Putting the saved title back through setTrackTitle keeps statusText and the
               // restored view in step.
               statusText = savedInstanceState.getString("StatusText");
               if (statusText != null) {
                    setTrackTitle(statusText);
               }
               startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
               needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
               playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
          }
          Intent intent = getIntent();
          if (intent != null) {
               // A missing extra gives -1, meaning no autoplay.
               autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
               intent.getBooleanExtra("fromNotification", false);
          }

          autoPlayPending = false;
          // When the screen's playlist manager is already active, no playlist is built here. Only
          // the flags are refreshed, and the result arrives through PlaylistManagerReceiver.
          if (!isPlaylistLoadingOrExpanding()) {
               // Non-expandable lists are built right here on the UI thread; expandable ones go to
               // the manager and arrive later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
               // starts an expansion.
               playlistExpandable = Playlist.isExpandable(this, trackTypesArray(),
                         trackFilesArray());
               if (playlistExpandable) {
                    needRefreshAction = true;
                    // The age limit is one day, 1000*60*60*24 = 86,400,000 ms, except that it
                    // drops to 0 while the info dialog is shown or about to reopen.
                    loadPlaylist(showingTrackInfo || openingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
               } else {
                    // The direct path: one expander fed with all four arrays, given the saved
                    // shuffle and repeat modes and this class name, then built at once.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.cacheFilename = playlistCacheFilename();
                    Playlist.PlaylistExpander withTracks = expander.addTracks(this, trackFilesArray(),
                         trackTitlesArray(),
                         trackDescriptionsArray(),
                         trackTypesArray());
                    withTracks.autoPopulate = Playlist.PopulateMode.AUTOMATIC;
                    withTracks.shuffle = getShuffleMode();
                    withTracks.repeat = getRepeatMode();
                    withTracks.className = getClass().getName();

                    playlist = withTracks.build();
                    // audioService is still null this early in a fresh instance, so this call only
                    // sets up the adapter and the scroll position; autoplay waits for
                    // onServiceConnected.
                    refreshPlaylistView();
               }
          } else {
               // With no saved state the flags are recomputed; after recreation the restored
               // values are kept.
               if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, trackTypesArray(), trackFilesArray());
                    needRefreshAction = playlistExpandable;
               }
               // The menu does not exist yet, so startRefreshIndicator only records the request
               // and onCreateOptionsMenu shows the progress later.
               if (isPlaylistExpanding()) {
                    startRefreshIndicator();
               }
          }
          // Hardware volume keys adjust the music stream while this screen is in front.
          setVolumeControlStream(AudioManager.STREAM_MUSIC);

          /**
                 * Initialize the ad layout.
                 */
          LinearLayout adLayout = findViewById(R.id.contentAdLayout);
          AdHelper.loadAd(this, adLayout);

          // find out screen rotation
          WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
          Display display = windowManager.getDefaultDisplay();
          if (display != null) {
               screenRotation = display.getRotation();
          }

          // -1 tells applyToolbarColors to read colours from the toolbar theme;
          // onToolbarSwatchReady calls it again with a real text colour later.
          applyToolbarColors(-1);
     }

     /**
      * A swatchColor of -1 means there is no swatch, in which case only the icon colours are
      * recomputed and the controls background is left alone.
      */
     @Override
     protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
          if (swatchColor != -1) {
               toolbarColor = swatchColor;
               // The background goes on whatever view carries R.id.music_controls; when none is
               // found only the field is updated.
               LinearLayout layout = findViewById(R.id.music_controls);
               if (layout != null) {
                    layout.setBackgroundColor(toolbarColor);
               }
          }
          applyToolbarColors(primaryTextColor);
     }

    /**
     * Sets icon and text tints for the player. -1 for primaryTextColor means take it from the
     * toolbar theme attribute; a theme id of 0 means the attribute did not resolve and the
     * previous colour stays. The secondary colour is derived from the primary and goes to the
     * shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon switch to the
     * primary tint when their mode is on.
     */
    private void applyToolbarColors(int primaryTextColor) {
          if (primaryTextColor == -1) {
               int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
               if (toolbarThemeId != 0) {
                    primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeResource(this, toolbarThemeId));
               }
          } else {
               primaryIconColor = primaryTextColor;
          }
          secondaryIconColor = primaryIconColor;
          int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
          if (toolbarThemeId != 0) {
               secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeResource(this, toolbarThemeId),
                         primaryIconColor);
          }
          ImageView imageView;
          imageView = findViewById(R.id.play);
          if (imageView != null) {
               imageView.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
          imageView = findViewById(R.id.pause);
          if (imageView != null) {
               imageView.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
          TextView tv;
          tv = findViewById(R.id.track_title);
          if (tv != null) {
               tv.setTextColor(primaryIconColor);
          }
          tv = findViewById(R.id.time_current);
          if (tv != null) {
               tv.setTextColor(primaryIconColor);
          }
          imageView = findViewById(R.id.prev);
          if (imageView != null) {
               imageView.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
          imageView = findViewById(R.id.next);
          if (imageView != null) {
               imageView.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
          imageView = findViewById(R.id.indicator_shuffle);
          if (imageView != null) {
               imageView.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
          imageView = findViewById(R.id.indicator_repeat);
          if (imageView != null) {
               imageView.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
          }
          tv = findViewById(R.id.time_total);
          if (tv != null) {
               tv.setTextColor(primaryIconColor);
          }
    }
     private static String getEventKey() {
          // Evaluates to "audio_event".
          return "Audio".toLowerCase() + "_event";
     }

     /**
      * Binds the playback service and registers the local receivers for service state, ringtone
      * results and playlist manager results, then redraws the player, which shows the no-track
      * state until the service connects.
      */
     @Override
     public void onStart() {
          super.onStart();

          // Read again on every start, so a preference change made on another screen is picked up
          // on return.
          playerType = PodcastPreferences.getPlayerType(this);

          // bind to service if needed
          if (!serviceBound && !serviceBinding) {
               serviceBinding = true; // avoid this code potentially being called multiple times
               // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
               // serviceConnection.onServiceConnected.
               Intent playbackServiceIntent = new Intent("com.mivorio.dev844351.app976472.audio.action.START", null, this, AudioService.class);
               playbackServiceIntent.putExtra("com.mivorio.dev844351.app976472.extra.PLAYER_TYPE", 0);
               bindService(playbackServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
          }

          // Receivers are registered only while their field is null; onStop unregisters them and
          // clears the fields, so each start registers one of each.
          if (audioServiceReceiver == null) {
               IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app976472.broadcast.STATE_CHANGED");
               filter.addAction("com.mivorio.dev844351.app976472.broadcast.NOW_PLAYING_TEXT_CHANGED");
               filter.addAction("com.mivorio.dev844351.app976472.broadcast.POSITION_CHANGED");
               filter.addAction("com.mivorio.dev844351.app976472.broadcast.TRACK_CHANGED");
               filter.addAction("com.mivorio.dev844351.app976472.broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               audioServiceReceiver = new AudioServiceReceiver();
               if (audioServiceReceiver != null) {
                    broadcastManager.registerReceiver(
                              audioServiceReceiver, filter);
               }
          }
          if (setRingtoneReceiver == null) {
               IntentFilter filter =
                         new IntentFilter("com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_SET");
               filter.addAction("com.mivorio.dev844351.app976472.SetRingtoneService.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               setRingtoneReceiver = new SetRingtoneReceiver();
               if (setRingtoneReceiver != null) {
                    broadcastManager.registerReceiver(
                              setRingtoneReceiver, filter);
               }
          }
          // Actions are built from playlistManagerPrefix, so a screen that overrides the prefix
          // hears only its own manager's broadcasts.
          if (playlistManagerReceiver == null) {
               IntentFilter filter =
                         new IntentFilter(playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
               filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
               filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
               filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
               filter.addAction(playlistManagerPrefix() + "broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);
               playlistManagerReceiver = new PlaylistManagerReceiver();
               if (playlistManagerReceiver != null) {
                    broadcastManager.registerReceiver(
                              playlistManagerReceiver, filter);
               }
          }

          // audioService is usually still null on a first start, giving the reset UI;
          // onServiceConnected redraws once the bind completes.
          refreshPlaybackUi();
     }
     /**
            * Called when returning to the application
            */
     @Override
     protected void onRestart() {
          super.onRestart();
          // Only manager-backed playlists react: an EXPANDED status triggers a fresh expansion and
          // SAVED a reload with the one-day limit of 86,400,000 ms; any other status leaves the
          // list as it is.
          if (playlistExpandable) {
               AdHelper.resetAds();
               final LoadStatus status =
                         getPlaylistStatus();
               if (status == LoadStatus.EXPANDED) {
                    expandPlaylist();
               } else if (status == LoadStatus.SAVED) {
                    loadPlaylist(1000 * 60 * 60 * 24);
               }
          }
     }

     @Override
     public void onResume() {
          super.onResume();
     }

     @Override
     public void onBackPressed() {
          super.onBackPressed();
     }

     @Override
     public void onPause() {
          super.onPause();

          // save the list position
          saveListState();
          // clear flags
          retainingInstance = false;
     }

     @Override
     public void onDelayedAdLoad() {
          super.onDelayedAdLoad();

          // Reloads the ad into the same container used in onCreate.
          LinearLayout adLayout = findViewById(R.id.contentAdLayout);
          AdHelper.loadAd(this, adLayout);
     }
     /**
      * Undoes onStart: saves a manager-backed playlist unless the manager is already saving or
      * expanding, cancels cache sync, unbinds, unregisters all three receivers, stops the blinker
      * and drops cached views.
      */
     @Override
     public void onStop() {
          super.onStop();

          if (playlistExpandable) {
               if (!isPlaylistSavingOrExpanding()) {
                    savePlaylist();
               }
          }

          if (cacheSyncTask != null) {
               cacheSyncTask.cancel(true);
               cacheSyncTask = null;
          }
          // Both flags are cleared together so the next onStart binds afresh.
          if (serviceBound) {
               unbindService(serviceConnection);
               serviceBound = false;
               serviceBinding = false;
          }
          if (audioServiceReceiver != null) {
               broadcastManager.unregisterReceiver(
                         audioServiceReceiver);
               audioServiceReceiver = null;
          }
          if (setRingtoneReceiver != null) {
               broadcastManager.unregisterReceiver(
                         setRingtoneReceiver);
               setRingtoneReceiver = null;
          }
          if (playlistManagerReceiver != null) {
               broadcastManager.unregisterReceiver(
                         playlistManagerReceiver);
               playlistManagerReceiver = null;
          }

          // The blinker holds this screen; onServiceConnected starts it again for a paused track.
          timeBlinker.stop();

          // clear UI references
          trackTitleView = null;
          // Dropping seekBar also ends progressUpdater's one-second chain, since it reposts only
          // while seekBar is set; the title view is looked up again on the next setTrackTitle.
          seekBar = null;

          // Also clears startProgressPending, so a recreated menu does not restart the indicator.
          stopRefreshIndicator();
     }
     @Override
     public void onDestroy() {
          // A running metadata task is cancelled and dropped before super.onDestroy, together with
          // the item it was looking up.
          if (metadataTask != null) {
               metadataTask.cancel(true);
               metadataTask = null;
          }
          pendingTrackItem = null;
          audioService = null;
          super.onDestroy();
     }
     @Override
     public Object onRetainCustomNonConfigurationInstance() {
          // Marks that the activity is being recreated for a configuration change; onPause clears
          // the mark.
          retainingInstance = true;
          return super.onRetainCustomNonConfigurationInstance();
     }

     @Override
     public void onSaveInstanceState(@SuppressWarnings("NullableProblems") Bundle outState) {
          super.onSaveInstanceState(outState);

          // Written only while a lookup is in flight; onCreate uses its presence to treat the info
          // dialog as opening.
          if (pendingTrackItem != null) {
               outState.putParcelable("GettingTrackInfo", pendingTrackItem);
          }
          outState.putString("LastBad7Html", lastBadHtml);
          outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
          // The scroll offset is read from the live dialog only while it is showing; otherwise the
          // last stored value is written.
          if (showingTrackInfo && trackInfoView != null) {
               final View sv =
                         trackInfoView.findViewById(R.id.scrollview);
               if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
               }
          }
          outState.putString("TrackInfoTitle", trackInfoTitle);
          outState.putString("TrackInfoAlbum", trackInfoAlbum);
          outState.putString("TrackInfoArtist", trackInfoArtist);
          outState.putString("TrackInfoYear", trackInfoYear);
          outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
          outState.putString("TrackInfoDescription", trackInfoDescription);
          outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
          outState.putBoolean("NeedRefreshAction", needRefreshAction);
          outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
          outState.putString("StatusText", statusText);
     }
     @Override
     protected void onRestoreInstanceState(@SuppressWarnings("NullableProblems") Bundle savedInstanceState) {
          // All restoring happens in onCreate, which reads the same Bundle.
          super.onRestoreInstanceState(savedInstanceState);
     }
     /**
      * Asks the screen's playlist manager to rebuild the playlist from the resource arrays and save
      * it in the screen's playlist file. The result arrives as PLAYLIST_EXPANDED or ERROR.
      */
     private void expandPlaylist() {
          final Intent intent =
                    new Intent(playlistManagerPrefix() + "action.EXPAND", null, getApplicationContext(),
                              playlistManagerClass());
          // The expander built here receives no tracks, only the cache name, modes and class name,
          // and is placed as the manager's current playlist; the tracks' array ids travel beside
          // it as extras, and SAVE_AFTER_EXPANDING asks for the result to be written to
          // playlistFilename.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.cacheFilename = playlistCacheFilename();
          expander.autoPopulate = Playlist.PopulateMode.AUTOMATIC;
          expander.shuffle = getShuffleMode();
          expander.repeat = getRepeatMode();
          expander.className = getClass().getName();

          setManagerPlaylist(expander.build());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.FILES_RES_ID",
                    trackFilesArray());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.TITLES_RES_ID",
                    trackTitlesArray());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    trackDescriptionsArray());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    trackTypesArray());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.FILENAME", playlistFilename());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

          // expand the playlist
          startService(intent);

          // start the refresh indicator
          startRefreshIndicator();

     }

     /**
      * Attaches the playlist to the list, creating the adapter once and afterwards only swapping
      * its playlist, restores the saved scroll row, then runs any pending autoplay once both
      * playlist and service exist.
      */
     private void refreshPlaylistView() {
          if (recyclerView == null) {
               return;
          }

          if (recyclerView.getAdapter() == null) {
               // create a new adapter for the list
               recyclerView.setAdapter(new AudioItemAdapter(
                         this, this, this, playlist, R.layout.audio_list_row_audio611874));
          } else {
               final AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                    adapter.setPlaylist(playlist);
               }
          }
          restoreListScroll();

          if (playlist == null || audioService == null) {
               return;
          }
          if (autoPlayTrackIndex >= 0) {
               final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
               // Starts only if the service is stopped, or paused on a different playlist, since
               // && binds tighter than ||. A service paused on this same playlist keeps its track,
               // yet the request is still discarded.
               if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrackIndex);
               }
               autoPlayTrackIndex = -1;
          } else if (autoPlayPending) {
               final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
               }
          } else {
               return;
          }
          // Reached only after one of the two autoplay branches, so a request is handled at most
          // once.
          autoPlayPending = false;
     }

     /**
      * final so screens built on this one keep the same row click; negative positions such as
      * RecyclerView.NO_POSITION (-1) are ignored.
      */
     @Override
     public final void onItemClick(int position) {
          if (position < 0) {
               return;
          }
          playTrack(position);
          getEventKey();
          getActivityTitleForAnalytics();
     }

     /**
            * Play the selected track
            *
            * @param position zero-based position in the list
            */
     private void playTrack(int position) {
          // The local index moves even when nothing can be played, so the playlist's selection
          // follows the tap.
          if (playlist != null) {
               playlist.setCurrentIndex(position);
          }

          final AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
          // The item comes from the adapter's playlist, which refreshPlaylistView keeps equal to
          // the field.
          final AudioItem item = adapter != null ? adapter.getItem(position) : null;
          if (item != null && audioService != null) {
               // The service gets this playlist, a reset retry count and auto-resume off before
               // the play intent, which carries the index as TRACK_INDEX.
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);

               final Intent playIntent = new Intent(
                         audioService.getPlayAction(), null,
                         Audio611874.this, audioService.getClass());
               playIntent.putExtra("com.mivorio.dev844351.app976472.extra.TRACK_INDEX", position);
               startService(playIntent);

               trackTitleView = null;
               // When not bound yet, the play intent doubles as the bind intent and the UI refresh
               // is left to onServiceConnected.
               if (!serviceBound) {
                    serviceBinding = true; // avoid this code potentially being called multiple times
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    return;
               }
               refreshPlaybackUi();
          }
     }

     /**
      * One fixed preferences file holds REPEAT_MODE and PLAYLIST_MODE, so every screen using this
      * code shares the same shuffle and repeat settings.
      */
     private SharedPreferences getModePreferences() {
          return this.getSharedPreferences("com.mivorio.dev844351.app976472.AudioActivity", Context.MODE_PRIVATE);
     }

     /**
      * Applies a repeat mode everywhere it is held: the service, the screen's playlist, the icon,
      * and the preferences through commit(), which writes synchronously. A null or empty message
      * shows no toast.
      */
     private void applyRepeatMode(final Playlist.RepeatMode mode, String message) {
          if (audioService != null) {
               audioService.setRepeatMode(mode);
          }
          if (playlist != null) {
               playlist.repeatMode = mode;
          }
          updateRepeatIcon(mode);

          final SharedPreferences sharedPrefs = getModePreferences();
          if (sharedPrefs != null) {
               SharedPreferences.Editor editPrefs = sharedPrefs.edit();
               if (editPrefs != null) {
                    editPrefs.putString("REPEAT_MODE",
                              mode.name());
                    editPrefs.commit();
               }
          }

          if (message != null && message.length() > 0) {
               showToast(message);
          }
     }private void applyShuffleMode(final Playlist.PlaylistMode mode, String message) {
          if (playlist != null) {
               playlist.playlistMode = mode;
               if (mode == Playlist.PlaylistMode.SHUFFLE) {
                    playlist.shuffle();
               }
          }
          Playlist svcPl = null;
          if (audioService != null) {
               svcPl = audioService.getPlaylist();
          }
          if (svcPl != null) {
               svcPl.playlistMode = mode;
               if (mode == Playlist.PlaylistMode.SHUFFLE) {
                    final boolean same = playlist != null && svcPl.hasSameOrder(playlist);
                    if (!same) {
                         svcPl.shuffle();
                    }
               }
          }
          updateShuffleIcon(mode);

          final SharedPreferences sharedPrefs = getModePreferences();
          if (sharedPrefs != null) {
               SharedPreferences.Editor editPrefs = sharedPrefs.edit();
               if (editPrefs != null) {
                    editPrefs.putString("PLAYLIST_MODE",
                              mode.name());
                    editPrefs.commit();
               }
          }

          if (message != null && message.length() > 0) {
               showToast(message);
          }
     }

    private Playlist.RepeatMode getRepeatMode() {
          Playlist.RepeatMode mode = loadSavedRepeatMode();
          // loadSavedRepeatMode already falls back to OFF when nothing is stored, so this chain
          // runs only when getModePreferences yields null.
          if (mode == null) {
               if (playlist != null) {
                    mode = playlist.repeatMode;
               } else if (audioService != null) {
                    mode = audioService.getRepeatMode();
               } else {
                    mode = Playlist.RepeatMode.OFF;
               }
          }
          return mode;
     }
     private Playlist.PlaylistMode getShuffleMode() {
          Playlist.PlaylistMode mode = loadSavedShuffleMode();
          if (mode == null) {
               if (playlist != null) {
                    mode = playlist.playlistMode;
               } else if (audioService != null) {
                    mode = audioService.getPlaylistMode();
               } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
               }
          }
          return mode;
     }
     /**
      * Nothing stored gives OFF; a stored name that is not a RepeatMode constant makes valueOf
      * throw IllegalArgumentException.
      */
     private Playlist.RepeatMode loadSavedRepeatMode() {
          final SharedPreferences sharedPrefs = getModePreferences();
          Playlist.RepeatMode mode;
          if (sharedPrefs != null) {
               final String repeatMode = sharedPrefs.getString("REPEAT_MODE",
                         Playlist.RepeatMode.OFF.name());
               mode = Playlist.RepeatMode.valueOf(repeatMode);
          } else {
               mode = null;
          }
          return mode;
     }
     /**
      * Nothing stored gives SEQUENTIAL; a stored name that is not a PlaylistMode constant makes
      * valueOf throw IllegalArgumentException.
      */
     private Playlist.PlaylistMode loadSavedShuffleMode() {
          final SharedPreferences sharedPrefs = getModePreferences();
          Playlist.PlaylistMode mode;
          if (sharedPrefs != null) {
               final String shuffleMode = sharedPrefs.getString("PLAYLIST_MODE",
                         Playlist.PlaylistMode.SEQUENTIAL.name());
               mode = Playlist.PlaylistMode.valueOf(shuffleMode);
          } else {
               mode = null;
          }
          return mode;
     }
     /**
            * Restores the list position to where it was previously
            */
     private void restoreListScroll() {
          // restore the list position
          final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
          // getPreferences is this activity's own file, so the row written by saveListState is
          // read back; with nothing saved the list goes to row 0.
          if (preferences != null) {
               final int listIndex = preferences.getInt("listIndex", 0);

               if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
               }
          }
     }


     /**
      * Stores the first fully visible row; NO_POSITION (-1), as for an empty list or one with no
      * row wholly on screen, becomes 0. commit() writes before onPause returns.
      */
     private void saveListState() {
               if (layoutManager != null) {
                    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (index == RecyclerView.NO_POSITION) {
                         index = 0;
                    }
                    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                    if (preferences != null) {
                         final SharedPreferences.Editor editor = preferences.edit();
                         if (editor != null) {
                              editor.putInt("listIndex", index);
                              if (playlist != null) {
                                   editor.putString("playerState", playlist.playerState.name());
                                   editor.putInt("currentTrack", playlist.getCurrentIndex());
                              }
                              editor.commit();
                         }
                    }
               }

     }
     /**
      * Prunes the inflated menu: share is either pinned as an icon or removed, and refresh is kept
      * only for manager-backed playlists, in which case a progress start requested earlier is
      * applied now that the item exists.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          final MenuInflater inflater = getMenuInflater();
          inflater.inflate(R.menu.audio_list_options_menu, menu);

          if (showShareAction) {
               MenuItem item = menu.findItem(R.id.share);
               if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (item != null) {
                         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                         item.setIcon(R.drawable.ic_share_black_24dp);
                    }
               }
          } else {
               menu.removeItem(R.id.share);
          }
          if (needRefreshAction) {
               refreshMenuItem = menu.findItem(R.id.refresh);
               if (startProgressPending) {
                    startRefreshIndicator();
               }
          } else {
               refreshMenuItem = null;
               menu.removeItem(R.id.refresh);
          }
          return super.onCreateOptionsMenu(inflater, menu, false);
     }
     /**
      * Runs before each display of the menu and checks the submenu entries that match the saved
      * modes; any mode other than SEQUENTIAL counts as shuffle on.
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
          // initialize shuffle option
          MenuItem item = menu.findItem(R.id.shuffle_mode);
          if (item != null) {
               final SubMenu subMenu = item.getSubMenu();
               if (subMenu != null) {
                    final boolean isShuffleOn = getShuffleMode() != Playlist.PlaylistMode.SEQUENTIAL;
                    item = subMenu.findItem(isShuffleOn ? R.id.shuffle_mode_on
                                                        : R.id.shuffle_mode_off);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }
          // initialize repeat option
          item = menu.findItem(R.id.repeat_mode);
          if (item != null) {
               final SubMenu subMenu = item.getSubMenu();
               if (subMenu != null) {
                    final Playlist.RepeatMode mode = getRepeatMode();
                    int itemId = R.id.repeat_mode_off;
                    switch (mode) {
                    case OFF:
                         itemId = R.id.repeat_mode_off;
                         break;
                    case ONE_TRACK:
                         itemId = R.id.repeat_mode_single;
                         break;
                    case ALL_TRACKS:
                         itemId = R.id.repeat_mode_all;
                         break;
                    }
                    item = subMenu.findItem(itemId);
                    if (item != null) {
                         item.setChecked(true);
                    }
               }
          }
          return super.onPrepareOptionsMenu(menu);
     }

     /**
      * Items not consumed here fall through to MivorioActivity; the shuffle entries leave consumed
      * false, and so do the repeat entries when there is no playlist.
      */
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          boolean consumed = false;
          switch (item.getItemId()) {
          case R.id.refresh:
               // The row position is saved before the list is replaced by the expansion result.
               saveListState();
               expandPlaylist();
               getEventKey();
               getActivityTitleForAnalytics();

               consumed = true;
               break;
          case R.id.share:
               String shareText;
               shareText = ""; // just to make it not null
               // Text comes from the service when it has a prepared track, else from the screen's
               // current item. Example: now-playing text "Song" for a remote item yields the
               // listening_to text for "Song", a space, then the item's uri.
               if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                              !trackTitle.equals(getString(R.string.no_track))) {
                         shareText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                         if (shareText.length() > 0) {
                              shareText += " ";
                         }
                         shareText += currentItem.uri;
                    }
               } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
               }
               // The fallback names the app through appNameId.
               if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getString(this,
                              appNameId));
               }
               Intent i = new Intent(Intent.ACTION_SEND);
               i.setType("text/plain");
               i.putExtra(Intent.EXTRA_TEXT, shareText);
               startActivity(i);

               consumed = true;
               break;
          case R.id.goto_current_track:
               // Only a toast; no track is scrolled to.
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                         .show();
               consumed = true;
               break;
          case R.id.shuffle_mode_off:

               applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                         null);
               break;
          case R.id.shuffle_mode_on:
               applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
               break;
          case R.id.repeat_mode_off:
               if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
               }
               break;
          case R.id.repeat_mode_single:
               if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
               }
               break;
          case R.id.repeat_mode_all:
               if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
               }
               break;
          case R.id.stop:
               // With no service bound the item is still consumed and nothing happens.
               if (audioService != null) {
                    startService(new Intent(
                              audioService.getStopAction(), null,
                              Audio611874.this, audioService.getClass()));
               }

               consumed = true;
               break;
          }
          return consumed || super.onOptionsItemSelected(item);
     }

     /**
            * Determines if the service is playing this activity's playlist.
            *
            * @return true if the service's playlist is this playlist.
            */
     private boolean isPlayingCurrentPlaylist() {
          // Compares with isSamePlaylist rather than identity, so a separately loaded copy of the
          // same playlist counts as current.
          return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
     }

     /**
            * Builds the text to be shared when option is clicked on the context menu
            *
            * @param item - item to be shared
            * @return Text to be shared
            */
     private String buildShareText(AudioItem item) {
          String shareText = "";
          if (item != null) {
               final String title = item.title;
               if (title != null && title.length() > 0) {
                    shareText = title;
                    final String artist = item.artist;
                    final String album = item.album;
                    final String year = item.year;
                    final boolean hasArtist = artist != null && artist.length() > 0;
                    final boolean hasAlbum = album != null && album.length() > 0;
                    final boolean hasYear = year != null && year.length() > 0;
                    final boolean hasMetaData = hasArtist || hasAlbum || hasYear;
                    // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; album
                    // "B" with nothing else gives "T (B)"; no metadata gives just "T".
                    if (hasMetaData) {
                         shareText += " (";
                         if (hasArtist) {
                              shareText += artist;
                              if (hasAlbum) {
                                   shareText += ", " + album;
                              }
                              if (hasYear) {
                                   shareText += ", " + year;
                              }
                         } else if (hasAlbum) {
                              shareText += album;
                              if (hasYear) {
                                   shareText += ", " + year;
                              }
                         } else if (hasYear) {
                              shareText += year;
                         }
                         shareText += ")";
                    }
                    final boolean isRemote = item.isRemote();
                    // Remote items add a space and their uri; local files share only the text.
                    if (isRemote) {
                         if (shareText.length() > 0) {
                              shareText += " ";
                         }
                         shareText += item.uri;
                    }
               } else {
                    // Without a title the uri is used instead; with neither, the text stays empty
                    // before formatting.
                    final String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                         shareText = item.uri;
                    }
               }
          }
          // The result is always wrapped in the listening_to string.
          shareText = getString(R.string.listening_to, shareText);
          return shareText;
     }

     /**
      * Request code for the system write-settings screen, checked in onActivityResult; it differs
      * from the MENU_GROUP values 1 to 3 that serve as permission request codes.
      */
     private static final int REQUEST_ALLOW_MODIFY_SYSTEM_SETTINGS = 50;

     /**
            * Initializes the context menu before it is displayed
            *
            * @param menu      The menu to be displayed
            * @param itemIndex the index of the selected item
            */
     @Override
     public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
          // A missing playlist or invalid index adds nothing. Each entry uses the action as group
          // id and the playlist index as item id, which onContextItemSelected reads back.
          if (playlist != null && playlist.isValidIndex(itemIndex)) {
               AudioItem item = playlist.getItem(itemIndex);
               if (item != null) {
                    // set the title to the audio name
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO,
                              itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
               } else {
                    // set the title generically
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
               }
               // Ringtone is offered only on devices that hasTelephony accepts.
               if (showRingtoneOption && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE,
                              itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
               }
               if (showNotificationOption) {
                    menu.add(MENU_GROUP_NOTIFICATION,
                              itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
               }
               if (showAlarmOption) {
                    menu.add(MENU_GROUP_ALARM,
                              itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
               }
               if (showShareOption) {
                    menu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
               }
          }
     }

     @Override
     public boolean onContextItemSelected(MenuItem item) {
          // The item id is the playlist index set by onCreateItemContextMenu; -1 counts as no
          // index and goes to the superclass.
          final int itemIndex = item.getItemId();
          final boolean itemIndexValid = itemIndex != -1;

          boolean consumed = false;
          if (itemIndexValid) {
               final int groupId = item.getGroupId();
               // Handled before the switch and reported as consumed even without a playlist;
               // showDialog makes onPrepareDialog start the lookup.
               if (groupId == MENU_GROUP_TRACK_INFO) {
                    if (playlist != null) {
                         AudioItem item2 = playlist.getItem(itemIndex);
                         if (item2 != null) {
                              pendingTrackItem = item2;
                              showDialog(DIALOG_GETTING_TRACK_INFO); // this will start the request after launching itself
                         }
                    }
                    return true;
               }
               switch (groupId) {
               case MENU_GROUP_RINGTONE:
                    if (showRingtoneOption) {
                         // Sound actions first need WRITE_SETTINGS; once it is held,
                         // requestStoragePermission checks storage access and finally calls
                         // setAsRingtone.
                         if (canWriteSettings()) {
                              requestStoragePermission(MENU_GROUP_RINGTONE, itemIndex);
                         } else {
                              requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemIndex);
                         }
                    }
                    break;
               case MENU_GROUP_NOTIFICATION:
                    if (showNotificationOption) {
                         if (canWriteSettings()) {
                              requestStoragePermission(MENU_GROUP_NOTIFICATION, itemIndex);
                         } else {
                              requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemIndex);
                         }
                    }
                    break;
               case MENU_GROUP_ALARM:
                    if (showAlarmOption) {
                         if (canWriteSettings()) {
                              requestStoragePermission(MENU_GROUP_ALARM, itemIndex);
                         } else {
                              requestWriteSettingsPermission(MENU_GROUP_ALARM, itemIndex);
                         }
                    }
                    break;
               case MENU_GROUP_SHARE:
                    if (showShareOption) {
                         Intent shareIntent = null;

                         if (playlist != null) {
                              final AudioItem trackItem = playlist.getItem(itemIndex);
                              if (trackItem != null) {
                                   String shareText = buildShareText(trackItem);
                                   if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                  AppName.getString(this, appNameId));
                                   }
                                   shareIntent = new Intent(Intent.ACTION_SEND);
                                   shareIntent.setType("text/plain");
                                   shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                              } else {
                                   Toast.makeText(Audio611874.this,
                                             R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG).show();
                              }
                         } else {
                              Toast.makeText(Audio611874.this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                         }
                         if (shareIntent != null) {
                              startActivity(shareIntent);
                         }
                    }
                    break;
               case MENU_GROUP_QUEUE_DOWNLOAD_PLAY:
                    if (playlist != null) {
                         AudioItem item2 = playlist.getItem(itemIndex);
                         // Only cacheable, non-live items can be downloaded.
                         if (item2 != null && item2.isCacheable()) {
                              if (!item2.trackType.isLiveStream()) {
                                   // Each PendingIntent gets a fresh request code: with flags 0,
                                   // getService returns an existing PendingIntent for an equal
                                   // intent and code, which would keep the extras of an earlier
                                   // track.
                                   final int playRequestCode = RequestCodeGenerator.next();
                                   final String title = item2.title;
                                   final Intent playIntent = new Intent("com.mivorio.dev844351.app976472.audio.action.PLAY", null, Audio611874.this, AudioService.class);
                                   playIntent.putExtra("com.mivorio.dev844351.app976472.extra.TRACK_INDEX", itemIndex);
                                   playIntent.putExtra("com.mivorio.dev844351.app976472.extra.PLAYER_TYPE", 0);
                                   playIntent.putExtra("com.mivorio.dev844351.app976472.extra.PLAYLIST_ID", playlist.id);
                                   // The play intent carries the playlist id, the manager prefix
                                   // and a pending load intent for playlistFilename beside the
                                   // track index and title.
                                   playIntent.putExtra("com.mivorio.dev844351.app976472.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix());

                                      if (title != null && !title.isEmpty()) {
                                           playIntent.putExtra("com.mivorio.dev844351.app976472.extra.TITLE", title);
                                      }
                                      Intent loadIntent = createPlaylistLoadIntent(playlistFilename());
                                   PendingIntent pendingLoadIntent = PendingIntent.getService(Audio611874.this, RequestCodeGenerator.next(), loadIntent, 0);
                                   playIntent.putExtra("com.mivorio.dev844351.app976472.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                   final PendingIntent pendingPlayIntent =
                                             PendingIntent.getService(Audio611874.this, playRequestCode, playIntent, 0);
                                   if (pendingPlayIntent != null) {
                                        // A bound cache service queues the download directly;
                                        // otherwise a DOWNLOAD intent with AUTOPLAY set carries
                                        // the same pending play intent.
                                        if (audioCacheService != null) {
                                             audioCacheService.enqueueDownload(
                                                       item2.uri, false, true, pendingPlayIntent);
                                        } else {
                                             Intent msg = new Intent(
                                                       "com.mivorio.dev844351.app976472.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                                             msg.putExtra(
                                                       "com.mivorio.dev844351.app976472.extra.FROM_URI",
                                                       item2
                                                                 .uri
                                             );
                                             msg.putExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY", true);
                                             msg.putExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                             startService(msg);
                                        }
                                        getEventKey();
                                        getActivityTitleForAnalytics();
                                   } else {
                                        Toast.makeText(Audio611874.this,
                                                  R.string.error_unable_to_start_audio_service,
                                                  Toast.LENGTH_LONG).show();
                                   }
                              }
                         }
                    }
                    break;
               case MENU_GROUP_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                         AudioItem item2 = playlist.getItem(itemIndex);
                         if (item2 != null && item2.isCacheable()) {
                              if (!item2.trackType.isLiveStream()) {
                                   if (audioCacheService != null) {
                                        audioCacheService.download(item2.uri);
                                   } else {
                                        Intent msg = new Intent(
                                                  "com.mivorio.dev844351.app976472.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                  AudioCacheService.class);
                                        msg.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI",
                                                  item2.uri);
                                        msg.putExtra("com.mivorio.dev844351.app976472.extra.AUTOPLAY", false);
                                        startService(msg);
                                   }
                              }
                         }
                    }
                    break;
               case MENU_GROUP_ABORT_DOWNLOAD:
                    // Aborting needs the bound cache service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                         AudioItem item2 = playlist.getItem(itemIndex);
                         if (item2 != null) {
                              audioCacheService.cancelDownload(
                                        item2.uri);
                         }
                    }
                    break;
               case MENU_GROUP_DELETE:
                    if (playlist != null) {
                         AudioItem item2 = playlist.getItem(itemIndex);
                         if (item2 != null) {
                              // Deletes through the bound cache service, or through a DELETE
                              // intent when it is not bound.
                              if (audioCacheService != null) {
                                   audioCacheService.deleteCache(
                                             item2.uri);
                              } else {
                                   Intent msg = new Intent(
                                             "com.mivorio.dev844351.app976472.AudioCache.action.DELETE", null, getApplicationContext(),
                                             AudioCacheService.class);
                                   msg.putExtra("com.mivorio.dev844351.app976472.extra.FROM_URI",
                                             item2.uri);
                                   startService(msg);
                              }
                         }
                    }
                    break;
               // Play now and play next both just start the chosen track.
               case MENU_GROUP_PLAY_NOW:
                    // indicate which track to start playing
                    playTrack(itemIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
               case MENU_GROUP_PLAY_NEXT:
                    // indicate which track to start playing
                    playTrack(itemIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAYLIST_PLAY_NEXT:
                    if (audioService != null && playlist != null) {
                         final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                         // Acts only when the chosen row is the current track of the playlist the
                         // service holds, sending pause for this group and stop for the next one.
                         if (same && playlist.isCurrentIndex(itemIndex)) {
                              audioService.retryCount = 0;
                              audioService.setAutoResume(false);
                              final Intent intent =
                                        new Intent(audioService.getPauseAction(), null,
                                                  Audio611874.this, audioService.getClass());
                              startService(intent);
                         }
                    }
                    break;
               case MENU_GROUP_PLAYLIST_PLAY_LAST:
                    if (audioService != null && playlist != null) {
                         final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                         if (same && playlist.isCurrentIndex(itemIndex)) {
                              audioService.retryCount = 0;
                              audioService.setAutoResume(false);
                              final Intent intent =
                                        new Intent(audioService.getStopAction(), null,
                                                  Audio611874.this, audioService.getClass());
                              startService(intent);
                         }
                    }
                    break;
               case MENU_GROUP_PLAYLIST_PLAY_NOW:
                    if (audioService != null && playlist != null) {
                         final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                         boolean restart;
                         // Restart when the row is the service's current track: seek to 0 and
                         // reset its cache progress. Otherwise only the cache progress is reset,
                         // and only with a bound cache service; with neither, nothing changes and
                         // the list is not redrawn.
                         if (same && playlist.isCurrentIndex(itemIndex)) {
                              restart = true;
                         } else {
                              restart = false;
                         }
                         if (restart) {
                              consumed = true;
                              audioService.retryCount = 0;
                              audioService.setAutoResume(false);
                              audioService.seekTo(0);
                              if (audioCacheService != null) {
                                   audioCacheService.setEntryProgress(
                                             playlist.getUri(itemIndex),
                                             0);
                              }
                         } else if (audioCacheService != null) {
                              audioCacheService.setEntryProgress(
                                        playlist.getUri(itemIndex),
                                        0);
                              consumed = true;
                         }
                         if (consumed) {
                              // refresh to move icon to current item
                              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                              if (adapter != null) {
                                   adapter.notifyDataSetChanged();
                              }
                         }
                    }
                    break;
               default:
                    return super.onContextItemSelected(item);
               }
               // Every handled group reports consumed, whatever its branch did.
               return true;
          }
          return super.onContextItemSelected(item);
     }

     /**
      * Entry point for the ringtone, notification and alarm actions once WRITE_SETTINGS is
      * available. type is a MENU_GROUP_* value and doubles as the permission request code.
      * itemIndex is the playlist index.
      */
     private void requestStoragePermission(int type, int itemIndex) {
          pendingPermissionType = type;
          pendingPermissionIndex = itemIndex;
          // Not granted: explain first when the system asks for a rationale, else request at once,
          // with the grant arriving in onRequestPermissionsResult keyed by the type. Granted:
          // apply the sound now and clear the pending state.
          if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                         // Should we show an explanation?
                         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                              showPermissionDialog(getString(R.string.file_save_permission_request),
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                 switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                          ActivityCompat.requestPermissions(Audio611874.this,
                                                                    new String[] {
                                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                    },
                                                                    pendingPermissionType);
                                                          break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                          // Cancel or any other button drops the pending
                                                          // action.
                                                          pendingPermissionType = -1;
                                                          pendingPermissionIndex = -1;
                                                          break;
                                                 }
                                            }
                                    }, new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                              pendingPermissionType = -1;
                                              pendingPermissionIndex = -1;
                                         }
                                    }
                                    );
                         } else {
                              // No explanation needed, we can request the permission.
                              ActivityCompat.requestPermissions(this,
                                        new String[] {
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                   type);
                         }
          } else {
               // we already have permission
                         switch (type) {
                         case MENU_GROUP_RINGTONE:
                              // Maps each group to its RingtoneManager type; any other type only
                              // clears the pending state.
                              setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                              break;
                         case MENU_GROUP_NOTIFICATION:
                              setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                              break;
                         case MENU_GROUP_ALARM:
                              setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                              break;
                         }
                         pendingPermissionType = -1;
                         pendingPermissionIndex = -1;

          }
     }

     /**
      * Both buttons share one listener, which tells them apart through which; back presses and
      * outside taps go to the cancel listener.
      */
     private void showPermissionDialog(String message,
               DialogInterface.OnClickListener listener,
               DialogInterface.OnCancelListener cancelListener) {
          // Instantiate an AlertDialog.Builder with its constructor
          AlertDialog.Builder builder = new AlertDialog.Builder(this);

          // Set the dialog basic params
          builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener);
          // Start the dialog
          builder.create().show();
     }

     /**
      * requestCode is the MENU_GROUP_* value passed as type. The playlist index comes from
      * pendingPermissionIndex, not from the callback.
      */
     @Override
     public void onRequestPermissionsResult(int requestCode,
               String[] permissions, int[] grantResults) {
          switch (requestCode) {
          case MENU_GROUP_RINGTONE:
               // An empty grantResults, as when the request is interrupted, counts as refused.
               if (grantResults.length > 0
                         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                              setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
          case MENU_GROUP_NOTIFICATION:
               if (grantResults.length > 0
                         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                              setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
          case MENU_GROUP_ALARM:
               if (grantResults.length > 0
                         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                              setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
          default:
               // Other request codes go to MivorioActivity, but the pending state below is cleared
               // for them as well.
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
               break;
          }
          pendingPermissionType = -1;
          pendingPermissionIndex = -1;
     }

     /**
            * Requests permission to change settings
            */
     private void requestWriteSettingsPermission(final int type, int itemIndex) {
          pendingPermissionType = type;
          pendingPermissionIndex = itemIndex;
          // OK opens the system screen for this package's write-settings access; the outcome is
          // checked in onActivityResult through canWriteSettings, not through the result code.
          showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                   final Intent intent =
                                             new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                   intent.setData(Uri.parse("package:com.mivorio.dev844351.app976472"));
                                   startActivityForResult(intent, REQUEST_ALLOW_MODIFY_SYSTEM_SETTINGS);
                                   break;
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                   pendingPermissionType = -1;
                                   pendingPermissionIndex = -1;
                                   break;
                              }
                         }
                    },
                    new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                              pendingPermissionType = -1;
                              pendingPermissionIndex = -1;
                         }
                    });

     }

     private boolean canWriteSettings() {
          // Before Android 6.0 (API 23) WRITE_SETTINGS has no runtime check, so it counts as
          // granted.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               return Settings.System.canWrite(this);
          } else {
               return true;
          }
     }

     /**
      * True while the track-info dialog is open; its OK and cancel clear it, and it is saved so a
      * recreated screen knows the dialog was showing.
      */
     boolean showingTrackInfo;
        /**
         * Item whose track-info lookup is running; onPrepareDialog for the progress dialog reads
         * it, and it is saved as a Parcelable across recreation.
         */
        AudioItem pendingTrackItem;
        /**
         * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
         */
        MetadataTask metadataTask;
        /**
         * Uri of the last live stream whose status page gave no info; isNewHtml compares against
         * it so that stream is not fetched again. It is volatile because a task callback writes
         * it.
         */
        volatile String lastBadHtml;
        /**
         * Texts onPrepareDialog puts in the info dialog; a null or empty text hides its section.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Saved scroll offset of the dialog's scroll view, applied after layout.
         */
        int trackInfoScrollY;
        /**
         * Inflated in onCreateDialog and reused for every showing of the info dialog.
         */
        private View trackInfoView;

     /**
      * Ends the lookup at once on the calling thread, then on the UI thread closes the progress
      * dialog, builds the stream title and status texts and opens the info dialog. Example: title
      * "Radio" with current song "Tune" gives "Radio", two line separators, then "Tune".
      */
     private void showTrackInfo(final AudioItem item, final AudioInfo metadata) {
          metadataTask = null;
          pendingTrackItem = null;
          if (handler != null) {
               handler.post(new Runnable() {
                    @Override
                    public void run() {
                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                         // No metadata or the shared empty AudioInfo shows only the item title,
                         // with no status section.
                         if (metadata == null || metadata == AudioInfo.empty()) {
                              trackInfoTitle = item.title;
                              trackInfoShoutcast = "";
                         } else {
                              final String lineSeparator = System.getProperty("line.separator");
                              if (metadata.getCurrentSong().length() > 0) {
                                   trackInfoTitle = item.title + lineSeparator +
                                                            lineSeparator +
                                                            metadata.getCurrentSong();
                              } else {
                                   trackInfoTitle = item.title;
                              }
                              // Status lines in order: online or offline (any nonzero streamStatus
                              // is online), current and unique listeners, peak, maximum, bitrate.
                              trackInfoShoutcast =
                                        getString((metadata.streamStatus != 0) ? R.string.metadata_status_online
                                                                    : R.string.metadata_status_offline)
                                             + lineSeparator
                                             + getString(R.string.metadata_current_listeners,
                                                   metadata.currentListeners, metadata.uniqueListeners)
                                             + lineSeparator +
                                             getString(R.string.metadata_peak_listeners,
                                                   metadata.peakListeners) + lineSeparator +
                                             getString(R.string.metadata_max_listeners,
                                                   metadata.maxListeners) + lineSeparator +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                         }
                         // Streams supply no artist, album, year or genre, so those sections are hidden.
                         showingStreamInfo = true;
                         trackInfoArtist = "";
                         trackInfoAlbum = "";
                         trackInfoYear = "";
                         trackInfoDescription = item.description;
                         trackInfoScrollY = 0;
                         showingTrackInfo = true;
                         showDialog(DIALOG_TRACK_INFO);
                         isNewHtml(item.uri);
                    }
               });
          }
     }

     /**
      * A null uri counts as not new, so onPrepareDialog shows the title-only info instead of
      * fetching.
      */
     private boolean isNewHtml(String uri) {
          if (uri != null) {
               return !uri.equals(lastBadHtml);
          } else {
               return false;
          }
     }

     /**
      * A screen built on this one starts its own track-info callbacks for the item here (through
      * lookUpTrackInfo) and returns true; this screen does the lookup inline and returns false.
      */
     boolean requestTrackInfo(AudioItem item) {
          return false;
     }

     /**
      * The track-info lookup of the screens built on this one, with their callbacks: a live stream
      * reports its status page to streamListener; a stream whose page failed before runs
      * failedBefore; an asset or another file reports its tags to metadataListener; an asset that
      * can't be opened runs cannotOpen. The runnables run on the UI thread.
      */
     void lookUpTrackInfo(AudioItem item, StreamInfoTask.Listener streamListener,
               MetadataTask.Listener metadataListener, Runnable failedBefore, Runnable cannotOpen) {
          pendingTrackItem = item;
          if (item.trackType.isLiveStream()) {
               if (isNewHtml(item.uri)) {
                    final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                    metadataTask = streamTask;
                    streamTask.execute(item.uri);
               } else {
                    // A stream that failed before gets the failedBefore runnable and no task is
                    // started.
                    handler.post(failedBefore);
               }
               return;
          }
          // Asset paths are prefixed with the playlist folder when one is set: folder "tracks" and
          // uri "a.mp3" open "tracks/a.mp3". A playlist must exist here.
          if (item.isAsset()) {
               String location = item.uri;
               final String folder = playlist.folder;
               if (folder != null && !"".equals(folder)) {
                    location = folder + "/" + location;
               }
               final AssetFileDescriptor afd;
               try {
                    // An unopenable asset clears the in-flight state before posting cannotOpen.
                    afd = getAssets().openFd(location);
               } catch (final IOException e) {
                    metadataTask = null;
                    pendingTrackItem = null;
                    handler.post(cannotOpen);
                    return;
               }
               final AssetMetadataTask task = new AssetMetadataTask(metadataListener);
               metadataTask = task;
               task.execute(afd);
               return;
          }
          final UriMetadataTask uriTask = new UriMetadataTask(metadataListener);
          metadataTask = uriTask;
          uriTask.execute(item.uri);
     }

     // The steps the screens' track-info callbacks share.

     /** Shows a live stream's status (or just the item title when info is null). */
     static void handleAudioInfo(Audio611874 screen, AudioItem item, AudioInfo info) {
          screen.showTrackInfo(item, info);
     }

     /**
      * Blanks the info dialog's texts, so nothing of an earlier track is left where a callback
      * writes none (year and stream status on the screens built on this one).
      */
     static void clearTrackInfo(Audio611874 screen) {
          screen.showingStreamInfo = false;
          screen.trackInfoTitle = "";
          screen.trackInfoArtist = "";
          screen.trackInfoAlbum = "";
          screen.trackInfoYear = "";
          screen.trackInfoShoutcast = "";
          screen.trackInfoDescription = "";
     }

     /** The info dialog opens scrolled to its top. */
     static void resetDisplay(Audio611874 screen) {
          screen.trackInfoScrollY = 0;
     }

     /** The lookup behind the progress dialog is over: nothing is left in flight. */
     static void hideProgress(Audio611874 screen) {
          screen.metadataTask = null;
          screen.pendingTrackItem = null;
     }

     /**
      * Ids for the activity-managed dialogs shown with showDialog and discarded with removeDialog.
      */
     static final int DIALOG_TRACK_INFO = 2;
     static final int DIALOG_GETTING_TRACK_INFO = 3;

     @Override
     protected Dialog onCreateDialog(int id) {
          Dialog dialog;
          switch (id) {
          // The progress dialog is removed after each lookup, so it is rebuilt on the next
          // showDialog; cancelling it stops a running lookup.
          case DIALOG_GETTING_TRACK_INFO:
               final ProgressDialog pd = new ProgressDialog(this);
               dialog = pd;
               pd.setMessage(getString(R.string.getting_track_info));
               pd.setIndeterminate(true);
               pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                         // With no task running, cancelling just closes the dialog and leaves it
                         // cached.
                         if (metadataTask != null) {
                              metadataTask.cancel(true);
                              metadataTask = null;
                              pendingTrackItem = null;

                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                         }
                    }
               });
               break;
          case DIALOG_TRACK_INFO:
               // Inflated without a parent; the field lets onPrepareDialog and onSaveInstanceState
               // reach its views.
               trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
               dialog = new AlertDialog.Builder(this)
                             .setCancelable(true)
                                  .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                       @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                             // Both OK and cancel mark the dialog closed, so
                                             // onSaveInstanceState no longer records it as open.
                                             showingTrackInfo = false;
                                        }
                                   }
                             )
                                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                       @Override
                                        public void onCancel(DialogInterface dialog) {
                                             showingTrackInfo = false;
                                        }
                                   }
                             )
                                  .create();
               break;
          default:
               dialog = super.onCreateDialog(id);
               break;
          }
          return dialog;
     }

     /** The title the track-info dialog shows; a screen whose callbacks keep more may override it. */
     String getTrackInfoTitle() {
          return trackInfoTitle;
     }

     /** The genre the track-info dialog shows; none here, a screen whose callbacks keep one gives it. */
     String getTrackInfoGenre() {
          return null;
     }

     /** True when the dialog shows a stream's status, which has no genre. */
     private boolean showingStreamInfo;

     /**
      * Runs before every showing of a managed dialog. For the info dialog it fills each section
      * from the stored texts; for the progress dialog it starts the lookup for pendingTrackItem.
      */
     @Override
     protected void onPrepareDialog(int id, Dialog dialog) {
          super.onPrepareDialog(id, dialog);
          if (id == DIALOG_TRACK_INFO) {
               // An info dialog shown while showingTrackInfo is false, or before its view exists,
               // is left as it is.
               if (!showingTrackInfo || trackInfoView == null) {
                    return;
               }
               // Title
               TextView tv;
               tv = trackInfoView.findViewById(R.id.title_text);
               final String title = getTrackInfoTitle();
               if (tv != null) {
                    if (title != null && title.length() > 0) {
                         tv.setText(title);
                    } else {
                         tv.setText(getString(R.string.track_has_no_title));
                    }
               }
               // Artist
               View v1;
               View v2;
               TextView tv1;
               v1 = trackInfoView.findViewById(R.id.artist_heading);
               v2 = trackInfoView.findViewById(R.id.artist_line);
               tv1 = trackInfoView.findViewById(R.id.artist_text);
               // A section's heading, divider and text are shown together only for non-empty text
               // and hidden together otherwise; the same pattern repeats for each section below.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null) {
                         v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                         tv1.setText(trackInfoArtist);
                         tv1.setVisibility(View.VISIBLE);
                    }
               } else {
                    if (v1 != null) {
                         v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                         tv1.setVisibility(View.GONE);
                    }
               }
               // Album
               v1 = trackInfoView.findViewById(R.id.album_heading);
               v2 = trackInfoView.findViewById(R.id.album_line);
               tv1 = trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null) {
                         v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                         tv1.setText(trackInfoAlbum);
                         tv1.setVisibility(View.VISIBLE);
                    }
               } else {
                    if (v1 != null) {
                         v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                         tv1.setVisibility(View.GONE);
                    }
               }
               // Year
               v1 = trackInfoView.findViewById(R.id.year_heading);
               v2 = trackInfoView.findViewById(R.id.year_line);
               tv1 = trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null) {
                         v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                         tv1.setText(trackInfoYear);
                         tv1.setVisibility(View.VISIBLE);
                    }
               } else {
                    if (v1 != null) {
                         v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                         tv1.setVisibility(View.GONE);
                    }
               }
               // Genre
               final String genre = showingStreamInfo ? null : getTrackInfoGenre();
               v1 = trackInfoView.findViewById(R.id.genre_heading);
               v2 = trackInfoView.findViewById(R.id.genre_line);
               tv1 = trackInfoView.findViewById(R.id.genre_text);
               if (genre != null && genre.length() > 0) {
                    if (v1 != null) {
                         v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                         tv1.setText(genre);
                         tv1.setVisibility(View.VISIBLE);
                    }
               } else {
                    if (v1 != null) {
                         v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                         tv1.setVisibility(View.GONE);
                    }
               }
               // Shoutcast
               v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
               v2 = trackInfoView.findViewById(R.id.shoutcast_line);
               tv1 = trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null) {
                         v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                         tv1.setText(trackInfoShoutcast);
                         tv1.setVisibility(View.VISIBLE);
                    }
               } else {
                    if (v1 != null) {
                         v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                         tv1.setVisibility(View.GONE);
                    }
               }
               // Description
               v1 = trackInfoView.findViewById(R.id.description_heading);
               v2 = trackInfoView.findViewById(R.id.description_line);
               tv1 = trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null) {
                         v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                         tv1.setText(trackInfoDescription);
                         tv1.setVisibility(View.VISIBLE);

                         final ScrollView sv =
                                   trackInfoView.findViewById(R.id.scrollview);
                         if (sv != null) {
                              // Posted so the scroll happens after layout, when the content has a
                              // height to scroll; it runs only when the description section is
                              // shown.
                              sv.post(new Runnable() {
                                   @Override
                                   public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                   }
                              });
                         }
                    }
               } else {
                    if (v1 != null) {
                         v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                         v2.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                         tv1.setVisibility(View.GONE);
                    }
               }

          } else if (id == DIALOG_GETTING_TRACK_INFO) {
               final AudioItem item = pendingTrackItem;
               if (item != null) {
                    // A screen built on this one that takes over the lookup returns true, and
                    // nothing else runs here.
                    if (requestTrackInfo(item)) {
                         return;
                    }
                    if (item.trackType.isLiveStream()) {
                         // A stream whose page has not failed before is fetched; a null result
                         // records its uri in lastBadHtml, so the next request for it skips the
                         // fetch.
                         if (isNewHtml(item.uri)) {
                              pendingTrackItem = item;
                              final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                                   @Override
                                   public void onStreamInfoLoaded(AudioInfo info) {
                                        if (info == null) {
                                             // remember the page that could not be parsed
                                             lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                   }
                              };
                              final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                              metadataTask = streamTask;
                              streamTask.execute(new String[] {item.uri});
                              return;
                         }
                         // A stream that failed before shows its title only.
                         showTrackInfo(item, AudioInfo.empty());
                         return;
                    }
                    pendingTrackItem = item;
                    final MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                         @Override
                         public void onMetadataLoaded(final AudioItem metadata) {
                              // Clears the in-flight state on the callback's thread, then updates
                              // texts and dialogs on the UI thread.
                              metadataTask = null;
                              pendingTrackItem = null;
                              if (handler != null) {
                                   handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                             removeDialog(DIALOG_GETTING_TRACK_INFO);
                                             // Without metadata the item's own fields fill the
                                             // dialog; the description always comes from the item.
                                             final AudioItem source = metadata != null ? metadata : item;
                                             trackInfoTitle = source.title;
                                             trackInfoArtist = source.artist;
                                             trackInfoAlbum = source.album;
                                             trackInfoYear = source.year;
                                             trackInfoShoutcast = "";
                                             trackInfoDescription = item.description;
                                             trackInfoScrollY = 0;
                                             showingTrackInfo = true;
                                             showDialog(DIALOG_TRACK_INFO);
                                        }
                                   });
                              }
                         }
                    };
                    if (item.isAsset()) {
                         final AssetMetadataTask task =
                                   new AssetMetadataTask(metadataListener);
                         metadataTask = task;
                         try {
                              String location = item.uri;
                              final String folder = playlist.folder;
                              if (folder != null && !"".equals(folder)) {
                                   location = folder + "/" + location;
                              }
                              // An asset that cannot be opened only closes the progress dialog; no
                              // info dialog follows.
                              task.execute(new AssetFileDescriptor[] {getAssets().openFd(location)});
                              return;
                         } catch (final IOException e) {
                              e.printStackTrace();
                              metadataTask = null;
                              pendingTrackItem = null;
                              if (handler != null) {
                                   handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                             removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                   });
                              }
                              return;
                         }
                    }
                    final UriMetadataTask uriTask = new UriMetadataTask(metadataListener);
                    metadataTask = uriTask;
                    uriTask.execute(new String[] {item.uri});
                    return;
               }
               // No pending item: close the progress dialog and report the missing playlist.
               if (handler != null) {
                    handler.post(new Runnable() {
                         @Override
                         public void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              Toast.makeText(Audio611874.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                   .show();
                         }
                    });
               }
          }
     }

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent intent) {
          // Back from the system settings screen: if writing is now allowed and an action is
          // pending, continue to the storage step; otherwise drop the pending action.
          if (requestCode == REQUEST_ALLOW_MODIFY_SYSTEM_SETTINGS) {
               if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                         requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
               } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
               }
          }
          super.onActivityResult(requestCode, resultCode, intent);
     }

     /**
            * Sets the selected file as a ringtone
            *
            * @param index index in the playlist
            * @param type  the ringtone type
            */
     private void setAsRingtone(int index, int type) {
          // Checks run in order: mounted storage, playlist, valid index, not a live stream, and
          // telephony for the ringtone type only. Each failure shows a toast and stops; success
          // hands item, playlist folder and type to SetRingtoneService, whose broadcasts
          // SetRingtoneReceiver is registered for.
          if (!isExternalStorageMounted()) {
               Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                 getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
               return;
          }
          if (playlist == null) {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
          }
          AudioItem item;
          if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
          } else {
               item = null;
          }
          if (item == null) {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
               return;
          }
          if (item.trackType.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                 getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
               return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
               return;
          }
          // Set selected track as ringtone
          final Intent intent =
                    new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
          intent.putExtra("com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
     }

     /**
      * Only the three RingtoneManager types used in this class are accepted; any other throws
      * IllegalArgumentException.
      */
     private String getRingtoneTypeName(int type) {
          switch (type) {
          case RingtoneManager.TYPE_ALARM:
               return getString(R.string.alarm_sound);
          case RingtoneManager.TYPE_NOTIFICATION:
               return getString(R.string.notification_sound);
          case RingtoneManager.TYPE_RINGTONE:
               return getString(R.string.ringtone);
          default:
               throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
          }
     }

     private static boolean isExternalStorageMounted() {
          // Only MEDIA_MOUNTED counts; a read-only mount does not.
          return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
     }

     /**
      * Context menu group ids; RINGTONE, NOTIFICATION and ALARM also serve as permission request
      * codes, so they must stay distinct from each other and from
      * REQUEST_ALLOW_MODIFY_SYSTEM_SETTINGS.
      */
     private static final int MENU_GROUP_RINGTONE = 1;
     private static final int MENU_GROUP_NOTIFICATION = 2;
     private static final int MENU_GROUP_ALARM = 3;
     private static final int MENU_GROUP_SHARE = 4;
     private static final int MENU_GROUP_TRACK_INFO = 6;
     private static final int MENU_GROUP_PLAYLIST_PLAY_NOW = 18;
     private static final int MENU_GROUP_PLAYLIST_PLAY_NEXT = 16;
     private static final int MENU_GROUP_PLAYLIST_PLAY_LAST = 17;
     private static final int MENU_GROUP_PLAY_NOW = 14;
     private static final int MENU_GROUP_PLAY_NEXT = 15;
     private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
     private static final int MENU_GROUP_QUEUE_DOWNLOAD_PLAY = 11;
     private static final int MENU_GROUP_ABORT_DOWNLOAD = 13;
     private static final int MENU_GROUP_DELETE = 19;

     private boolean hasTelephony() {
          TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a
          // Wi-Fi-only tablet, does not.
          return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
     }

     /**
           * Screen rotation (e.g. Surface.ROTATION_*)
           */
     private int screenRotation = -1;

     /**
      * Dispatches the player buttons by view id; every playback command goes to the service as a
      * start-service intent built from its action getters, and does nothing while no service is
      * bound.
      */
     @Override
     public void onClick(View view) {
          if (view != null) {
               final int id = view.getId();
               // Play hands the service this playlist and its current index, or 0 without a
               // playlist.
               if (id == R.id.play) {
                    if (audioService != null) {
                         audioService.setPlaylist(playlist);
                         audioService.retryCount = 0;
                         final Intent intent =
                                   new Intent(audioService.getPlayAction(), null, Audio611874.this,
                                             audioService.getClass());
                         intent
                                  .putExtra(
                                       "com.mivorio.dev844351.app976472.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                         intent.putExtra("com.mivorio.dev844351.app976472.extra.PLAYER_TYPE", 0);

                         startService(intent);
                         getEventKey();
                         getActivityTitleForAnalytics();
                    }
               } else if (id == R.id.pause) {
                    if (audioService != null) {
                         final Intent intent =
                                   new Intent(audioService.getPauseAction(), null, Audio611874.this, audioService.getClass());
                         startService(intent);
                    }
               } else if (id == R.id.stop) {
                    if (audioService != null) {
                         final Intent intent =
                                   new Intent(audioService.getStopAction(), null, Audio611874.this, audioService.getClass());
                         startService(intent);
                    }
               } else if (id == R.id.prev) {
                    // When the service plays this playlist, prev and next go to the service;
                    // otherwise only the screen's selection moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent =
                                   new Intent(audioService.getPreviousAction(), null, Audio611874.this,
                                             audioService.getClass());
                         startService(intent);
                    } else if (playlist != null) {
                         playlist.previous();

                         final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                         if (adapter != null) {
                              adapter.notifyDataSetChanged();
                         }
                    } else {
                         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
               } else if (id == R.id.next) {
                   if (isPlayingCurrentPlaylist()) {
                        final Intent intent =
                                   new Intent(audioService.getNextAction(), null, Audio611874.this,
                                             audioService.getClass());
                         startService(intent);
                    } else if (playlist != null) {
                         playlist.next(Playlist.SelectionSource.MANUAL);

                         final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                         if (adapter != null) {
                              adapter.notifyDataSetChanged();
                         }
                    } else {
                         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
               } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
                    // toast.
                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                         applyShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                    } else {
                         applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                    }
               } else if (id == R.id.indicator_repeat) {
                    final Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                    // toast.
                    switch (mode) {
                    case ONE_TRACK:
                         applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                   getString(R.string.repeating_all_songs));
                         break;
                    case OFF:
                         applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                   getString(R.string.repeating_current_song));
                         break;
                    case ALL_TRACKS:
                         applyRepeatMode(Playlist.RepeatMode.OFF,
                                   getString(R.string.repeat_is_off));
                         break;
                    }
               }
          }
     }

     /**
      * Swaps the refresh item for a progress view; before the menu exists it only records the
      * request in startProgressPending.
      */
     private void startRefreshIndicator() {
          if (refreshMenuItem != null) {
               android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
               startProgressPending = false;
          } else {
               startProgressPending = true;
          }
     }

     private void stopRefreshIndicator() {
          // Restores the plain refresh icon when the item exists.
          if (refreshMenuItem != null) {
               android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
          }
          startProgressPending = false;
     }

     /**
            * Refresh the player component user interface
            */
     private void refreshPlaybackUi() {
          // get the seek bar
          seekBar = findViewById(R.id.seekbar);
          // Nothing is updated without a seek bar in the layout, the play and pause buttons
          // included.
          if (seekBar != null) {
               // With no service or another playlist playing, the player is reset to 0:00, no
               // track and play visible, and the list is redrawn.
               if (audioService == null || !isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    setPlayPauseVisibility(false);
                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopTimeBlink();
                    final RecyclerView.Adapter adapter = recyclerView
                                                               .getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
                    return;
               }

               seekBar.setEnabled(true);

               // Max, progress and times are read only once the service has a prepared track;
               // values go through TimeFormatter, with -1 shown as 0:00.
               if (audioService.isPrepared()) {
                    // update the max progress
                    int seekBarMax = audioService.getDuration();
                    seekBar.setMax(seekBarMax);

                    // restore the title
                    if (trackTitleView == null || statusText == null || statusText
                              .equals(getString(R.string.no_track))) {
                         // The title is replaced only when there is no cached view or the current
                         // text is the no-track text, so a newer broadcast title is kept.
                         setTrackTitle(audioService.getNowPlayingText());
                    }

                    // set the current progress
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                         seekBar.setProgress(progress);
                         // set the current position
                         setCurrentTime(TimeFormatter.format(progress));
                    } else {
                         seekBar.setProgress(0);
                         // set the current position
                         setCurrentTime("0:00");
                    }

                    // set the total time
                    seekBarMax = audioService.getDuration();
                    if (seekBarMax != -1) {
                         // set the total time
                         setTotalTime(TimeFormatter.format(seekBarMax));
                    } else {
                         setTotalTime("0:00");
                    }

                    // Starts the one-second progressUpdater chain only while playing.
                    if (audioService.isPlaying()) {
                         // start updating the progress
                         seekBar.postDelayed(progressUpdater, 1000);
                    }
               } else {
                    // make sure progress is reset
                    seekBar.setProgress(0);
               }
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                              boolean fromUser) {
                         // Only user drags seek, and only when the service plays this playlist;
                         // the time label follows the drag either way.
                         if (fromUser && audioService != null) {
                              if (isPlayingCurrentPlaylist()) {
                                   audioService
                                        .seekTo(progress);
                              }
                              setCurrentTime(TimeFormatter.format(progress));
                         }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
               });
               // The pause button shows only while the service plays this playlist.
               setPlayPauseVisibility(audioService.isPlaying());
          } // seekBar != null
     }

     /**
      * Asks the manager to load the screen's playlist file if it is no older than
      * maxAgeMilliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      */
     private void loadPlaylist(final long maxAgeMilliseconds) {
          final Intent intent = new Intent(
                    playlistManagerPrefix() + "action.LOAD", null,
                    Audio611874.this,
                    playlistManagerClass());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.FILENAME", playlistFilename());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMilliseconds);
          startService(intent);
     }

     /**
      * Puts the screen's playlist where the manager reads it, then asks for a SAVE to
      * playlistFilename; the answer is PLAYLIST_SAVED or ERROR.
      */
     private void savePlaylist() {
          final Intent intent = new Intent(
                    playlistManagerPrefix() + "action.SAVE", null,
                    Audio611874.this,
                    playlistManagerClass());
          intent.putExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.FILENAME", playlistFilename());
          setManagerPlaylist(playlist);
          startService(intent);
     }

     /**
            * Shows the correct version of play/pause buttons
            *
            * @param isPlaying true if button is playing
            */
     private void setPlayPauseVisibility(boolean isPlaying) {
          // Exactly one of play and pause is visible; pause needs both playing and this playlist
          // being the service's.
          final boolean usePause = isPlaying && isPlayingCurrentPlaylist();
          if (playButton == null) {
               playButton = findViewById(R.id.play);
          }
          if (playButton != null) {
               if (usePause) {
                    playButton.setVisibility(View.GONE);
               } else {
                    playButton.setVisibility(View.VISIBLE);
               }
          }
          if (pauseButton == null) {
               pauseButton = findViewById(R.id.pause);
          }
          if (pauseButton != null) {
               if (usePause) {
                    pauseButton.setVisibility(View.VISIBLE);
               } else {
                    pauseButton.setVisibility(View.GONE);
               }
          }
     }

     /**
            * @param mode can be either PlaylistMode.SHUFFLE or PlaylistMode.SEQUENTIAL
            */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
          final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
          if (shuffleButton == null) {
               return;
          }
          // Shuffle on keeps the drawable and takes the primary tint; off or any other mode sets
          // the plain shuffle drawable with the secondary tint.
          switch (mode) {
          case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources()
                                                 .getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
          case SHUFFLE:
               shuffleButton.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
          default:
               shuffleButton.setImageDrawable(getResources()
                                                 .getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
          }
     }
     /**
            * @param mode can be either RepeatMode.OFF, RepeatMode.ONE_TRACK or
            *             RepeatMode.ALL_TRACKS
            */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
          final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
          if (repeatIcon == null) {
               return;
          }
          // ONE_TRACK uses its own drawable; ONE_TRACK and ALL_TRACKS take the primary tint, OFF
          // and any other mode the secondary.
          switch (mode) {
          case OFF:
               repeatIcon.setImageDrawable(getResources()
                                              .getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
          case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources()
                                              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
          case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources()
                                              .getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

               repeatIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
          default:
               repeatIcon.setImageDrawable(getResources()
                                              .getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
          }
     }
     /**
            * Shows a toast or replaces the currently visible toast
            *
            * @param text message to be shown
            */
     private void showToast(String text) {
          // Null or empty text is ignored.
          if (text == null || text.length() <= 0) {
               return;
          }
          if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (toast != null) {
               toast.setText(text);
               toast.show();
          }
     }

     private void setTotalTime(String totalTime) {
          // The view is looked up lazily and cached for later calls.
          if (totalTimeView == null) {
               totalTimeView = findViewById(R.id.time_total);
          }
          if (totalTimeView != null) {
               totalTimeView.setText(totalTime);
          }
     }

     private void setCurrentTime(String currentTime) {
          if (currentTimeView == null) {
               currentTimeView = findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
               currentTimeView.setText(currentTime);
          }
     }

     private void setTrackTitle(final String title) {
          // statusText is updated even if the title view is missing.
          statusText = title;
          if (trackTitleView == null) {
               trackTitleView = findViewById(R.id.track_title);
          }
          if (trackTitleView != null) {
               trackTitleView.setText(title);
          }
     }

     private void stopTimeBlink() {
          // Acts only once the time view has been looked up, and leaves the time visible.
          if (timeBlinker != null && currentTimeView != null) {
               // reset the time blinker
               timeBlinker.stop();
               currentTimeView.setVisibility(View.VISIBLE);
          }
     }

     /**
      * Each run flips the current-time label between visible and invisible; it is started while
      * the service is paused on this playlist and stopped by stopTimeBlink or onStop.
      */
     private final Blinker timeBlinker = new Blinker(new Runnable() {
          @Override
          public void run() {
               if (currentTimeView != null) {
                    if (timeBlinkVisible) {
                         currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                         currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // invert flag
                    timeBlinkVisible = !timeBlinkVisible;
               }
          }
     });

    private boolean timeBlinkVisible = false;
    /**
     * Updates seek bar and time once, then reposts itself after 1000 ms while playing; with no
     * service or no seek bar the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
          @Override
          public void run() {
               if (audioService == null) {
                    return;
               }
               if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                         seekBar.setProgress(progress);
                         setCurrentTime(TimeFormatter.format(progress));
                    } else {
                         seekBar.setProgress(progress);
                         setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                         seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
               }
               isSeekTraceEnabled();
          }
     };

     public class AudioCacheServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
               isCacheSyncEnabled();
          }
     }

     /**
      * On connect it keeps the service, redraws, starts the blink if paused on this playlist,
      * reconciles the two playlists, runs pending autoplay and refreshes the mode icons.
      */
     private final ServiceConnection serviceConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder binder) {
               // The binder must be a ServiceBinder whose serviceRef yields the AudioService.
               audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
               serviceBound = true;
               refreshPlaybackUi();
               isSeekTraceEnabled();

               if (audioService != null && isPlayingCurrentPlaylist() &&
                         audioService.getState() == AudioService.State.Paused) {
                    if (timeBlinker != null) {
                         timeBlinker.start();
                    }
               }

               if (playlist != null && audioService != null) {
                    final Playlist svcPl = audioService.getPlaylist();
                    // An empty service gets this screen's playlist; a service already on the same
                    // playlist has its instance adopted, so screen and service share one object
                    // with one index and state. A service on another playlist is left alone.
                    if (svcPl == null || svcPl.size() == 0) {
                         audioService.setPlaylist(playlist);
                         audioService.retryCount = 0;
                         audioService.setAutoResume(isCacheSyncEnabled());
                    } else {
                         if (playlist.isSamePlaylist(svcPl)) {
                              playlist = svcPl;
                              audioService.retryCount = 0;
                              audioService.setAutoResume(isCacheSyncEnabled());
                              isCacheSyncEnabled();
                              final AudioItemAdapter adapter =
                                        (AudioItemAdapter) recyclerView.getAdapter();
                              if (adapter != null) {
                                   adapter.setPlaylist(svcPl);
                              }
                         }
                    }
                    isCacheSyncEnabled();
                    // Pending autoplay runs here when refreshPlaylistView found no service
                    // earlier; an explicit index wins over track 0.
                    if (autoPlayTrackIndex >= 0) {
                         playTrack(autoPlayTrackIndex);
                         autoPlayTrackIndex = -1;
                         autoPlayPending = false;
                    } else if (autoPlayPending) {
                         playTrack(0);
                         autoPlayPending = false;
                    }
               }

               updateModeIcons();
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
               // Only the flag changes; audioService keeps the last reference.
               serviceBound = false;
          }
     };

     private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder binder) {
               // On connect the cache service switches to audio_cache.dat and merges in this
               // screen's own cache file.
               audioCacheService =
                         (AudioCacheService) ((ServiceBinder) binder)
                              .serviceRef.get();
               cacheServiceBound = true;
               audioCacheService.setCurrentCache("audio_cache.dat");
               audioCacheService.loadAndMerge("Audio611874_cache.dat");
               isCacheSyncEnabled();
          }
          @Override
          public void onServiceDisconnected(ComponentName name) {
               cacheServiceBound = false;
               trackInfoLoader = null;
               isCacheSyncEnabled();
          }
     };

     /**
            * This class receives broadcast messages from the playback service.
            * This provides a UI that reflects state of the playback service.
            */
     public class AudioServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();
               // Broadcasts while the service plays another playlist are ignored entirely.
               if (!isPlayingCurrentPlaylist()) {
                    // bail if not current playlist
                    return;
               }
               if ("com.mivorio.dev844351.app976472.broadcast.STATE_CHANGED".equals(action)) {
                    final String playbackState =
                              intent.getStringExtra("com.mivorio.dev844351.app976472.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev844351.app976472.extra.PLAYER_TYPE", 0);

                    // A missing or unknown STATE extra makes valueOf throw.
                    switch (AudioService.State.valueOf(playbackState)) {
                    case Playing:
                         shouldRefreshUi();
                         refreshPlaybackUi();
                         setPlayPauseVisibility(true);
                         stopTimeBlink();
                         break;
                    // Stopped resets progress and time, shows play, and blanks the title unless it
                    // already shows the no-track text.
                    case Stopped:
                         if (seekBar == null) {
                              seekBar = findViewById(R.id.seekbar);
                         }
                         if (seekBar != null) {
                              seekBar.setProgress(0);
                         }
                         setCurrentTime("0:00");
                         setPlayPauseVisibility(false);
                         stopTimeBlink();
                         if (statusText != null && !statusText.equals(
                                   getString(R.string.no_track))) {
                              setTrackTitle("");
                         }
                         break;
                    // Paused shows play and blinks the time.
                    case Paused:
                         setPlayPauseVisibility(false);
                         if (timeBlinker != null) {
                              timeBlinker.start();
                         }
                         break;
                    // Preparing shows the new title and pause, with time and progress at zero.
                    case Preparing:
                         if (audioService != null) {
                              setTrackTitle(audioService.getNowPlayingText());
                         }
                         setPlayPauseVisibility(true);
                         stopTimeBlink();
                         if (seekBar != null) {
                              seekBar.setProgress(0);
                         }
                         setCurrentTime("0:00");
                         break;
                    default:
                         break;
                    }
                    // The list is redrawn after every state change.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
               } else if ("com.mivorio.dev844351.app976472.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar; without it they are dropped.
                    if (seekBar != null) {
                         final int seekPosition =
                                   intent.getIntExtra("com.mivorio.dev844351.app976472.extra.SEEK_POSITION", 0);

                         seekBar.setProgress(seekPosition);
                         // reset the current position
                         setCurrentTime(TimeFormatter.format(seekPosition));
                         return;
                    }
                    isSeekTraceEnabled();
               } else if ("com.mivorio.dev844351.app976472.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isTitleTraceEnabled();
                    String title = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no-track text; a stopped service blanks a real
                    // title instead.
                    if (title == null || title.length() == 0) {
                         title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() ==
                                     AudioService.State.Stopped &&
                                     statusText != null && !statusText.equals(
                         getString(R.string.no_track))) {
                         title = "";
                    }
                    setTrackTitle(title);
               } else if (!"com.mivorio.dev844351.app976472.broadcast.TRACK_CHANGED".equals(action)
                         && "com.mivorio.dev844351.app976472.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is registered but has no branch of its own; only ERROR reaches
                    // here, and its message becomes the title.
                    final String message = intent.getStringExtra("com.mivorio.dev844351.app976472.extra.ERROR_MESSAGE");
                    if (message != null) {
                         setTrackTitle(message);
                    }
               }
          }
     }

     public class SetRingtoneReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
               final String action = intent.getAction();
               if (!"com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    "com.mivorio.dev844351.app976472.SetRingtoneService.ERROR".equals(action);
               }
          }
     }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * current track, then redraws the list if any entry changed. The activity field must be set
     * before execute, since both phases read it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
          Audio611874 activity;

          @Override
          protected final void onPostExecute(Object result) {
               boolean changed = (Boolean) result;
               // Redraws only when something changed and the task was not cancelled.
               if (!isCancelled() && changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView
                                                              .getAdapter();
                    if (adapter != null) {
                         adapter.notifyDataSetChanged();
                    }
               }
          }

          @Override
          protected final Object doInBackground(Object[] params) {
               Playlist pl = activity.playlist;
               boolean changed = false;
               if (pl != null && activity.audioCacheService != null) {
                    // With downloads disabled every downloaded entry fails the file check below,
                    // since it needs both doDownload and an existing file.
                    boolean doDownload = DownloadSettings.isDownloadEnabled();
                    boolean doAutoDownload = DownloadSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                         final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                         // Outside the service's playlist AudioItem.empty() is used as the current
                         // item, so matches() finds no current row.
                         final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                         final int itemCount = activity.playlist.size();
                         for (int i = 0; i < itemCount && !isCancelled(); i++) {
                              final AudioItem item = activity.playlist.getItem(i);
                              if (item != null) {
                                   final String uri = item.uri;
                                   final boolean isCurrent = item.matches(currentItem);
                                   // check if we've downloaded it
                                   if (activity.audioCacheService.isDownloaded(uri)) {
                                        CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                        // Flagged entries whose file is gone lose the flag;
                                        // DOWNLOADED entries without the flag gain it if the file
                                        // exists, or drop back to NONE.
                                        if (ci.downloaded) {
                                             if (!(doDownload && activity.isCachedFileAvailable(ci.fileName))) {
                                                  activity.audioCacheService.setEntryFlag(uri, false);
                                                  changed = true;
                                             }
                                        } else if (ci.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                             if (doDownload && activity.isCachedFileAvailable(ci.fileName)) {
                                                  // ensure it's marked as download type
                                                  activity.audioCacheService.setEntryFlag(uri, true);
                                             } else {
                                                  activity.audioCacheService.setEntryStatus(uri, CacheItem.DownloadStatus.NONE);
                                             }
                                             changed = true;
                                        }
                                        CacheItem.DownloadStatus status = ci.status;
                                        // With auto-download on, a QUEUED cacheable non-live entry
                                        // is restarted; otherwise a PLAYING or STREAMING entry
                                        // that is not the service's current track becomes STOPPED.
                                        if (doAutoDownload && status == CacheItem.DownloadStatus.QUEUED) {
                                             // resume anything that's queued
                                             if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                                  activity.audioCacheService.download(item.uri);
                                             }
                                        } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                                  && (!isCurrentPlaylist || !isCurrent)) {
                                             // a playing or streaming entry that isn't current is marked as stopped
                                             activity.audioCacheService.setEntryStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                             changed = true;
                                        }
                                   }
                                   // match up the currently playing track
                                   if (isCurrentPlaylist && isCurrent) {
                                        // The current track's entry mirrors the service: STREAMING
                                        // or PLAYING while playing, PAUSED when paused; any other
                                        // state leaves it unchanged.
                                        if (activity.audioService.isPlaying()) {
                                             if (activity.audioService.isStreaming()) {
                                                  activity.audioCacheService.setEntryStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                             } else {
                                                  activity.audioCacheService.setEntryStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                             }
                                        } else {
                                             if (!activity.audioService.isPaused()) {
                                                  continue;
                                             }
                                             activity.audioCacheService.setEntryStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                        }
                                        changed = true;
                                   }
                              }
                         }
                    } else {
                         // Without a service only the file checks run.
                         final int itemCount = activity.playlist.size();
                         for (int i = 0; i < itemCount && !isCancelled(); i++) {
                              final AudioItem item = activity.playlist.getItem(i);
                              if (item != null) {
                                   final String uri = item.uri;
                                   // check if we've downloaded it
                                   if (activity.audioCacheService.isDownloaded(uri)) {
                                        CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                        if (ci.downloaded) {
                                             if (doDownload && activity.isCachedFileAvailable(ci.fileName)) {
                                                  continue;
                                             }
                                             activity.audioCacheService.setEntryFlag(uri, false);
                                        } else {
                                             if (ci.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                                  continue;
                                             }
                                             if (doDownload && activity.isCachedFileAvailable(ci.fileName)) {
                                                  // ensure it's marked as download type
                                                  activity.audioCacheService.setEntryFlag(uri, true);
                                             } else {
                                                  activity.audioCacheService.setEntryStatus(uri, CacheItem.DownloadStatus.NONE);
                                             }
                                        }
                                        changed = true;
                                   }
                              }
                         }
                    }
               }
               return changed;
          }

          @Override
          protected final void onCancelled() {
          }
     }

     /**
      * Handles results from the screen's playlist manager. A loaded or expanded playlist replaces
      * the activity's list, takes on the saved shuffle/repeat modes, and is merged into the
      * service.
      */
     public class PlaylistManagerReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {
               final String action = intent.getAction();
               if ((playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                    // isCurrent is decided before the playlist field is replaced: true when the
                    // service exists and holds either no playlist or the same one.
                    boolean isCurrent = true;
                    if (audioService == null
                              || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                         isCurrent = false;
                    }

                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                    final Playlist pl =
                              getManagerPlaylist();
                    if (pl != null) {
                         playlist = pl;
                         playlist.repeatMode =
                                   repeatMode;
                         playlist.playlistMode =
                                   shuffleMode;
                         // The loaded list is merged into the service, shown, and saved back
                         // through the manager.
                         mergePlaylist(playlist);
                         refreshPlaylistView();
                         updateModeIcons();

                         savePlaylist();

                         if (isCurrent) {
                              audioService.setPlaylist(playlist);
                              audioService.retryCount = 0;
                         }

                         shouldRefreshUi();
                         refreshPlaybackUi();
                         isSeekTraceEnabled();
                         if (audioService != null && isPlayingCurrentPlaylist() &&
                                   audioService.getState() == AudioService.State.Paused) {
                              if (timeBlinker != null) {
                                   timeBlinker.start();
                              }
                         }
                         isCacheSyncEnabled();
                    }
               } else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                    // The manager could not deliver a file within the age limit, so the playlist
                    // is rebuilt from the arrays.
                    expandPlaylist();
               } else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                    boolean isCurrent = true;
                    if (audioService == null
                              || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                         isCurrent = false;
                    }

                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                    final Playlist pl =
                              getManagerPlaylist();
                    if (pl != null) {
                         playlist = pl;
                         playlist.repeatMode =
                                   repeatMode;
                         playlist.playlistMode =
                                   shuffleMode;
                         mergePlaylist(playlist);
                         refreshPlaylistView();
                         updateModeIcons();

                         if (isCurrent) {
                              audioService.setPlaylist(playlist);
                              audioService.retryCount = 0;
                         }
                         isCacheSyncEnabled();
                    }

                    // The indicator stops even when the manager has no playlist to give.
                    stopRefreshIndicator();
               } else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
               } else if ((playlistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                    final String rawStatus = intent.getStringExtra("com.mivorio.dev844351.app976472.PlaylistManager.extra.STATUS");
                    if (rawStatus != null) {
                         // valueOf throws IllegalArgumentException for a status string that is not
                         // a LoadStatus name. Only ERROR_EXPANDING has a visible effect: it
                         // ends the refresh indicator that expandPlaylist started.
                         final LoadStatus status = LoadStatus.valueOf(rawStatus);
                         switch (status) {
                         case ERROR_LOADING:
                              break;
                         case ERROR_EXPANDING:
                              stopRefreshIndicator();
                              break;
                         case ERROR_SAVING:
                              break;
                         default:
                              break;
                         }
                    }
               }
          }
     }

     private TrackInfoLoader trackInfoLoader;

    /**
     * Carries the service's playback position over to a freshly loaded copy of the same playlist
     * and hands that copy to the service. A service holding a different playlist is left
     * untouched; one holding no playlist simply receives pl.
     */
    private void mergePlaylist(Playlist pl) {
          if (audioService != null && pl != null) {
               final Playlist svcPl = audioService.getPlaylist();
               if (svcPl != null) {
                    Playlist.checkState();
                    // don't merge with self
                    if (!svcPl.isSameInstance(playlist)) {
                         // don't merge with different playlist
                         if (!svcPl.isSamePlaylist(pl)) {
                              return;
                         }
                         int index = svcPl.getCurrentIndex();
                         // The service's own index is kept only if it still points at the
                         // service's current item; otherwise the item is searched in pl, first as
                         // an item, then by uri. Example: the service plays the row with uri u at
                         // index 3 while pl lists it at 5, so pl's index becomes 5.
                         if (index == -1 ||
                                   !AudioItem.areSame(svcPl.getItem(index),
                                             audioService.getCurrentItem())) {
                              final AudioItem item = audioService.getCurrentItem();
                              if (item != null) {
                                   // not already found or not found correctly above
                                   index = pl.indexOf(item);
                                   if (index == -1) {
                                        index = pl.indexOfUri(item.uri);
                                   }
                              } else {
                                   index = -1;
                              }
                         }
                         // An index not found (-1) leaves pl's current index as it was.
                         if (pl.isValidIndex(index)) {
                              pl.setCurrentIndex(index);
                         }
                    }
                    // pl takes the service's player state whenever the service has a playlist.
                    pl.playerState = audioService.getState();
               }
               audioService.setPlaylist(pl);
               audioService.retryCount = 0;
          }
     }

     /**
      * Both icons follow the saved modes rather than the playlist fields.
      */
     private void updateModeIcons() {
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
     }

     private boolean isCachedFileAvailable(String fileName) {
          // True only when the cache service is bound, the name is non-empty and a file exists at
          // the path the service gives for it.
          return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getEntryPath(fileName)).exists();
     }

     private static boolean shouldRefreshUi() {
          return true;
     }

     private static boolean isSeekTraceEnabled() {
          return false;
     }

     private static boolean isTitleTraceEnabled() {
          return true;
     }

     private static boolean isCacheSyncEnabled() {
          return false;
     }
}
