/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local broadcast receivers. Every status change is also committed to
 * private SharedPreferences, so the static queries such as isExpanding and isLoadingOrExpanding
 * can read progress from any ContextWrapper without a service instance. A load puts its result
 * into the static currentPlaylist. Expand and save both read currentPlaylist, so a load or
 * setCurrentPlaylist must come first, or they end in ERROR_EXPANDING or ERROR_SAVING. Cancel
 * intents are handled in onStartCommand on the main thread, and the worker checks the volatile
 * flags after its work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio107709_PlaylistManager extends IntentService {
	/**
	 * Action names carry the radio id and extras do not, so the intents are routed by action while
	 * the same extra keys are read; getPrefix hands this prefix to callers.
	 */
	private static final String PREFIX = "com.fenvanix.japanese."
			+ "Radio107709" + ".PlaylistManager.";
	// Intent extras use a prefix without the radio id
	private static final String EXTRA_PREFIX = "com.fenvanix.japanese.PlaylistManager.";
	/**
	 * Read in onHandleIntent with a default of 86400000 ms (24 * 60 * 60 * 1000, one day); a value
	 * of 0 or less turns the age check in loadPlaylist off.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String PARAM_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Preference file and key holding the last PlaylistStatus name, written by setStatus and read
	 * by getStatus.
	 */
	private static final String PREFS_NAME = "com.fenvanix.japanese.Radio107709.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance; it is the input for expand and save and is
	 * replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio107709_PlaylistManager() {
		super("Radio107709_PlaylistManager");
	}

	/**
	 * Sets max age to 0, so the file is loaded whatever its modification time.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio107709_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error. The
	 * status is set for stale, missing and I/O cases, but it stays LOADING after a cancel or
	 * failure reported by the loader itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before load() so the time spent reading does not add to the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			long age = now - loader.lastModified;
			// Example: now 100000, lastModified 10000 and maxAge 86400000 give an age of 90000, so
			// it loads. A negative age, meaning a timestamp in the future, is also treated as
			// stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREFS_STATUS)) {
			return status;
		}
		String statusStr = prefs.getString(PREFS_STATUS,
				PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusStr);
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an ERROR broadcast; a
	 * successful save gives SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent
					.setAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(PARAM_FILENAME, filename);
			broadcaster.sendBroadcast(localIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell failure from cancellation and which
	 * step failed; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent
				.setAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = getStatus(context);
		return curStatus == PlaylistStatus.LOADING
				|| curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = getStatus(context);
		return curStatus == PlaylistStatus.SAVING
				|| curStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while a save is in progress, so only a pending or running load is
	 * marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService queues intents and calls this once per intent on its worker thread, so the
	 * three actions never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns. cancelled is only ever set to true in this
				// class, so once a cancel arrives, later loads on the same instance also end here.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Receivers get the status set by loadPlaylist, such as STALE or NOT_FOUND, or
				// LOADING after a loader failure.
				if (playlist == null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
					return;
				}
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					localIntent.putExtra(PARAM_FILENAME, filename);
					localIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Callers must put all four string-array resource ids in the intent; each defaults
				// to 0 when absent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = Radio107709_PlaylistManager.currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured up front so the cancel and error broadcasts below can name the playlist
				// being expanded.
				final String unexpandedId = unexpanded.id;
				int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						PARAM_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						PARAM_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				boolean saveAfterExpanding = false;
				// A save follows only when the flag is set and the filename is not empty. A
				// missing (null) filename still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							PARAM_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
				} else {
					if (unexpanded != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpanded.id,
									unexpanded.title);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expander copies the header fields of the unexpanded
								// playlist, so the expanded result keeps its title, author,
								// description and image.
								expander.title = unexpanded.title;
								expander.author = unexpanded.author;
								expander.description = unexpanded.description;
								expander.imageUrl = unexpanded.imageUrl;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).toPlaylist();
							}
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(unexpanded);
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent
								.setAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker. stopSelf then ends the service, and onDestroy cancels anything still
	 * pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, which queues it; onHandleIntent
		// then does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
