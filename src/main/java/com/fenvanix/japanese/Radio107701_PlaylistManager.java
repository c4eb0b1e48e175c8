package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to handle background loading, expanding and saving of the playlist resources.
 */
public class Radio107701_PlaylistManager extends IntentService {

	
	// Constants
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;		// 1 day (milliseconds)

	// Intent actions (appended to the action prefix)
	public static final String ACTION_LOAD = "action.LOAD";
	public static final String ACTION_CANCEL = "action.CANCEL";
	public static final String ACTION_SAVE = "action.SAVE";
	public static final String ACTION_EXPAND = "action.EXPAND";
	public static final String BROADCAST_ERROR = "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	
	// Intent extra data
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.fenvanix.japanese.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenvanix.japanese.PlaylistManager.extra.STATUS";
	
	// Preferences key of the persisted status
	public static final String STATUS_KEY = "STATUS";
	
	// Preferences
	public static final String PLAYLIST_MANAGER_PREFS = "com.fenvanix.japanese.Radio107701.PlaylistManager";
		
	/**
	 * Shared by every instance of this service and by static callers. Load and expand replace it
	 * on the worker thread, and the UI reads it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null; 
	
	// This thread var MUST BE VOLATILE
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load and save. It is volatile because onStartCommand and onDestroy run on
	 * the main thread and cancel it while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set only by a cancel intent and never cleared here, so later loads and expands in this
	 * instance are also reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned before expansion starts so that a cancel arriving on the main thread can reach the
	 * running expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	
	public Radio107701_PlaylistManager() {
		super("Radio107701_PlaylistManager");
	}
	
	
	
	/**
	 * Static method to create an intent to execute a load from the calling context/thread.
	 * 
	 * @param context
	 * @param filename Name of the playlist file to load.
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Builds a load that accepts a file of any age, because a max age of 0 turns off the
		// staleness check in loadPlaylist.
		Intent intent = new Intent(getActionPrefix()+ACTION_LOAD, null, context, Radio107701_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}



	/**
	 * Load a playlist from the named file.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs Maximum allowable file age (millisecs). Pass zero (0) to load any age.
	 * @return New, loaded Playlist or null if stale, not found or on error. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist resources = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so slow file reading does not count toward the
				// file's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled or failed without throwing, the status is left
				// unchanged (LOADING) and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Test staleness of our loaded resources (if requested)
					long age = timeNow - loader.lastModified;
					// A non-positive max age accepts any age. A negative age (timestamp in the
					// future) counts as stale. For example, with a max of 86400000, a file saved 2
					// hours ago has age 7200000 and is fresh; one saved 25 hours ago is stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						resources = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);				
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(resources);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}			
		}
		return resources;
	}
	
	
	/**
	 * Read and return the persisted status value - the status that the previous 
	 * playlist service run set for itself to indicate where it got up to.
	 * 
	 * If there was no saved status value we return PlaylistStatus.UNKNOWN.
	 * 
	 * @return PlaylistStatus value we read from our preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	
	/**
	 * Prefixed to every action and broadcast name, so senders and receivers must build names
	 * through this method.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.japanese.Radio107701.PlaylistManager.";
	}

	
	/**
	 * Set the current playlist reference.
	 * 
	 * @param resources
	 */
	static void setCurrentPlaylist(Playlist resources) {
		Radio107701_PlaylistManager.currentPlaylist = resources;
	}

	
	/**
	 * Save the given playlist to the named file and broadcast the result.
	 */
	private void savePlaylist(Playlist resources, String filename) {
		
		// A null playlist or a null or empty filename goes straight to the ERROR_SAVING path
		// below.
		if (resources != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);			
			
			this.loader = new Playlist.PlaylistLoader(resources);
			if (this.loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);					
					Intent intent = new Intent();
					intent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);	
					// Returning here keeps a successful save from falling through to the error
					// broadcast.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		// Reached on bad input or on an IOException from the save.
		setStatus(PlaylistStatus.ERROR_SAVING);				
		broadcastError(filename, null);	
	}
	
	
	/**
	 * Set our status var and store it as a persistent SharedPreference so the UI 
	 * can access it as well (the preferences value stays available
	 * if our thread is killed). 
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// status before the next step runs on this worker thread.
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that the caller has just set, so receivers can tell which operation
		// failed.
		intent.putExtra(EXTRA_STATUS, status.name());		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	
	/**
	 * Return our reference to the currently loaded playlist placed there by the PlaylistManager
	 * 
	 * @return Currently loaded playlist or null if it hasn't been loaded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	

	/**
	 * Check if the playlist manager is in the act of expanding a playlist.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.EXPANDING);
	}

	
	
	/**
	 * Check if the playlist manager is in the act of loading or expanding a playlist.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	}	
	
	
	/**
	 * Check if the playlist manager is in the act of saving or expanding a playlist.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	}	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
    	this.broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only loads and the expander are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		
		if (intent != null) {
			final String action = intent.getAction();

			// onHandleIntent runs on one worker thread and handles intents one at a time, in the
			// order they arrive.
			if ((getActionPrefix()+ACTION_LOAD).equals(action)) {

				// Set before the filename is checked so isLoading() reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, files older than one day are treated as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					
					Playlist resources = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loading, so a playlist that loaded
					// successfully is still dropped if a cancel arrived meanwhile.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;							
					}
					
					if (resources != null) {
						if (resources != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Publish the loaded playlist for the receivers of the broadcast
							Radio107701_PlaylistManager.currentPlaylist = resources;
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, resources.id);
							broadcaster.sendBroadcast(messageIntent);	
						}			
					} else {
						// EXTRA_STATUS tells why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(messageIntent);							
					}
				}
			} else if ((getActionPrefix()+ACTION_EXPAND).equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				
				// Expansion works only on a playlist already put here by a load.
				Playlist resources = Radio107701_PlaylistManager.currentPlaylist;

				if (resources == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = resources.id;
				
				// All four ids must be supplied. getStringArray throws Resources.NotFoundException
				// for the default id of 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);				
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpandingSet = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded;
                
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, resources.id);
					expanded = null;
									
				} else {
				
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before the arrays are read, so a cancel can reach it
						// during addTracks.
						expander = new Playlist.PlaylistExpander(resources.id, resources.title);
						if (expander != null) {
							String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;
							
							filesArray = res.getStringArray(filesResId);
							titlesArray = res.getStringArray(titlesResId);
							descriptionsArray = res.getStringArray(descriptionsResId);
							trackTypesArray = res.getStringArray(trackTypesResId);

							expander.author = resources.author;
							expander.link = resources.link;
							expander.description = resources.description;
							expander.imageUrl = resources.imageUrl;
							expanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
						} else {
							// Couldn't instantiate Expander 
							expanded = null;
						}	
					} else {
						// Couldn't get resources
						expanded = null;
					}
				}

				// A cancel takes precedence over any result that was built.
				if (expander != null && expander.isCancelled()) {
					// We have been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);											
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(resources);

					if (expanded != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix()+BROADCAST_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Publish the expanded playlist for the receivers of the broadcast
						Radio107701_PlaylistManager.currentPlaylist = expanded;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(messageIntent);	
					}			

					// The save runs after the EXPANDED broadcast, so the status then moves
					// EXPANDED, SAVING, SAVED (or ERROR_SAVING).
					if (saveAfterExpandingSet) {
						savePlaylist(expanded, filename);	// persist a copy of the expanded resources
					}
				} else {
					// Couldn't expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}			
			} else if ((getActionPrefix()+ACTION_SAVE).equals(action)) {

				// Set before the filename is read so isSavingOrExpanding() reports true at once.
				// savePlaylist sets SAVING again.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// Saves whatever playlist is current; if none is loaded, the result is
				// ERROR_SAVING.
				savePlaylist(Radio107701_PlaylistManager.currentPlaylist, filename);

				
			} else if ((getActionPrefix()+ACTION_CANCEL).equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because a cancel queued for onHandleIntent
		// would run only after the work it is meant to stop.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}				
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
