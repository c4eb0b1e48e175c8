/*
 * Runs playlist work on the IntentService worker thread: LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, which drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus, both in the volatile status field and in private SharedPreferences. The static
 * readStatus helpers read it from there, so any ContextWrapper can check progress without binding
 * to the service. The loaded or expanded playlist is held in the static currentPlaylist, which
 * EXPAND and SAVE use as their input, so a LOAD (or setCurrentPlaylist) has to come first. A
 * CANCEL intent is acted on in onStartCommand, on the main thread, by flagging the active loader
 * and expander.
 */
package com.fenvanix.japanese;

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

public class Radio107696_PlaylistManager extends IntentService {
	/**
	 * Private SharedPreferences file that setStatus writes and readStatus reads, so the last
	 * status outlives this service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.fenvanix.japanese.Radio107696.PlaylistManager";

	private static final String PLAYLIST_MANAGER_PREFIX = "com.fenvanix.japanese.Radio107696.PlaylistManager.";

	/**
	 * Extras use a shorter prefix than actions and broadcasts, so receivers must read them with
	 * these exact keys rather than ones built from getActionPrefix.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.fenvanix.japanese.PlaylistManager.";

	private static final String ACTION_PLAYLIST_MANAGER_LOAD = PLAYLIST_MANAGER_PREFIX+ "action.LOAD";

	private static final String ACTION_PLAYLIST_MANAGER_EXPAND = PLAYLIST_MANAGER_PREFIX+ "action.EXPAND";

	private static final String ACTION_PLAYLIST_MANAGER_SAVE = PLAYLIST_MANAGER_PREFIX+ "action.SAVE";

	private static final String ACTION_PLAYLIST_MANAGER_CANCEL = PLAYLIST_MANAGER_PREFIX+ "action.CANCEL";

	private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.FILES_RES_ID";

	private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.TITLES_RES_ID";

	private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; see the EXPAND branch.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.PLAYLIST_ID";

	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * missing, onHandleIntent uses one day.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_MANAGER_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX+ "extra.STATUS";

    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = PLAYLIST_MANAGER_PREFIX+ "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_MANAGER_LOADED = PLAYLIST_MANAGER_PREFIX+ "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_MANAGER_NOT_LOADED = PLAYLIST_MANAGER_PREFIX+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_MANAGER_SAVED = PLAYLIST_MANAGER_PREFIX+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_MANAGER_EXPANDED = PLAYLIST_MANAGER_PREFIX+ "broadcast.PLAYLIST_EXPANDED";

    /**
     * Added to every broadcast sent here, so a receiver's IntentFilter must list this category to
     * match.
     */
    private static final String CATEGORY_SHOUTCAST = "android.intent.category.DEFAULT";

	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on the worker thread for each load or save, and cancelled from onStartCommand or
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Radio107696_PlaylistManager() {
		super("Radio107696_PlaylistManager");
	}

	/**
	 * Shared by the actions and the broadcasts, so callers can build intent filters from it.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Static, so it is shared by all service instances and kept after onDestroy; it is written on
	 * the worker thread without synchronization.
	 */
	private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

