/*
 * Runs playlist work on the IntentService worker thread. A load action reads a playlist file and
 * keeps it only if it is young enough, an expand action fills out the held playlist's tracks from
 * four string-array resources, and a save action writes the held playlist to a file. Results pass
 * between these steps through the static loadedPlaylist, so an expand or save sees only what an
 * earlier load or expand stored. Each step records its stage through setStatus in private shared
 * preferences, which the static query methods read back from any ContextWrapper, and reports its
 * outcome as a local broadcast. A cancel action is caught in onStartCommand on the main thread, so
 * it can flag the loader and expander while they are still running.
 */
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
 * Background service for playlists. It loads a playlist file, expands a loaded playlist
 * (fills out the fields of the playlist and its tracks) and saves it again.
 * <p></p>
 * Loading, expanding and saving work with Intents and local Broadcasts. In general you'll need to:
 * 1. Register broadcast receivers in (for example) an Activity.
 * 2. Start the Service.
 * 3. Listen for the appropriate Broadcast(s).
 * 
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 * See current status via the shared preferences for this class.
 * */
public class Radio107702_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static getters; a successful load or expand sets it, and
	 * the expand and save actions read it, so it keeps its value between intents.
	 */
	private static Playlist loadedPlaylist;
	
	// Volatile so modifications are visible even though they're coming from a background thread
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel action; once it is set, every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Let classes send and receive messages between each other without them being coupled
	private LocalBroadcastManager broadcastManager;
	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist actions
	private static final String ACTION_PLAYLIST_LOAD =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.action.SAVE";
	/**
	 * Public, unlike the other actions, so callers can start the service with it; it takes effect
	 * in onStartCommand.
	 */
	public static final String ACTION_PLAYLIST_CANCEL =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.action.CANCEL";
	
	// Extras
	static final String EXTRA_PLAYLIST_ID =
			"com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID";
	// Load a playlist resource.
		public static final String EXTRA_FILES_RES_ID =
				"com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * This extra and the files, descriptions and track types extras each carry a string-array
	 * resource ID for the expand action, which reads 0 when one is absent.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Load or save a serialised playlist
	public static final String EXTRA_FILENAME =
			"com.fenvanix.japanese.PlaylistManager.extra.FILENAME";
	/**
	 * A long; zero or less accepts a file of any age, and the load action uses one day when the
	 * extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Boolean read by the expand action; an empty EXTRA_FILENAME turns it off, while a missing one
	 * leaves it on and savePlaylist then ends with ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name, so receivers can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS= "com.fenvanix.japanese.PlaylistManager.extra.STATUS";
	
	// Broadcasts
	// Everything
	public static final String ACTION_BROADCAST_ERROR =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.ERROR";

	// (Unexpanded) loads
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// EXTRA_STATUS and EXTRA_FILENAME
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Expanding playlists
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Saving playlists
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio107702_PlaylistManager() {
		super("Radio107702_PlaylistManager");
	}
	
	// *****
	// Static creation Intents
	// *****
	// A max age of 0 accepts the file whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service by class, so onHandleIntent receives it on the worker thread and
		// takes the load branch.
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
				Radio107702_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Written as a long literal so that getLongExtra finds it; an int extra would make the
		// load branch fall back to its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	// *****
	// Private load/save helpers
	// *****
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null unless the file loads and passes the age check; the not-found, I/O-error
		// and stale cases also record their status.
		Playlist playlist = null;
		
		// Assigned to the field before loading so that a cancel on the main thread can reach this
		// loader while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.lastModified;
					// With the one-day default of 86,400,000 ms, a file modified 2 hours ago has
					// fileAge 7,200,000 and is accepted, while one modified 25 hours ago is STALE,
					// and so is a future timestamp, which makes fileAge negative. A maxAgeMillis
					// of 0 or less skips the check.
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	// *****
	// Static state methods
	// *****
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the value setStatus last wrote to the same preferences file, so any component can
		// ask; with nothing stored it returns UNKNOWN, and a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.fenvanix.japanese.Radio107702.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (preferences != null) {
			String key = "STATUS";
			if (preferences.contains(key)) {
				status = PlaylistStatus.valueOf(
						preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Matches the start of the action constants, which include the Radio107702 segment; the extra
	 * keys use a different prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.japanese.Radio107702.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		// Replaces the playlist for every instance; the load and expand branches call it just
		// before they broadcast.
		loadedPlaylist = playlist;
	}
	
	// *****
	// Private save
	// *****
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the loader field, which onDestroy leaves running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Fire off a Broadcast for saved
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returning here means the error lines below run only when the checks fail or save
				// throws.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// *****
	// Status edit and broadcasts
	// *****
	private void setStatus(PlaylistStatus newStatus) {
		// The field keeps the status for this instance, which broadcasts read, while the
		// preference copy serves the static queries.
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.fenvanix.japanese.Radio107702.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on this worker thread, so a getStatus call made
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller calls setStatus just before this, so the extra holds the reason for the
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// *****
	// Static getters
	// *****
	
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	// *****
	// Static query methods
	// *****
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here as well, as it does in isBusyLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// *****
	// Overrides
	// *****
	@Override
	public void onCreate() {
		super.onCreate();

		// Set up before any intent is handled; every broadcast in this class goes through it, so
		// they reach only receivers inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any current background task, but let saving continue
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone while status is SAVING, because the same field holds the
			// loader that savePlaylist uses.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// The expander is cancelled whatever the status is.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order, so a
		// load queued before an expand finishes first.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// Load a playlist - not expanded!
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent sends 0 instead, which turns the age check off.
				long maxAgeInMillisecs = intent.
						getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
						// A day in case EXTRA_MAX_AGE_MILLISECS isn't supplied
				
				if (filename != null && !"".equals(filename)) {
					// This local shadows the static field; the static copy is replaced only
					// through setLoadedPlaylist once the load has passed the cancel checks.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					// The intent could have been cancelled
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist != null) {
							// Loaded, and not expired
							
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.
										putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Not found, too old or failed to load
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
							// or still LOADING if the loader failed or was cancelled without
							// throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when the cancel flag, the loader or an expander kept from an
						// earlier expand on this instance reports cancellation, even if the load
						// finished.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename ends the load at once.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				// Expand a playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load or expand stored; with nothing stored it ends
				// with ERROR_EXPANDING and an error broadcast carrying no IDs.
				Playlist loadedPlaylist = Radio107702_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					String loadedPlaylistID = loadedPlaylist.id;
					// Expanding
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int namesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Fill out ('expand') the tracks
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else {
						if (loadedPlaylist != null) {
							// Track details come from string array resources
							Resources resources = getResources();
							if (resources != null) {
    							// Stored in the field before the slow expand, so onStartCommand
    							// and onDestroy can cancel it from the main thread.
    							expander = new Playlist.PlaylistExpander(
    									loadedPlaylist.id, loadedPlaylist.title);
								if (expander != null) {
									String[] sourceRadios = resources.getStringArray(filesResID);
									String[] sourceNames = resources.getStringArray(namesResID);
									String[] sourceDescriptions =
											resources.getStringArray(descriptionResID);
									String[] sourceTrackTypes = resources.
											getStringArray(typesResID);

									// Copies the remaining playlist-level fields from the loaded
									// playlist onto the expander.
									expander.description = loadedPlaylist.description;
									expander.author = loadedPlaylist.author;
									expander.imageUrl = loadedPlaylist.imageUrl;
									expander.link = loadedPlaylist.link;
									// Passes the arrays in the order files, titles, descriptions,
									// track types, then builds the result with toPlaylist.
									expandedPlaylist = expander.expand(sourceRadios, sourceNames,
											sourceDescriptions, sourceTrackTypes).toPlaylist();
								}
							}
						}
					}
					
					// Checked after expanding, so a cancel that arrives mid-expand drops the
					// result; an expander kept from an earlier intent also counts.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
    					// AudioService is given loadedPlaylist here, while the static field and
    					// the broadcast below get expandedPlaylist.
    					AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (expandedPlaylist != null) {
							// Not saved yet, but expanded - should be useable
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on this same thread after the expanded broadcast, so
						// receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
						// error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// Save a playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds, loaded or expanded; savePlaylist reports
				// an error if it is null or the filename is missing.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio107702_PlaylistManager.getLoadedPlaylist(),
						filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because onStartCommand runs on the main thread as each intent arrives,
			// while onHandleIntent would see the cancel only after the work already queued.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				// Stop any current background task
				if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		
		// IntentService queues the intent for onHandleIntent, and a cancel intent is queued too.
		return super.onStartCommand(intent, flags, startID);
	}
}
