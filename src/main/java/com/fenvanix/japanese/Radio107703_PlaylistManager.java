/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Every step goes
 * through setStatus, which keeps the status in a field and also commits it to SharedPreferences,
 * so other components can query it through readStatus and its helpers without a service instance.
 * Results leave as local broadcasts carrying the status, file name or playlist id. The static
 * currentPlaylist is shared state: it is set when a loaded or expanded broadcast goes out, and
 * read by expand and save requests.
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

public class Radio107703_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus; volatile because the worker thread writes it while onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread and cancelled from the main thread; savePlaylist also reuses
	 * it for the save loader.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a cancel request; it is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is reachable through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio107703_PlaylistManager() {
		super("Radio107703_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; because it passes 0 as the age, loadPlaylist
	 * never marks the file STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio107703_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age
														// check
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param fileName
	 *            the file containing the playlist to load
	 * @param maxAgeMilliSecs
	 *            if positive, a file older than this age is not loaded
	 * @return the playlist that was loaded, or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		// Returns null on cancel, loader failure, stale or missing file, or an IO error; the
		// status set here tells callers which case happened.
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The clock is read before loading, so the time spent loading is not counted in
				// the file's age.
				long nowTime = System.currentTimeMillis();

				loadTask.load(this, fileName);

				// This early return leaves the status at LOADING; onHandleIntent then decides
				// between a cancel error and a not-loaded broadcast.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					return playlist;
				}

				// a file time in the future also counts as stale
				long ageMilliSecs = nowTime - loadTask.lastModified;
				// Example: with the default max age of 86,400,000 ms and a file modified 25 hours
				// ago, the age is 90,000,000 ms, so the status becomes STALE and null is returned.
				if (maxAgeMilliSecs > 0
						&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loadTask.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Get the stored playlist status. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if
		// the stored name matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				STATUS_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String statusName = prefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Returns true if the stored status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status, not the field, so they reflect the last commit
		// made by any instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status says a playlist is being loaded or
	 * expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status says a playlist is being saved or
	 * expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; the service lifecycle runs onCreate before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop a running load, but never interrupt a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Unlike a load, an expansion is cancelled whatever the current status is.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests are handled in the order they were queued, and IntentService can pass a null
		// intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before the name is checked, so isLoadingOrExpanding reports
				// true as soon as handling starts.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; createLoadIntent always
				// supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				// A null or empty name fails at once; when the name is null, the error broadcast
				// carries no file name extra.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Any of the three cancel signals wins over a loaded result, so a playlist loaded
				// just before a cancel is not broadcast.
				if (cancelled
						|| (loadTask != null && loadTask.isCancelled())
						|| (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (newPlaylist != null) {
					broadcastPlaylistLoaded(fileName, newPlaylist);
				} else {
					// Carries the status as it stands, such as STALE, NOT_FOUND or ERROR_LOADING,
					// or LOADING when the loader failed without an exception.
					Intent notLoadingIntent = new Intent();
					notLoadingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadingIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadingIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadingIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is copied to a local, so a later setCurrentPlaylist does not
				// change this run.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String oldPlaylistId = sourcePlaylist.id;
					// These four string-array resource IDs give the parallel arrays of files,
					// titles, descriptions and track types passed to expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFile = intent
							.getStringExtra(EXTRA_FILENAME);
					// A save is requested only by the flag; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(playlistFile)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts reports the source playlist's
					// id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the source id and title here, and the remaining
							// metadata is copied onto its fields below.
							expandTask = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (expandTask != null) {
								String[] expandFiles = res
										.getStringArray(filesResId);
								String[] expandTitles = res
										.getStringArray(titlesResId);
								String[] expandDescriptions = res
										.getStringArray(descriptionsResId);
								String[] expandTrackTypes = res
										.getStringArray(trackTypesResId);
								expandTask.description = sourcePlaylist.description;
								expandTask.imageUrl = sourcePlaylist.imageUrl;
								expandTask.author = sourcePlaylist.author;
								expandTask.link = sourcePlaylist.link;
								expandedPlaylist = expandTask.
										expand(expandFiles,
										expandTitles,
										expandDescriptions,
										expandTrackTypes).toPlaylist();
							}
						}
					}
					// A cancel during expansion outranks any result it produced.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, and broadcastPlaylistExpanded
						// then makes the expanded one current; the optional save afterwards moves
						// the status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastPlaylistExpanded(null, expandedPlaylist);

						if (savePlaylist) {
							savePlaylist(expandedPlaylist, playlistFile);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist, the error broadcast has neither a file name nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at this moment; when nothing is current, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can stop work the worker
		// is busy with.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// A cancel intent is still queued through super and reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An empty or null name, or a null playlist, yields ERROR_SAVING plus an error broadcast;
	 * otherwise the result is SAVED plus a saved broadcast carrying the name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveError = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			saveError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load; onDestroy checks for the SAVING status so it
			// does not cancel this one.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				saveError = true;
			}
		}
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast includes the status as it stands when called, and adds the file name and id
	 * only when they are non-null.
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
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent newPlaylistIntent = new Intent();
			newPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so receivers that call
			// getCurrentPlaylist get the new one.
			setCurrentPlaylist(playlist);
			if (fileName != null) {
				newPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
			}
			newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(newPlaylistIntent);
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent newPlaylistIntent = new Intent();
			newPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as for the expanded broadcast: the playlist is made current before the
			// broadcast goes out.
			setCurrentPlaylist(playlist);
			if (fileName != null) {
				newPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
			}
			newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(newPlaylistIntent);
		}
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.japanese.Radio107703.PlaylistManager.";
	}

	/**
	 * Shared by setStatus and readStatus; both must use the same name for the status to be
	 * visible.
	 */
	private static final String STATUS_PREFS_NAME = "com.fenvanix.japanese.Radio107703.PlaylistManager";

	public static final String STATUS_PREF = "STATUS";

	private static final String EXTRA_PREFIX = "com.fenvanix.japanese.PlaylistManager.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * These are package-private, so only code in this package can build requests by action name.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * 24 * 60 * 60 * 1000 equals 86,400,000, which fits in an int, so the int product does not
	 * overflow before it is widened to long.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
}