	/**
	 * A maximum age of 0 turns off the staleness check, so a file loaded through this intent is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Radio107696_PlaylistManager.class);
        i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
		return i;
	}

    /**
     * Returns a playlist only when the load succeeds and the file is fresh. It returns null on
     * cancel, loader failure, staleness, a missing file or an IOException, setting a matching
     * status in the last three cases. Example: with maxAgeMillis = 86,400,000 (one day) and a file
     * modified 30 hours ago, age = 108,000,000 > max, so the status is STALE and the result is
     * null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus s;
            try {
                // Taken before load, so time spent loading does not count toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Status is left at LOADING here; onHandleIntent then tells cancel apart from
                // failure through the loader's own flags.
                if (loader.isCancelled() || loader.hasFailed()) {
                	return pl;
                }
                final long age = now - loader.lastModified;
                // A negative age (modification time later than now) is treated as stale too.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    s = PlaylistStatus.STALE;
                    setStatus(s);
                } else {
                	pl = loader.createPlaylist(this);
                	s = PlaylistStatus.FRESH ;
                	setStatus(s);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (final FileNotFoundException e) {
                s = PlaylistStatus.NOT_FOUND;
                setStatus(s);
            } catch (final IOException e) {
                e.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
                setStatus(s);
            }
        }
        return pl;
    }

    /**
     * Returns UNKNOWN when there are no prefs or no stored key. valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		if ((prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE)) != null && 
				(prefs.contains(PLAYLIST_MANAGER_STATUS_KEY))) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
    /**
     * Updates the field first, then persists. commit() writes synchronously, so the calling worker
     * thread blocks until the value is stored.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs;
		if ((prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor edit;
			if ((edit = prefs.edit()) != null) {
				edit.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

    /**
     * Uses the persisted value, so it also reflects a status written by an earlier service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	if (status == PlaylistStatus.EXPANDING)
    		return true;
    	else
			return false;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
    		return true;
    	else
			return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
    		return true;
    	else
			return false;
    }

    /**
     * The current status name goes in the extras, so receivers can tell a cancel from an error.
     * The filename and id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        i.addCategory(CATEGORY_SHOUTCAST);
        i.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, fileName);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast. The loader is replaced by one wrapping the playlist, and onDestroy
     * leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean ok = false;
        PlaylistStatus s;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null)
        		return;
        	try {
            	loader.save(this, filename);
                ok = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
		}
        if (!ok) {
        	s = PlaylistStatus.ERROR_SAVING;
            setStatus(s);
            broadcastError(filename, null);
            return;
        }
    	s = PlaylistStatus.SAVED;
        setStatus(s);
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_MANAGER_SAVED);
        i.addCategory(CATEGORY_SHOUTCAST);
        i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent reaches onHandleIntent, which is where every broadcast is sent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startid) {
		if (intent != null && ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	public void onDestroy() {
    	// A loader is not cancelled while saving, so a save in progress can finish. Pending or
    	// running loads and expansions are cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
		        PlaylistStatus s = PlaylistStatus.LOADING;
	            setStatus(s);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent always sets it
				// to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		        if (filename != null && !"".equals(filename)) {
		            Playlist playlist = null;
		            Intent i;
		            playlist = loadPlaylist(filename, maxAgeMillis);
		            // Checked before the null check, so a cancelled load is reported through
		            // broadcastError with CANCELLED_LOADING rather than as NOT_LOADED.
		            if (cancelled || 
		            		((loader != null && loader.isCancelled()) || ( expander != null && expander.isCancelled()))) {
		                s = PlaylistStatus.CANCELLED_LOADING;
		                setStatus(s);
		                broadcastError(filename, null);
		                return;
		            }
		            if (playlist == null) {
		                i = new Intent();
		                i.setAction(BROADCAST_PLAYLIST_MANAGER_NOT_LOADED);
		                i.addCategory(CATEGORY_SHOUTCAST);
		                // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
		                // failed, so receivers can tell why nothing loaded.
		                i.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		                i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		                localBroadcastManager.sendBroadcast(i);
		                return;
		            }
		            if (playlist != null) {
		                i = new Intent();
		                i.setAction(BROADCAST_PLAYLIST_MANAGER_LOADED);
		                i.addCategory(CATEGORY_SHOUTCAST);
		                // Stored before the broadcast, so receivers calling getCurrentPlaylist see
		                // the new playlist.
		                currentPlaylist = playlist;
		                i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		                i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
		                localBroadcastManager.sendBroadcast(i);
		            }
		            return;
		        }
                // Reached only when the filename extra is null or empty.
                s = PlaylistStatus.ERROR_LOADING;
                setStatus(s);
                broadcastError(filename, null);
            } else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
		        PlaylistStatus s = PlaylistStatus.EXPANDING;
	            setStatus(s);
            	Playlist expandedPlaylist = null;
	            String playlistID = null;
	            String filename = null;
	            boolean savePlaylistAfterExpanding = false;
            	// When there is no current playlist, no expander is built, expandedPlaylist stays
            	// null and ERROR_EXPANDING is sent with a null id.
            	Playlist playlistToExpand = currentPlaylist ;
            	if (playlistToExpand != null) {
            		playlistID = playlistToExpand.id;
                    final Resources shoutcastResources = getResources();
                    // Resource ids default to 0, and Resources.getStringArray(0) throws
                    // NotFoundException, so callers must supply all four ids.
                    final int filesResid = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    final int titlesResid = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    final int descResid = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    final int internalPlaylistResid = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false));
                    // A flagged cancel skips expansion; expandedPlaylist stays null, so execution
                    // still reaches the checks after this block.
                    if (cancelled) {
                        s = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(s);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null && shoutcastResources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            final String[] expandedFiles= shoutcastResources.getStringArray(filesResid);
                            final String[] expandedTitles = shoutcastResources.getStringArray(titlesResid);
                            final String[] expandedDescriptions = shoutcastResources.getStringArray(descResid);
                            final String[] expandedTypes = shoutcastResources.getStringArray(internalPlaylistResid);
                            // The expander is built from only the id and title, so the remaining
                            // metadata is copied over from the source playlist.
                            expander.description = playlistToExpand.description;
                            expander.link = playlistToExpand.link;
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).toPlaylist();
                        }
                    }
	            }
            	// Checked before the null check, so an expansion cancelled midway reports
            	// CANCELLED_EXPANDING.
            	if (playlistToExpand != null && expander != null && expander.isCancelled()) {
	                s = PlaylistStatus.CANCELLED_EXPANDING;
	                setStatus(s);
	                broadcastError(null, playlistID);
	                return;
	            }
	            if (expandedPlaylist == null) {
	            	s = PlaylistStatus.ERROR_EXPANDING;
		            setStatus(s);
	                broadcastError(null, playlistID);
	                return;
	            }
	            s = PlaylistStatus.EXPANDED;
	            setStatus(s);
	            // AudioService receives the playlist before expansion, not expandedPlaylist.
	            AudioService.onPlaylistExpanded(playlistToExpand);
	            if (expandedPlaylist != null) {
	                final Intent i = new Intent();
	                i.setAction(BROADCAST_PLAYLIST_MANAGER_EXPANDED);
	                i.addCategory(CATEGORY_SHOUTCAST);
                    // Replaced before the broadcast, so a later SAVE writes the expanded playlist.
                    currentPlaylist = expandedPlaylist;
	                i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(i);
	            }
	            if (savePlaylistAfterExpanding) {
	            	// Runs after the EXPANDED broadcast, so receivers see EXPANDED followed by
	            	// SAVED or an error.
	            	savePlaylist(expandedPlaylist, filename);
	            }
            } else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
		        // savePlaylist sets SAVING again when its inputs are valid, and sets ERROR_SAVING
		        // otherwise.
		        PlaylistStatus s = PlaylistStatus.SAVING;
	            setStatus(s);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));
            } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
	}
}
