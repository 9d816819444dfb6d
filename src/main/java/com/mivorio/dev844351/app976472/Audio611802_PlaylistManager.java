/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome by
 * local broadcast, and stores the latest LoadStatus in private SharedPreferences so other
 * components can poll it through getStatus and the is... helpers. A load reads the file through a
 * Playlist.PlaylistLoader, rejects it if too old, and passes a fresh playlist to AudioService. An
 * expand builds a new playlist from the static current playlist plus four string-array resources,
 * passes it to AudioService and may then save it. Successful loads and expands replace the static
 * current playlist, which every component reads. CANCEL is handled in onStartCommand on the main
 * thread: it sets a flag and marks the loader and expander, and the worker checks these after each
 * step.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611802_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names all begin with the string returned by getActionPrefix. The EXTRA
	 * names below use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app976472.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev844351.app976472.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.PLAYLIST_ID";
	
	// Configuration for expanding playlists.
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app976472.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app976472.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app976472.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Set in onCreate. Every broadcast from this service goes through it, so only receivers
	 * registered inside this app see them.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by every load and save. onStartCommand writes its state from the main thread while
	 * the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio611802_PlaylistManager() {
		super("Audio611802_PlaylistManager");
	}
	
    /**
     * Currently selected playlist.
     */
    private static Playlist currentPlaylist = null;
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }	
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager instance
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is doing a write, and it is not marked cancelled.
		// Outside that case, only a pending or running load is flagged.
		if (status != LoadStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		 // CANCEL is acted on here, before queuing. onHandleIntent runs intents one at a time, so
		 // a cancel handled there would wait for the running job to finish first.
		 if (intent != null) {
	        final String action = intent.getAction();			 
	        
	        if (ACTION_CANCEL.equals(action)) {
		        cancelled = true;
		        
		        // Mark the running file operation as cancelled.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
		        }
		        
		        // stopSelf leads to onDestroy, which checks the loader and expander again. The
		        // intent still goes to super below, so it is also queued, and onHandleIntent
		        // ignores it.
		        stopSelf();
	        }
		 }
		 
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(LoadStatus.LOADING);
            	
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
            	// turns the age check off.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	Playlist playlist = null;
            	
            	// When the name is null, the error broadcast carries no filename extra, because
            	// broadcastError skips null values.
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(LoadStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;

            	} else {
            		playlist = loadPlaylist(fileName, maxAgeMillis);
            		
            		// Cancellation is checked only after loadPlaylist returns, and it overrides
            		// the result. A playlist already passed to AudioService.onPlaylistLoaded is
            		// then dropped without a LOADED broadcast.
            		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    	setStatus(LoadStatus.CANCELLED_LOADING);

            			broadcastError(fileName, null);
                    	return;
            		}
            	}
            	
        		if (playlist != null) {
        			if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared current playlist changes only on a successful load.
                        currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
        			}
            		
            	} else {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Receivers read the reason from the status name: STALE, NOT_FOUND or
        			// ERROR_LOADING. On a failed load without an exception it may instead still
        			// read LOADING.
        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                	localBroadcaster.sendBroadcast(broadcastIntent);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(LoadStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	// Reading the static field once means a change made elsewhere during this run does
            	// not mix two playlists.
            	Playlist currentPl = currentPlaylist;
            	String plId = (currentPl != null) ? currentPl.id : null;
            	// The caller must supply all four ids. An id of 0 makes getStringArray throw
            	// Resources.NotFoundException.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// A null name passes this check. savePlaylist then rejects it and reports
            	// ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	if (currentPl == null) {
            		setStatus(LoadStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            		
            	} else if (cancelled) {
                	setStatus(LoadStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentPl.id);
                	return;
            	} else {
                	Resources res = getResources();
            		if (res != null) {
                    	// The expander takes the current playlist's id and title. The metadata
                    	// copied below keeps the rest of its details on the expanded playlist.
                    	playlistExpander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
                    	if (playlistExpander != null) {
                        	String[] files = res.getStringArray(filesResId);
                        	String[] titles = res.getStringArray(titlesResId);
                        	String[] descriptions = res.getStringArray(descriptionsResId);
                        	String[] trackTypes = res.getStringArray(trackTypesResId);
                        	
                        	playlistExpander.description = currentPl.description;
                        	playlistExpander.author = currentPl.author;
                        	playlistExpander.imageUrl = currentPl.imageUrl;
                        	playlistExpander.category = currentPl.category;
                        	playlist = playlistExpander
                        			.expand(files, titles, descriptions, trackTypes)
                        			.build();
                    	}
                	}
            	}
            	
        		// A cancel arrives through playlistExpander.cancel() in onStartCommand, so it is
        		// seen only once expand and build have returned.
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(LoadStatus.CANCELLED_EXPANDING);
                	broadcastError(null, plId);
                	return;
            	}
            	
            	if (playlist != null) {
                	setStatus(LoadStatus.EXPANDED);
                	// The service is given the expanded playlist, which currentPlaylist
                	// becomes below.
                	AudioService.onPlaylistExpanded(playlist);

                	if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                	}
                	
                	// Saving happens after the EXPANDED broadcast. Receivers therefore get a
                	// separate SAVED or ERROR broadcast later.
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, fileName);
                	}
                	
            	} else {
            		setStatus(LoadStatus.ERROR_EXPANDING);
            		broadcastError(null, plId);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(LoadStatus.SAVING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// If no playlist is current, savePlaylist reports ERROR_SAVING with this filename.
            	savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }    
    
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Stored in the field so onStartCommand and onDestroy can mark this load cancelled from
    	// another thread.
    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null) {
        	try {
        		// Taken before the read, so the time the load itself takes is not added to the
        		// file's age.
        		long nowMillis = System.currentTimeMillis();
    
        		playlistFile.load(this, fileName);
    			
    			// After a cancelled or failed load, playlist stays null. A failed one is
    			// ERROR_LOADING; the caller checks for cancellation.
    			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
    				if (playlistFile.hasFailed()) {
    					setStatus(LoadStatus.ERROR_LOADING);
    				}
    			} else {
    				// Age of the stored file. With the one-day default of 86,400,000 ms, a file
    				// written 25 hours ago is 90,000,000 ms old, so it is STALE and not converted. A
    				// negative age, meaning a timestamp in the future, also counts as stale. A
    				// maxAgeMillis of 0 or less skips the check.
    				long fileAgeMillis = nowMillis-playlistFile.timestamp;

    				if (maxAgeMillis>0 && (fileAgeMillis<0 || fileAgeMillis>maxAgeMillis)) {
    					setStatus(LoadStatus.STALE);

    				} else {
        				// Conversion happens only for files that pass the age check, which is why
        				// STALE leaves the result null.
        				playlist = playlistFile.toPlaylist(this);
    					setStatus(LoadStatus.FRESH);
    					// AudioService gets the playlist before the caller checks for
    					// cancellation.
    					AudioService.onPlaylistLoaded(playlist);
    				}
        		}
        		
    		} catch (FileNotFoundException e) {
	    		// Caught before IOException, its superclass, so a missing file is reported as
	    		// NOT_FOUND rather than as a general error.
	    		setStatus(LoadStatus.NOT_FOUND);

    		} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(LoadStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean saved = false;
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(LoadStatus.SAVING);
    		
    		// Wraps the playlist to be written and replaces the loader field. While status is
    		// SAVING, onDestroy leaves this loader alone.
    		playlistFile = new Playlist.PlaylistLoader(playlist);
    		if (playlistFile != null) {
        		try {
        			playlistFile.save(this, fileName);
        			// Set only when save returns without throwing.
        			saved = true;

        			setStatus(LoadStatus.SAVED);
        			broadcastSaved(fileName);

        		} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	// Every failure path ends here: a null playlist, a null or empty name, or an IOException
    	// from save.
    	if (!saved) {
    		setStatus(LoadStatus.ERROR_SAVING);
    		broadcastError(fileName, null);    		
    	}
    }
    
    /**
     * Every change is persisted at once, so getStatus in another component sees the newest state.
     */
    private void setStatus(LoadStatus newStatus) {
    	status = newStatus;

    	saveStatusPreference("STATUS", newStatus);
    }
    
    private void saveStatusPreference(String key, LoadStatus status) {
    	SharedPreferences prefs = getSharedPreferences(
    			"com.mivorio.dev844351.app976472.Audio611802.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit writes synchronously. On the worker thread, that means the value is on
    			// disk before the next step or broadcast.
    			prefsEditor.commit();
        	}
    	}
    }  

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored name matches no LoadStatus constant.
     */
    static LoadStatus getStatus(ContextWrapper context) {
	    LoadStatus status = LoadStatus.UNKNOWN;

	    SharedPreferences prefs = context.getSharedPreferences(
    			"com.mivorio.dev844351.app976472.Audio611802.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	String statusName = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
        	status = LoadStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * This reflects only the last stored status. After a process dies mid-expand, it can still
     * read EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
	    LoadStatus status = getStatus(context);
	    return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	    LoadStatus status = getStatus(context);
	    return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
	    LoadStatus status = getStatus(context);
	    return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * A max age of 0 means the stored file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null,
    			context, Audio611802_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    	return intent;
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
    	localBroadcaster.sendBroadcast(intent);
    }
    
    /**
     * Status is read from the field, so each caller sets it before calling. The filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	localBroadcaster.sendBroadcast(intent);
    }
    
	/**
	 * Matches the ACTION and BROADCAST constants but not the EXTRA keys, which carry no
	 * Audio611802 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev844351.app976472.Audio611802.PlaylistManager.";
	}    
}
