/*
 * Requests arrive as intents with a LOAD, EXPAND, SAVE or CANCEL action. onHandleIntent runs them
 * one at a time on the service's worker thread, while onStartCommand runs on the main thread,
 * where it handles CANCEL by flagging and stopping the current loader or expander. Each step
 * writes a PlaylistStatus both to the status field and to private shared preferences, so other
 * components can follow progress through readStatus and the is* helpers without binding. A loaded
 * or expanded playlist is stored in currentPlaylist before its success broadcast, and EXPAND and
 * SAVE work on that stored playlist, so a LOAD has to come first.
 */
package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.japanese.Playlist.PlaylistExpander;
import com.fenvanix.japanese.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107711_PlaylistManager extends IntentService
{	
	// Loads, expands and saves playlists in the background and reports the outcome by local broadcast.
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * that onHandleIntent sets up on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by onHandleIntent after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and can be read by other components
	 * through getLastPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio107711_PlaylistManager() {
		super("Radio107711_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; passing 0 here means any file age is
	 * accepted, whereas onHandleIntent uses one day when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.fenvanix.japanese.Radio107711.PlaylistManager.action.LOAD",
				null, context, Radio107711_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check.
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist, or null after writing STALE, NOT_FOUND or ERROR_LOADING, or null with
	 * no status change when the loader ends cancelled or failed. onHandleIntent then tells these
	 * cases apart by checking cancellation and the status field.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		boolean loading = false;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                // When this is true, no playlist is created; loader cancellation is checked again
                // by the caller.
                loading = loader.isCancelled() || loader.hasFailed(); // cancelled or failed
                if (!loading) {
                    // Age is measured from when loading started. With maxAgeMillis 86400000 and a
                    // file modified 25 hours earlier, fileAge is 90000000, so the file is STALE; a
                    // modification time in the future gives a negative age and is also STALE.
                    long fileAge = loadStartTime - loader.lastModified;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Reads the status that setStatus persists, so it works from any component; it gives UNKNOWN
	 * when no status has been stored yet. The stored text has to be a PlaylistStatus name, because
	 * valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.fenvanix.japanese.Radio107711.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Matches the start of this service's action and broadcast names but not its extra keys, which
	 * use "com.fenvanix.japanese.PlaylistManager." without the Radio107711 part.
	 */
	public static String getPrefix() {
		return "com.fenvanix.japanese.Radio107711.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. A successful save ends with SAVED and a PLAYLIST_SAVED broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here leaves the error status and broadcast below for invalid input and
                // IOException only.
                return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a status read through readStatus right after this call
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenvanix.japanese.Radio107711.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so callers set the failure status before
	 * calling this; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLastPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Radio107711_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio107711_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING also counts as loading here, and isSaving below treats it the same way.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio107711_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, which every broadcast path depends on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader's state is left as it is; otherwise a running or
		// pending load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent ==  null) return;
	    final String action = intent.getAction();
        if ("com.fenvanix.japanese.Radio107711.PlaylistManager.action.LOAD".equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
        	// Without the extra, files older than one day are rejected as STALE.
        	final long maxAge = intent.getLongExtra(
        			"com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS",
        			86400000L // one day
        	);
        	// A missing or empty filename fails at once, before any loader is created.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	}
        	else {
        		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        		
        		// Cancellation is checked before the result, so a cancelled load reports
        		// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED, even though loadPlaylist
        		// returned null.
        		if (cancelled || (loader != null && loader.isCancelled()) // CAN be cancelled: loading
        				|| (expander != null && expander.isCancelled())) { // CAN be cancelled: expanding
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}

        		// The broadcast status is whatever loadPlaylist left: STALE, NOT_FOUND,
        		// ERROR_LOADING, or still LOADING when the loader failed without throwing.
        		if (loadedPlaylist == null) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(
            				"com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());
            		broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
        		}
        		else {
        			if (loadedPlaylist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(
                				"com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_LOADED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The playlist is stored before the broadcast, so receivers calling
                		// getLastPlaylist get the new one.
                		setLastPlaylist(loadedPlaylist);
                		broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
                		broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID",
                				loadedPlaylist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
        			}
        		}
        	}
        }
        else if ("com.fenvanix.japanese.Radio107711.PlaylistManager.action.EXPAND".equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expansion works on the playlist stored by an earlier LOAD or EXPAND; without one it
    		// fails with ERROR_EXPANDING.
    		Playlist currentPlaylist = getLastPlaylist();
    		
    		if (currentPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}

        	String id = currentPlaylist.id;
    		int filesResId  = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", 0);
    		int titlesResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", 0);
    		int descrResId  = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		int typesResId  = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		// The FILENAME extra is the save target. The save runs only when SAVE_AFTER_EXPANDING
    		// is true and the filename is not "", so "" disables saving whatever the flag says.
    		String savePlaylistAfterExpanding = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
    		boolean saveAfterExpand = "".equals(savePlaylistAfterExpanding) ? false :
    			intent.getBooleanExtra(
        				"com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

    		Playlist expandedPlaylist = null;
    		
    		// A CANCEL seen here skips expansion, and the check below is not reached for it
    		// because expander is set only in the else branch.
    		if (cancelled) { // CAN be cancelled: expanding
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylist.id);
    		}
    		else if (currentPlaylist != null) {
        		Resources resources = getResources();
        		if (resources != null) {
                	// The expander starts with the stored playlist's id and title and copies its
                	// other metadata before the four string arrays are expanded.
                	expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                	
                	if (expander != null) {
                		String[] files = resources.getStringArray(filesResId);
                		String[] titles = resources.getStringArray(titlesResId);
                		String[] descrs = resources.getStringArray(descrResId);
                		String[] types = resources.getStringArray(typesResId);
                    	expander.description = currentPlaylist.description;
                    	expander.imageUrl = currentPlaylist.imageUrl;
                    	expander.author = currentPlaylist.author;
                    	expander.link = currentPlaylist.link;

                    	expandedPlaylist = expander.expand(files, titles, descrs, types).toPlaylist();
                	}
        		}
        	}
    		
    		// An expander cancelled through onStartCommand during expand takes priority over a
    		// result.
    		if (expander != null && expander.isCancelled()) { // CAN be cancelled: expanding
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, id);
    			return;
    		}
    		else if (expandedPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is given the stored playlist that was expanded, before the expanded
        		// one replaces it below.
        		AudioService.onPlaylistExpanded(currentPlaylist);
    			if (expandedPlaylist != null) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(
            				"com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Stored before the broadcast, so receivers calling getLastPlaylist see the
            		// expanded playlist.
            		setLastPlaylist(expandedPlaylist);
            		broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID",
            				expandedPlaylist.id);
            		broadcastManager.sendBroadcast(broadcastIntent);
    			}
    			// The save runs after PLAYLIST_EXPANDED has gone out, so receivers may hear of the
    			// expansion before the file is written.
    			if (saveAfterExpand) savePlaylist(expandedPlaylist, savePlaylistAfterExpanding);
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, id);
    		}
    	}
        else if ("com.fenvanix.japanese.Radio107711.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
        	// Saves whatever playlist was last stored; when there is none, savePlaylist reports
        	// ERROR_SAVING.
        	savePlaylist(getLastPlaylist(), filename);
        }
        else if ("com.fenvanix.japanese.Radio107711.PlaylistManager.action.CANCEL".equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because intents reach onHandleIntent only after the current
		// request ends. The intent is still passed to super, so it also reaches onHandleIntent,
		// which does nothing with it.
		if (intent != null && "com.fenvanix.japanese.Radio107711.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
			if (loader != null) loader.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
