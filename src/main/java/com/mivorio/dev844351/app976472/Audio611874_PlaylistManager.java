/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through app-local broadcasts. A load reads a stored playlist with
 * Playlist.PlaylistLoader, keeps it only if it is fresh enough, and makes it the shared static
 * current playlist. An expand builds a new playlist from four string-array resources on top of
 * that current playlist. A save writes the current or just-expanded playlist to a file. Each step
 * records a LoadStatus in a field and in private shared preferences, so other components can poll
 * progress through the static queries, while a cancel request is acted on at once in
 * onStartCommand.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611874_PlaylistManager extends IntentService
{
	/**
	 * Intent actions this service accepts; receivers compare them by exact string.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev844351.app976472.Audio611874.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys used both on request intents and on the broadcasts sent back.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev844351.app976472.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Result broadcasts, sent through LocalBroadcastManager so only this app's process receives
	 * them.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Shared by every request and outlives a single intent: LOAD and EXPAND replace it, while
	 * EXPAND and SAVE read it, so a playlist must be loaded or set before either of those works.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Audio611874_PlaylistManager() 
	{
		super("Audio611874_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is also used for saving, so it is left alone while SAVING; otherwise a save
		// in progress would be marked cancelled.
		if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent only runs after
			// the request in progress finishes. Intents are still passed to super below, so CANCEL
			// is also queued and later ignored.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This is the main method of the IntentService. Given an intent, it performs the
	 * async parts of the requested action:
	 * 
	 * ACTION_LOAD: load the playlist stored under the specified filename and,
	 * if it is fresh enough, broadcast it.
	 * ACTION_EXPAND: given a playlist that has been loaded, expand it
	 * ACTION_SAVE: save a copy of the current playlist under the specified filename
	 * ACTION_CANCEL: cancels load or expand in progress (handled in onStartCommand()).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day; createLoadIntent sends 0, which
				// accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if ((filename != null) && (!"".equals(filename)))
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports an
					// error broadcast with CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						onPlaylistLoaded(loadedPlaylist, filename);
					}
					else
					{
						onPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				// Taken into a local so later changes to the shared field do not alter the source
				// during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					Playlist expandedPlaylist = null;
					final String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; the default 0 is not a resource id.
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(saveAsFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								final String[] urls = resources.getStringArray(resIdFiles);
								final String[] titles = resources.getStringArray(resIdTitles);
								final String[] descriptions = resources.getStringArray(resIdDescriptions);
								final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
								// The expanded playlist keeps the source playlist's storage
								// location.
								expander.folder = sourcePlaylist.folder;
								expander.filePath = sourcePlaylist.filePath;
								expander.fileName = sourcePlaylist.fileName;
								expander.cacheDir = sourcePlaylist.cacheDir;
								expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
							} 
						}
					}
					// A cancelled expander outranks a built playlist, so its result is dropped.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						onPlaylistExpanded(sourcePlaylist, expandedPlaylist, saveAfterExpanding, saveAsFilename);
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(LoadStatus.SAVING);
				final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, saveAsFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeded and was fresh; in every other case it
	 * returns null and leaves NOT_FOUND, STALE, ERROR_LOADING or, for a cancel, the earlier
	 * LOADING in the status.
	 */
	private Playlist loadPlaylist(String filename, long freshnessMillisecs)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Taken before loading, so age is measured from when the request started rather
				// than after the file read.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// toPlaylist is called only after a load that was neither cancelled nor failed.
				if (loader.isCancelled() || loader.hasFailed())
				{
					//Cancelled or failed; a failure is an error.
					if (loader.hasFailed())
					{
						setStatus(LoadStatus.ERROR_LOADING);
					}
				}
				else
				{
					long age = now - loader.timestamp;
					// A zero or negative limit accepts any age. A negative age means timestamp
					// is later than now, and counts as stale. Example: an age of 3600000 with a
					// limit of 86400000 is fresh.
					if ((freshnessMillisecs <= 0) || ((age >= 0) && (age <= freshnessMillisecs)))
					{
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// The audio service learns of the playlist before the loaded broadcast
						// goes out.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(LoadStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Listed before IOException because FileNotFoundException is a subclass; a missing
				// file gives NOT_FOUND rather than an error.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveAs)
	{
		if ((playlistToSave != null) && (filenameToSaveAs != null) && (! "".equals(filenameToSaveAs)))
		{
			setStatus(LoadStatus.SAVING);
			// Stored in the loader field so onDestroy sees it, and the SAVING status keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, filenameToSaveAs);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filenameToSaveAs);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filenameToSaveAs, null);
	}
	
	/**
	 * Sets the field that broadcasts report and persists the same value for getStatus.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String prefKey, LoadStatus value)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev844351.app976472.Audio611874.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(prefKey, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value rather than the field, so any Activity or Service can query it
	 * without a reference to this service. The stored text is an enum constant name written by
	 * saveStatus, which valueOf maps back; with nothing stored the result is UNKNOWN.
	 */
	static LoadStatus getStatus(ContextWrapper context)
	{
		LoadStatus defaultStatus = LoadStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev844351.app976472.Audio611874.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
		{
			return LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return defaultStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == LoadStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = getStatus(context);
		// True while a load or expand is in progress, going by the last status saved.
		return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = getStatus(context);
		// True while a save or expand is in progress, going by the last status saved.
		return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context packageContext, String filename)
	{
		//Intent that starts this IntentService to perform the LOAD.
		Intent returnedIntent = new Intent(ACTION_LOAD, null, packageContext, Audio611874_PlaylistManager.class);
		returnedIntent.putExtra(EXTRA_FILENAME, filename);
		//A zero max age accepts the stored playlist regardless of its age.
		returnedIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return returnedIntent;
	}
	
	private void onPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		if (loadedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes the source for later EXPAND and SAVE requests.
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void onPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void onPlaylistExpanded(Playlist sourcePlaylist, Playlist expandedPlaylist, boolean saveAfterExpanding, String saveAsFilename)
	{
		// After this status is set, an optional save below moves it on to SAVING, then SAVED or
		// ERROR_SAVING.
		setStatus(LoadStatus.EXPANDED);
		// The audio service is told about the expanded playlist.
		AudioService.onPlaylistExpanded(expandedPlaylist);
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the source, so a later SAVE writes the expanded playlist.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
		if (saveAfterExpanding)
		{
			// Runs after the expanded broadcast, so receivers see the expansion before any saved
			// or error broadcast for the file.
			savePlaylist(expandedPlaylist, saveAsFilename);
		}
	}

	private void broadcastSaved(String saveAsFilename)
	{
		//Saved successfully
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, saveAsFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status carried here tells receivers which step failed or was cancelled; filename and
	 * playlist id are added only when known, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filenameAttempted, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filenameAttempted != null)
		{
			intent.putExtra(EXTRA_FILENAME, filenameAttempted);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
