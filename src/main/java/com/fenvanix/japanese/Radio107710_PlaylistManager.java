/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners in the same process through LocalBroadcastManager
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoading can read progress without a reference to
 * the service. The most recently loaded or expanded playlist is kept in a static field, which
 * expand and save then read. A load, or a call to setLoadedPlaylist, must therefore come first. A
 * cancel intent is handled in onStartCommand on the main thread, before its turn in the queue, and
 * flags the running loader or expander.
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
public class Radio107710_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; only ACTION_LOAD has a builder method
     * here, so the others must be built by callers with these exact strings.
     */
    private static final String ACTION_LOAD = "com.fenvanix.japanese.Radio107710.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvanix.japanese.Radio107710.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvanix.japanese.Radio107710.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvanix.japanese.Radio107710.PlaylistManager.action.CANCEL";

    /**
     * Actions broadcast through LocalBroadcastManager, so only receivers in this process get them;
     * BROADCAST_ERROR carries the status name plus the filename or playlist id when one is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Radio107710 segment, so unlike the action and broadcast strings they do
     * not start with the value getPrefix returns.
     */
    private static final String EXTRA_FILENAME = "com.fenvanix.japanese.PlaylistManager.extra.FILENAME";
    /**
     * onHandleIntent uses 86400000 ms (one day) when this extra is missing, and a value of 0 or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.japanese.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays that expandPlaylist reads; a missing extra comes back as 0.
     */
    private static final String EXTRA_FILES_RESID = "com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_STATUS as the enum constant name, which readStatus turns
     * back into a PlaylistStatus with valueOf.
     */
    private static final String PREFS_NAME = "com.fenvanix.japanese.Radio107710.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile fields: these are read by multiple threads, and we need
     * to make sure that each thread sees the most recent value,
     * even if that was set in a different thread
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader is replaced on each load and save, and onStartCommand and onDestroy set its state
     * from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so once set, every later load or expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives the service instance, which stops itself once its queue is
	 * empty; expand and save requests handled later still find it.
	 */
	private static Playlist loadedPlaylist;
	
    public Radio107710_PlaylistManager() {
        super("Radio107710_PlaylistManager");
    }

    // simple sugar for creating an intent to load a playlist
    static Intent createLoadIntent(Context fromContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, fromContext, Radio107710_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception. When the loader reports
     * cancellation or failure, the status is left as LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        PlaylistStatus errStatus = null;
        try {
            // Age is measured from just before the load. For example, before = 1,000,000 and
            // lastModified = 900,000 give age = 100,000, which passes a one-day limit; a
            // lastModified later than before gives a negative age, which is treated as stale.
            long before = System.currentTimeMillis();
            loader.load(Radio107710_PlaylistManager.this, filename);
            if (loader.isCancelled() || loader.hasFailed()) return null;
            long age = before - loader.lastModified;
            // if maxAge is set, make sure that this instance of the playlist isn't too old
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.createPlaylist(Radio107710_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            errStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errStatus = PlaylistStatus.ERROR_LOADING;
        }
        // On success errStatus stays null, so FRESH is kept.
        if (errStatus != null) setStatus(errStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // Common prefix of the action and broadcast strings; PREFS_NAME is this value without the
        // trailing dot.
        return "com.fenvanix.japanese.Radio107710.PlaylistManager.";
    }

    /**
     * Lets other code seed the static playlist that expand and save work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename is reported as ERROR_SAVING with an error broadcast,
        // without touching the file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy, seeing SAVING, leaves this
        // save loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(Radio107710_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            // success
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is written first because broadcastError reads it; commit writes synchronously,
        // so a readStatus call made right after sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the status currently in the field, so callers call setStatus before this, as every
     * call here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Convenience method for checking if expanding is in progress
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for checking if loading is in progress.
     * Note: using the word 'loading' in the semantic sense, that is
     * if either loading or expanding is in progress, isLoading() should
     * return true
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        // Both this and isSaving count EXPANDING, so during an expand both report true.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for checking if saving (or expanding) is in progress
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get reference to LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loading if service is being destroyed, except when saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // stop expanding in any case
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so load, expand and save never
        // overlap within this instance.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // The flag is checked after the load returns, since cancellation arrives from the main
            // thread while loadPlaylist is running.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // onDestroy can mark the loader CANCELLED without setting the flag; an expander left
            // over from an earlier expand also counts here.
            if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getLoadedPlaylist get the new instance.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                // itself reported cancellation or failure.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            // The pre-expansion instance is kept because AudioService is notified with it, while
            // the expanded instance replaces loadedPlaylist.
            final Playlist originalPlaylist = playlist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
            final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test, since "".equals(null) is false; savePlaylist then
            // rejects it with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                // Nulling the playlist means no expanded broadcast or save follows.
                playlist = null;
            } else {
                // VERY, VERY IMPORTANT: final playlist instance needs to be the newly
                // created instance that the expander returns
                playlist = expandPlaylist(playlist, filesResId, titlesResId, descrResId, trackTypesResId);
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(originalPlaylist); // original playlist, before expanding
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing loadedPlaylist before the broadcast and before savePlaylist means
                    // the saved file holds the expanded playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist was last loaded or expanded; savePlaylist sets SAVING again
            // and handles a null playlist.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation takes effect at
        // once rather than waiting behind the running request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // set flag to true, for main onHandleIntent() thread to react on
                if (loader != null) {
                    // mark the loader as cancelled
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The IntentService implementation queues the intent for onHandleIntent, including cancel
        // intents.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist expandPlaylist(
            Playlist playlist,
            final int filesResId,
            final int titlesResId,
            final int descrResId,
            final int trackTypesResId
    ) {
        // Each resource id must name a string array; getStringArray throws
        // Resources.NotFoundException for an id such as 0.
        if (playlist == null) return null;
        Resources resources = getResources();
        if (resources == null) return null;
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        Playlist result = null;
        if (expander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descrResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Metadata is copied onto the expander so the new Playlist built by toPlaylist keeps
            // the title, author, description and image of the original.
            expander.title = playlist.title;
            expander.author = playlist.author;
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            result = expander
                    .expand(files, titles, descriptions, trackTypes)
                    .toPlaylist();
        }
        return result;
    }

}
