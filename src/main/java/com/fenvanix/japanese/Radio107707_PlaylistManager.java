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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a job already running. Every
 * status change is also written to shared preferences, so the static
 * getStatus/isLoading/isSaving/isExpanding queries work from any component, even when the service
 * is not running.
 */
public class Radio107707_PlaylistManager extends IntentService {
    /*
     * When it's finished we broadcast Intents with filters.
     * 
     * Public actions...
     * The classes that use this service should send Intents with these actions.
     * 
     * Intent with action = getActionPrefix() + action.LOAD
     *     starts loading a playlist
     *   Extras:
     *     PlaylistManager.extra.FILENAME  (required): the filename of the playlist to load
     *     PlaylistManager.extra.MAX_AGE_MILLISECS (optional): How old can the playlist be before marking stale?
     * Invokes with action/category/data/extras:
     *     action: getActionPrefix() + broadcast.ERROR
     *     category: android.intent.category.DEFAULT
     *     extras: PlaylistManager.extra.STATUS - The PlaylistStatus that caused the loading to fail
     *             PlaylistManager.extra.FILENAME - The file we weren't able to load from
     * or
     *     action: getActionPrefix() + broadcast.PLAYLIST_LOADED
     *     category: android.intent.category.DEFAULT
     *     extras: PlaylistManager.extra.FILENAME - The file we loaded from (same as was supplied)
     *             PlaylistManager.extra.PLAYLIST_ID - The ID for the loaded playlist
     * or
     *     action: getActionPrefix() + broadcast.PLAYLIST_NOT_LOADED
     *     category: android.intent.category.DEFAULT
     *     extras: PlaylistManager.extra.FILENAME - The file we weren't able to load from (the one we tried to load)
     *             PlaylistManager.extra.STATUS - The PlaylistStatus that caused the loading to fail
     * 
     * Intent with action = getActionPrefix() + action.SAVE
     *     starts saving the current playlist
     *   Extras:
     *     PlaylistManager.extra.FILENAME  (required): the filename to save as
     * Invokes, on successful save, with action/category/data/extras:
     *     action: getActionPrefix() + broadcast.PLAYLIST_SAVED
     *     category: android.intent.category.DEFAULT
     *     extras: PlaylistManager.extra.FILENAME - The file we saved to (same as was supplied)
     * or, on save error, with action/category/data/extras:
     *     action: getActionPrefix() + broadcast.ERROR
     *     category: android.intent.category.DEFAULT
     *     extras: PlaylistManager.extra.STATUS - The PlaylistStatus that caused the save to fail
     *             PlaylistManager.extra.FILENAME (optional) - The file we attempted to save to (same as was supplied)
     * 
     * Intent with action = getActionPrefix() + action.EXPAND
     *     starts expanding the current playlist
     *   Extras:
     *     PlaylistManager.extra.FILES_RES_ID  (required) - String array resource for filenames
     *     PlaylistManager.extra.TITLES_RES_ID (required) - String array resource for track titles
     *     PlaylistManager.extra.DESCRIPTIONS_RES_ID (required) - String array resource for track descriptions
     *     PlaylistManager.extra.TRACK_TYPES_RES_ID  (required) - String array resource for track types
     *     PlaylistManager.extra.SAVE_AFTER_EXPANDING  (optional) - Whether to save the playlist to persist the expansion. Default is false.
     *     PlaylistManager.extra.FILENAME (optional) - The filename to use if SAVE_AFTER_EXPANDING is true
     * Invokes with action/category/data/extras:
     *     action: getActionPrefix() + broadcast.ERROR
     *     category: android.intent.category.DEFAULT
     *     extras: PlaylistManager.extra.STATUS - The PlaylistStatus that caused the expansion to fail
     *             PlaylistManager.extra.PLAYLIST_ID (optional) - The current playlist we were trying to expand
     * or, on successful expansion:
     *     action: getActionPrefix() + broadcast.PLAYLIST_EXPANDED
     *     category: android.intent.category.DEFAULT
     *     extras: PlaylistManager.extra.PLAYLIST_ID - The expanded playlist
     * 
     * Intent with action = getActionPrefix() + action.CANCEL
     *   Extras:
     *     none
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives a service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    
    public Radio107707_PlaylistManager() {
        super(Radio107707_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
    	return "com.fenvanix.japanese.Radio107707.PlaylistManager.";
    }

    /**
     * MAX_AGE_MILLISECS of 0 turns off the staleness check. Without the extra, onHandleIntent uses
     * 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.fenvanix.japanese.Radio107707.PlaylistManager.action.LOAD", null, context, Radio107707_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return loadIntent;
    }

    // returns the Playlist we loaded
    // or null if unable to load
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
        if(loader != null) {
	        try {
	            // Taken before prepare so the time spent preparing is not counted in the age.
	            final long now = System.currentTimeMillis();
	            loader.load(this, filename);  // will throw IOException if file not found
	            if(loader.isCancelled() || loader.hasFailed()) {
	                playlist = null;  // we've been cancelled or the loader failed
	            }
	            else {
		            final long age = now - loader.lastModified;
		            // A non-positive max age skips this check. A negative age (file time in the
		            // future) counts as stale. Example: max 86400000, file modified 25 hours ago,
		            // age 90000000 > max, so STALE and the file is never read.
		            if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		                setStatus(PlaylistStatus.STALE);
		            }
		            else {
		                // AudioService is told only about a fresh playlist that was actually read.
		                playlist = loader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	        	        // tell the AudioService we've loaded a playlist
	        	        AudioService.onPlaylistLoaded(playlist);
		            }
	            }
	        }
	        catch (FileNotFoundException e) {
	        	// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
	        	// and not ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
		return playlist;
	}
    
    /**
     * Reads the persisted status, so it reflects the last job even after the service has stopped.
     * It is UNKNOWN if nothing was ever written. The stored string must be a PlaylistStatus name,
     * or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.japanese.Radio107707.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            String stat = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(stat);
        }
        return ps;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an ERROR broadcast, and
     * nothing is written. A write ends in SAVED with PLAYLIST_SAVED, or ERROR_SAVING with ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        boolean success = true;
        // Replaces the loader field, so CANCEL and onDestroy act on this writer from now on.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            }
            catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        else {
            return;
        }
        if(success) {
            // tell others that the playlist is saved
            Intent intent = new Intent();
            intent.setAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // also save the status into our prefs
        SharedPreferences prefs = this.getSharedPreferences("com.fenvanix.japanese.Radio107707.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * STATUS is taken from the member, so callers must call setStatus before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());  // we have status name in member
        if(filename != null) {
            intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results go through LocalBroadcastManager and stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; any expander still
        // is.
        if(status != PlaylistStatus.SAVING)
        {
            // first thing is to tell the loader to cancel, if we can
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    // set the state and it'll stop at the next check
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // cancel any expander too
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, for example after the service is restarted, is ignored.
        if(intent != null) {
            final String action = intent.getAction();
        
            if ("com.fenvanix.japanese.Radio107707.PlaylistManager.action.LOAD".equals(action)) {
                // start the load
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours when the extra is absent; createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // we have a filename - start the load
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the load result. A playlist loaded just before CANCEL
                    // is dropped, and currentPlaylist keeps its old value.
                    if(cancelled || 
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) )
                    {
                        // we've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null) {
                        // broadcast not loaded
                        Intent result = new Intent();
                        result.setAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING if the loader was cancelled or failed.
                        result.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());  // we have status name in member
                        result.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        
                        broadcastManager.sendBroadcast(result);
                    }
                    else {
                        if(playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load.
                            currentPlaylist = playlist;  // set our current playlist
                            result.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
                            result.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                }
            }
            else if ("com.fenvanix.japanese.Radio107707.PlaylistManager.action.EXPAND".equals(action)) {
                // start the playlist expansion
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if(current == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Playlist expanded = null;
                    String currentId = current != null ? current.id : null;
                    // All four ids are required. A missing extra yields 0, and getStringArray
                    // throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                    // Saves only if the flag is true and the filename is not empty. A null
                    // filename passes this check and is rejected in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // now start the expansion
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current != null ? current.id : null);
                    }
                    else if(current != null) {
                        Resources res = getResources();
                        if(res != null) {
                            expander = new Playlist.PlaylistExpander(currentId, current.title);
                            if(expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the URL and path settings of the
                                // current one.
                                expander.link = current.link;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.author = current.author;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result.
                    if(expander != null && (expander.isCancelled())) {
                        // we've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else if(expanded == null) {
                        // hmph - couldn't expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell the AudioService we've expanded a playlist
                        AudioService.onPlaylistExpanded(current);

                        if(expanded != null) {
                            Intent result = new Intent();
                            result.setAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;  // set our current playlist
                            result.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(result);
                        }

                        // check whether we need to save after expanding
                        if(saveAfterExpanding) {
                            // The save overwrites EXPANDED with SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            }
            else if ("com.fenvanix.japanese.Radio107707.PlaylistManager.action.SAVE".equals(action)) {
                // start the playlist save
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes whatever currentPlaylist holds. If none is loaded, the result
                // is ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                // save the playlist
                savePlaylist(playlist, filename);
            }
            else if ("com.fenvanix.japanese.Radio107707.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a job already in
        // progress. The cancelled flag is never reset, so later LOADs in this instance report
        // CANCELLED_LOADING and EXPANDs report CANCELLED_EXPANDING.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvanix.japanese.Radio107707.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
