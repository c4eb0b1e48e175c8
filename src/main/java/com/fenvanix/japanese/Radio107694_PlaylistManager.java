/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. A load reads a named file through
 * a Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and stores the
 * result in the static current playlist. An expand reads that current playlist, rebuilds it from
 * four string-array resources through a Playlist.PlaylistExpander, replaces it, and may save it; a
 * save writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * shared preferences, so other components can poll it through the static status helpers. A cancel
 * intent is acted on from the main thread in onStartCommand, which flags the running loader or
 * expander while the worker thread is busy.
 */
package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107694_PlaylistManager extends IntentService {
    /**
     * Allowed playlist age when a load intent carries no max-age extra; createLoadIntent always
     * sets 0 instead, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;  // 1 day
    /**
     * Shared-preferences file that holds the persisted status under the key STATUS; setStatus
     * writes it and getStatus reads it.
     */
    static final String PREFS_NAME = "com.fenvanix.japanese.Radio107694.PlaylistManager";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.fenvanix.japanese.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String EXTRA_STATUS = "com.fenvanix.japanese.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static so it outlives the service instance: a load stores its playlist here, and later
     * expand and save intents read it, so an expand before any load finds null and fails with
     * ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status set; volatile because onDestroy and onStartCommand run on the main thread while
     * onHandleIntent writes on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand
     * and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never reset in this instance; onHandleIntent checks it after a
     * load and before an expand.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.fenvanix.japanese.Radio107694.PlaylistManager.";
    }

    /**
     * Builds a load request with max age 0, so loadPlaylist accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio107694_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the persisted status rather than a service field, so callers can query it with any
     * context even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio107694_PlaylistManager() {
        super("Radio107694_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast below goes through this
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent only gets to the
            // next intent after the current one finishes; flagging the loader state and calling
            // expander.cancel lets the work in progress see the cancel, and stopSelf asks the
            // service to stop.
            if (ACTION_CANCEL.equals(action)) {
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
        // Every intent, cancel included, still goes to the superclass, which queues it for
        // onHandleIntent, where the cancel branch does nothing.
        return super.onStartCommand(intent, startFlags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before work starts, so isLoadingOrExpanding reports true
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the one-day default applies; 0 or less turns the staleness
                // check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!filename.equals(""))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading: any flag set from onStartCommand
                    // turns the result into CANCELLED_LOADING and an error broadcast, even if a
                    // playlist was read.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // A null playlist without a cancel means stale, not found or failed,
                            // and EXTRA_STATUS carries the status loadPlaylist left, e.g. STALE
                            // for a file two days old under the one-day default; a loader that
                            // failed without throwing leaves it at LOADING.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist shallowPlaylist = getCurrentPlaylist();
                if (shallowPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    // Id kept in a local so the error broadcasts below still name the source
                    // playlist.
                    String shallowPlaylistId = shallowPlaylist.id;
                    // Each res-id extra must name a string array resource; the four arrays are
                    // passed to the expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save only when the filename is not empty and the extra asks for it; a
                    // missing filename with the flag set still gives save true, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylist.id);
                    } else {
                        if (shallowPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes id and title here and author, image,
                                // description and link below, so the expanded playlist keeps the
                                // shallow playlist's metadata.
                                expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = shallowPlaylist.author;
                                    expander.imageUrl = shallowPlaylist.imageUrl;
                                    expander.description = shallowPlaylist.description;
                                    expander.link = shallowPlaylist.link;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }
                    // Checked after expand returns, since onStartCommand or onDestroy may cancel
                    // the expander while it runs.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the shallow playlist before the current playlist
                            // is replaced.
                            AudioService.onPlaylistExpanded(shallowPlaylist);
                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // Saving comes after the expanded broadcast, so receivers see EXPANDED
                            // first and SAVED or an error afterwards.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, shallowPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh; other outcomes return
     * null with the reason in status, except a loader cancel or failure without an exception,
     * which sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the age is measured from when the request
                // began.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or stopped: no playlist is returned.
                } else {
                    long playlistAge = currentTime - loader.lastModified;
                    // Example with maxAge 86400000: a file modified 172800000 ms earlier is over
                    // the limit and marked STALE; a lastModified in the future gives a negative
                    // age and is also stale.
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts SAVED on success; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Because status is SAVING when this loader is set, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then commits synchronously, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell failures apart;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
