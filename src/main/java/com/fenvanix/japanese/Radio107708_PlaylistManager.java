/*
 * Runs playlist work as intents queued on one background worker: it loads a saved playlist file
 * with an optional age limit, expands the current playlist from four string-array resources, and
 * saves the current playlist to a file. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, so other components can poll it through the static status
 * helpers. Each step reports its outcome as a local broadcast. The static currentPlaylist is the
 * hand-off point: a successful load or expansion stores its result there, and expand and save read
 * from it.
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

public class Radio107708_PlaylistManager extends IntentService {

    /**
     * Action strings matched in onHandleIntent; LOAD, EXPAND and SAVE are queued work, while
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD =
        "com.fenvanix.japanese.Radio107708.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.fenvanix.japanese.Radio107708.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.fenvanix.japanese.Radio107708.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.fenvanix.japanese.Radio107708.PlaylistManager.action.CANCEL";

    /**
     * Extra keys share this prefix; the trailing comment on each key names the actions that read
     * it.
     */
    private static final String EXTRA_PREFIX =
        "com.fenvanix.japanese.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = // load, expand, save
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = // expand
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = // expand
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = // expand
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = // expand
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = // expand
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = // load
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Outgoing extras: STATUS carries a PlaylistStatus name and PLAYLIST_ID carries a playlist's
     * id.
     */
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT added, so it
     * reaches only receivers registered in this app's process.
     */
    private static final String BROADCAST_PREFIX =
        "com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Name of the private SharedPreferences file where the status is persisted under the key
     * STATUS.
     */
    private static final String PREFS =
            "com.fenvanix.japanese.Radio107708.PlaylistManager";

    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and other classes can read and
     * replace it through the package-level accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return PREFS + ".";
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even after
     * the service has stopped.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well as SAVING itself.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; a stored value goes through
     * valueOf, so it must be a PlaylistStatus name, as setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field first, because the broadcast methods read it, then persists the name with
     * commit, which writes synchronously so a getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and passes the age check; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged if the
     * loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // load a saved playlist from the given file
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before load, so the age counts from when reading began.
                // Example: loading at 100,000,000 with lastModified 20,000,000 gives modAge
                // 80,000,000, within the default 86,400,000, so FRESH; lastModified 10,000,000
                // gives 90,000,000, so STALE.
                long whenLoaded = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long modAge = whenLoaded - loader.lastModified;

                // A limit of zero or less skips the check entirely; with a positive limit, a
                // negative age (a modification time later than the load time) counts as stale.
                if (maxAgeMilliseconds <= 0 ||
                        (modAge >= 0 && modAge <= maxAgeMilliseconds)) {
                    // this means any modification age, or a non-stale file
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // pass the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
           }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or an empty filename with ERROR_SAVING and an error broadcast; on
     * success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. The loader field now
     * holds a saving loader, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // save the playlist to the given file
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent success = new Intent();
            success.setAction(BROADCAST_PLAYLIST_SAVED);
            success.addCategory(Intent.CATEGORY_DEFAULT);
            success.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(success);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status field, so callers set the failing status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    // builds the intent that asks this service to load a playlist file, with no age limit
    static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is, and this explicit
        // extra overrides the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio107708_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Radio107708_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio107708_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading unless saving
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader is left to finish; otherwise a pending or running
            // load is marked cancelled, which loadPlaylist and onHandleIntent check.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled in every case, including during a save.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // SAVE queued after an EXPAND sees the expanded currentPlaylist.
        Playlist playlist = null;
        String filename = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true as
                // soon as the work starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Any of the three cancellation signals (the service flag, the loader state or the
                // expander state) turns the result into CANCELLED_LOADING and an error broadcast,
                // even if a playlist was read.
                if (cancelled ||
                        loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {

                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Sent with the status left by loadPlaylist, such as STALE or NOT_FOUND,
                        // so receivers can tell why loading failed.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Resources res = null;

                // Expansion works on whatever currentPlaylist holds; with nothing there, playlist
                // stays null and the branch below reports ERROR_EXPANDING with a null id.
                Playlist preExpanded = getCurrentPlaylist();
                String preExpandedId = null;

                if (preExpanded != null) {
                    preExpandedId = preExpanded.id;

                    // Resource ids default to 0 when an extra is absent; the four arrays are read
                    // below and passed to expand in this order: files, titles, descriptions, track
                    // types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion needs the flag set and a filename that is not empty;
                    // a missing filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpanded.id);
                    } else if (preExpanded != null) {
                        res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(preExpanded.id,
                                    preExpanded.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The constructor already took the id and title; the image,
                                // description, title and author are copied onto the expander from
                                // the current playlist before expand runs.
                                expander.imageUrl = preExpanded.imageUrl;
                                expander.description = preExpanded.description;
                                expander.title = preExpanded.title;
                                expander.author = preExpanded.author;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancel that arrives during expand returns here without replacing
                    // currentPlaylist or saving.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedId);
                        return;
                    }
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // hand the original playlist to the audio service
                    AudioService.onPlaylistExpanded(preExpanded);

                    if (playlist != null) {
                        Intent done = new Intent();
                        done.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist get the expanded playlist whose id is in the extra.
                        setCurrentPlaylist(playlist);
                        done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(done);
                    }

                    if (saveAfterExpanding) {
                        // Saving runs within the same intent, moving status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, preExpandedId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point; a null playlist yields
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation should be handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The LOAD and EXPAND branches check this flag; the loader and expander are marked
                // directly so that their isCancelled checks see the cancel.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, which triggers onDestroy and its own cancellation;
                // the CANCEL intent is still passed to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the loaded playlist as currentPlaylist before broadcasting its filename and id; a
     * null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent success = new Intent();
            success.setAction(BROADCAST_PLAYLIST_LOADED);
            success.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            success.putExtra(EXTRA_FILENAME, filename);
            success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(success);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent fail = new Intent();
        fail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        fail.addCategory(Intent.CATEGORY_DEFAULT);
        fail.putExtra(EXTRA_STATUS, status.name());
        fail.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(fail);
    }
}
