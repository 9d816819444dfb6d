package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev844351.app976472.Playlist.PlaylistExpander;
import com.mivorio.dev844351.app976472.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists that runs asynchronously 
 * and broadcasts the result using a {@link LocalBroadcastManager}.
 * <p>
 * Runs the following actions:<br>
 * {@link #ACTION_LOAD} - Load a playlist file into memory and broadcast success or failure.<br>
 * {@link #ACTION_EXPAND} - Expand the shared playlist with tracks from resource arrays.
 * Optionally, save the new playlist and broadcast success or failure.<br>
 * {@link #ACTION_SAVE} - Save the playlist from memory into the given file and broadcast success or failure.<br>
 * {@link #ACTION_CANCEL} - Cancel the operation in progress (loading or expanding).<br>
 * 
 * Loaded or expanded playlist is retained in memory as a {@link #sharedPlaylist} static variable.
 * This is accessible from any code in the app using the {@link #getCurrentPlaylist()} static getter method.
 * 
 */
public class Audio611026_PlaylistManager extends IntentService {

	/**
	 * Static prefix added to the front of the various Action strings.
	 */
	private static final String ACTION_PREFIX;

	/**
	 * Static prefix added to the front of the various Extra strings.
	 */
	private static final String EXTRA_PREFIX;

	/**
	 * Name of the {@link SharedPreferences} file holding the persisted status.
	 */
	private static final String PREFS_NAME;

	/**
	 * Loads a playlist.
	 */
	private static final String ACTION_LOAD;
	
	/**
	 * Parses items into playlist tracks and optionally saves as a new playlist.
	 */
	private static final String ACTION_EXPAND;
	
	/**
	 * Saves an already expanded playlist to file.
	 */
	private static final String ACTION_SAVE;
	
	/**
	 * Cancels a playlist operation.
	 */
	private static final String ACTION_CANCEL;

	/**
	 * Extra added to the Intent to specify the ID of a {@link Playlist}.
	 */
	private static final String EXTRA_PLAYLIST_ID;
	
	/**
	 * Extra added to the Intent to specify the name of a file to load or save as a playlist.
	 */
	private static final String EXTRA_FILENAME;
	
	/**
	 * Extra added to the Intent that identifies the status of the requested action.
	 */
	private static final String EXTRA_STATUS;
	
	/**
	 * Extra added to the Intent to specify whether playlist must be saved after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	
	/**
	 * Extra added to the Intent to specify the maximum age in milliseconds 
	 * that an existing playlist file can be before reloading.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS;
	
	/**
	 * Extra added to the Intent to specify the resource ID of a string array 
	 * of audio file names for expanding.
	 */
	private static final String EXTRA_FILES_RES_ID;
	
	/**
	 * Extra added to the Intent to specify the resource ID of a string array 
	 * of titles for expanding.
	 */
	private static final String EXTRA_TITLES_RES_ID;

	/**
	 * Extra added to the Intent to specify the resource ID of a string array 
	 * of descriptions for expanding.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID;

	/**
	 * Extra added to the Intent to specify the resource ID of a string array 
	 * of types for expanding.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID;

	/**
	 * Broadcast action for when playlist loading completed successfully.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED;

	/**
	 * Broadcast action for when playlist loading was not completed successfully,
	 * for example if the file does not exist or is too old.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;

	/**
	 * Broadcast action for when playlist expanding completed successfully.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED;

	/**
	 * Broadcast action for when playlist saving completed successfully.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED;

	/**
	 * Broadcast action for when playlist operation failed.
	 */
	private static final String BROADCAST_ERROR;

	/**
	 * Action and broadcast names use ACTION_PREFIX, while extras use the shorter EXTRA_PREFIX.
	 * Senders and receivers must use these exact strings. Changing PREFS_NAME orphans the stored
	 * status, and getStatus then returns UNKNOWN.
	 */
	static
	{
		ACTION_PREFIX = "com.mivorio.dev844351.app976472.Audio611026.PlaylistManager.";
		EXTRA_PREFIX = "com.mivorio.dev844351.app976472.PlaylistManager.";
		PREFS_NAME = "com.mivorio.dev844351.app976472.Audio611026.PlaylistManager";
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	}
	
	/**
	 * The actual in-memory playlist. It is first loaded or expanded or both from a file, and saved
	 * if requested.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Stores the status of the playlist operation currently in progress. 
	 * It is also persisted in {@link SharedPreferences}.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Object with the code for loading and saving a playlist file.
	 */
	private volatile PlaylistLoader fileLoader;

	/**
	 * Object with the code for expanding a playlist.
	 */
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set when a CANCEL intent is received to cancel the current action.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Used to broadcast when a playlist operation completed.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/***********************
	 * Static methods
	 **********************/

	/**
	 * Sets the actual in-memory playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// The reference is replaced as a whole. Code that already read the previous playlist keeps
		// using it.
		sharedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}
	
	public Audio611026_PlaylistManager() 
	{
		// The name given to IntentService is used for its worker thread.
		super("Audio611026_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper dereferences broadcastManager, so none of them may run before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load or an expansion that is still running, unless the service is saving.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, and only loading or parsing is flagged as
		// cancelled. The expander is cancelled whatever the status is.
		if ((status != LoadStatus.SAVING) && (fileLoader != null))
		{
			if (fileLoader.isPending() || fileLoader.isRunning())
			{
				fileLoader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Sets the cancellation flag for the playlist operation in progress, if any. 
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread and onHandleIntent on the worker thread. CANCEL
		// therefore takes effect at once instead of waiting behind a running LOAD or EXPAND. The
		// flags are volatile so the worker sees them.
		if (intent != null) 
		{	
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileLoader != null)
				{
					fileLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stop the service right away
				stopSelf();
			}
		}		
		// CANCEL is still queued by super, but onHandleIntent has no branch for it. The cancelled
		// flag stays set for the rest of this service instance.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null) 
		{	
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// The status is persisted before the file name is checked, so isLoadingOrExpanding
				// reports true during the whole load.
				setStatus(LoadStatus.LOADING);
				final String fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				// One day by default
				final long 	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty name gives ERROR_LOADING. The error broadcast carries no file
				// name when the name is null.
				if ((fromFileName == null) || ("".equals(fromFileName)))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fromFileName, null);
				}
				else
				{         
					// Load playlist file and broadcast the result
					final Playlist loadedPlaylist = loadPlaylist(fromFileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is discarded and never becomes shared. An
					// expander left from an earlier EXPAND on this instance also counts.
					if ((cancelled) || 
						((fileLoader != null) && (fileLoader.isCancelled())) ||
						((this.playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fromFileName, null);
					}
					else if (loadedPlaylist != null)
					{
						// This is the only path where a loaded playlist becomes sharedPlaylist.
						broadcastPlaylistLoaded(loadedPlaylist, fromFileName);
					}
					else
					{
						// The broadcast carries the status loadPlaylist left, such as STALE or
						// NOT_FOUND.
						broadcastPlaylistNotLoaded(fromFileName);
					}
				}
			}			
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(LoadStatus.EXPANDING);
				// The static reference is read once so the whole expansion works on one playlist.
				// EXPAND needs a playlist already loaded or set.
				final Playlist playlist = sharedPlaylist;
				if (playlist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = playlist.id;
				Resources resources;
				Playlist expandedPlaylist = null;
				String[] files, titles, descriptions, trackTypes;

				// All four extras must name string-array resources. The default 0 is not a valid
				// resource ID, and getStringArray would throw.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty name. A null name with the flag set
				// reaches savePlaylist and ends in ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(saveAsFileName)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Cancelled before expanding started
				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					resources = getResources();
					if (resources != null)
					{
						// The new expander takes the source playlist's id and name. Metadata,
						// settings, options and extras are assigned by reference from the source.
						playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							files = resources.getStringArray(filesResID);
							titles = resources.getStringArray(titlesResID);
							descriptions = resources.getStringArray(descriptionsResID);
							trackTypes = resources.getStringArray(trackTypesResID);

							playlistExpander.metadata = playlist.metadata;
							playlistExpander.settings = playlist.settings;
							playlistExpander.options = playlist.options;
							playlistExpander.extras = playlist.extras;
							
							expandedPlaylist = playlistExpander.expand(files, 
									titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation wins over a built result. The ID captured before the work is used
				// for the error.
				if ((this.playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (expandedPlaylist != null)
				{
					// EXPANDED is persisted before the broadcast, so receivers read it. The
					// broadcast makes the expanded playlist shared.
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					// The save runs after the expanded broadcast is sent, so status then moves to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, saveAsFileName);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}			
			else if (ACTION_SAVE.equals(action)) 
			{
				// SAVE writes whatever sharedPlaylist holds now. A null playlist ends in
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, saveAsFileName);
			}			
		}
	}

	/**
	 * Loads the playlist file. Returns null if loading was cancelled or failed,
	 * or if the file is older than the given maximum age (when that age is positive).
	 */
	private Playlist loadPlaylist(final String fromFileName, final long maxAgeMillisecs) 
	{	
		Playlist playlist = null;

		// A new loader replaces the field on each call, so onStartCommand and onDestroy cancel the
		// current one.
		fileLoader = new PlaylistLoader();
		if (fileLoader != null)
		{
			try 
			{
				// Now is taken before reading, so the time spent loading does not count toward the
				// file's age.
				final long nowMillisecs = System.currentTimeMillis();
				fileLoader.load(this, fromFileName);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
				{
					// Check if the file is too old
					final long ageMillisecs = nowMillisecs - fileLoader.timestamp;
					// With a maximum of 86400000, a timestamp 86400001 ms old is STALE. A
					// timestamp in the future (negative age) is also STALE. A maximum of 0 or less
					// skips the check.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(LoadStatus.STALE);
					}
					else
					{
						// AudioService is told before the loaded broadcast goes out.
						playlist = fileLoader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileLoader.hasFailed())
				{
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException and must be caught first. The
				// reverse order does not compile.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String saveAsFileName)
	{
		// A null playlist or a null or empty name falls through to ERROR_SAVING.
		if ((playlist != null) && (saveAsFileName != null) && (!"".equals(saveAsFileName)))
		{
			setStatus(LoadStatus.SAVING);
			// This replaces fileLoader. While status is SAVING, onDestroy does not cancel it.
			fileLoader = new PlaylistLoader(playlist);
			if (fileLoader != null)
			{
				try
				{
					fileLoader.save(this, saveAsFileName);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(saveAsFileName);
					// The return skips the error path below. Any IOException falls through to it.
					return;
				}
				catch (final IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(saveAsFileName, null);
	}

	/**
	 * Sets the status of the playlist manager service and persists it.
	 */
	private void setStatus(final LoadStatus status)
	{
		this.status = status;
		// commit() writes synchronously on the calling thread, so getStatus elsewhere in the
		// process sees the new value at once.
		persistStatus("STATUS", status);
	}
	
	/**
	 * Writes the status name under the given key using {@link SharedPreferences}.
	 */
	private void persistStatus(final String key, final LoadStatus value)
	{
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();	
			}
		}
	}

	/**
	 * Static method to read the persisted status string from {@link SharedPreferences}.
	 * Returns UNKNOWN if no status was saved.
	 */
	static LoadStatus getStatus(final ContextWrapper context)
	{
		// This key must match the one setStatus writes.
		final String key = "STATUS";
		LoadStatus status = LoadStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(key))
			{
				final String statusString = settings.getString(key, LoadStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// LoadStatus constant, for example after a rename.
				status = LoadStatus.valueOf(statusString);				
			}
		}
		return status;
	}

	/**
	 * Static method to read the persisted status string from {@link SharedPreferences}.
	 * The values which are read are LOADING as well as EXPANDING status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		// The status outlives the process. A LOADING or EXPANDING left by a killed process still
		// reads as true here.
		boolean loadingOrExpanding = false;
		final LoadStatus status = getStatus(context);
		if ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING))
		{
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	/**
	 * Static method to read the persisted status string from {@link SharedPreferences}.
	 * The values which are read are SAVING as well as EXPANDING status.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		boolean savingOrExpanding = false;
		final LoadStatus status = getStatus(context);
		if ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING))
		{
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	/**
	 * Static method to read the persisted status string from {@link SharedPreferences}.
	 * The value which is read is the EXPANDING status.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		boolean expanding = false;
		final LoadStatus status = getStatus(context);
		if (status == LoadStatus.EXPANDING)
		{
			expanding = true;
		}
		return expanding;
	}

	/**
	 * NOTE: Intent is set to be broadcast locally.
	 * 
	 */
	private void broadcastSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * NOTE: Intent is set to be broadcast locally.
	 * 
	 * Sets the playlist as the shared playlist to {@link #sharedPlaylist}
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so receivers can read it through
			// getCurrentPlaylist.
			this.sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * NOTE: Intent is set to be broadcast locally.
	 * 
	 * Reports the current status along with the file that was not loaded.
	 */
	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the status as it is at send time.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so receivers see the expanded playlist.
			this.sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Return the LOAD intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) 
	{
		Intent loadIntent = new Intent(Audio611026_PlaylistManager.ACTION_LOAD, null,
				context, Audio611026_PlaylistManager.class);
		loadIntent.putExtra(Audio611026_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so a file of any age loads.
		long maxAgeMillis = 0;
		loadIntent.putExtra(Audio611026_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return loadIntent;
	}
		
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent= new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS is always present. The file name and playlist ID are added only when
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The broadcast action constants are private, so receivers elsewhere build them from this
	 * prefix, e.g. prefix + "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
