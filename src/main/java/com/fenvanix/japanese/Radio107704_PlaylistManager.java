/*
 * Runs playlist work (loading, expanding and saving) on an IntentService worker thread, one
 * request at a time, and reports each outcome through a persisted status and a local broadcast. A
 * LOAD reads a file through a PlaylistLoader and checks its age. An EXPAND builds a full playlist
 * from the shared currentPlaylist and four string-array resources, then may save it. A SAVE writes
 * currentPlaylist to a file. Every status change goes to a field and to private SharedPreferences,
 * so the static getters can read it from other components. A CANCEL is acted on in onStartCommand
 * on the main thread, where it flags the loader or expander that the worker thread is currently
 * using.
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

public class Radio107704_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance; it is replaced by setCurrentPlaylist and by a
     * successful load or expansion, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a CANCEL and never reset in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value passed to setStatus; the error and not-loaded broadcasts copy its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;


    public Radio107704_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio107704_PlaylistManager");
    }

    /**
     * The prefix ends in a dot so that action and broadcast suffixes can be appended; getStatus
     * and setStatus strip that dot to name the preferences file.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.japanese.Radio107704.PlaylistManager.";
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Radio107704_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
        // extra defaults to 86400000 ms, which is one day.
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the same preferences file and STATUS key that setStatus writes, and returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if(sharedPreferences != null) {
            if(sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.
                        getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if(expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }

        }

        super.onDestroy();
    }


    /**
     * Intents are handled in arrival order on the worker thread; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.
                        getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                final long age = intent.getLongExtra(
                        "com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, age);

                    // Cancellation is checked only after loadPlaylist returns, so a CANCEL
                    // received during the load suppresses the loaded and not-loaded broadcasts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist carries the status that loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported a failure.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the rest of this branch works on a single
                // reference even if setCurrentPlaylist is called meanwhile.
                final Playlist collapsedPlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;

                if (collapsedPlaylist != null) {
                    playlistId = collapsedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, so callers need to
                    // supply all four array ids.
                    final int filesResId = intent.getIntExtra(
                            "com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.
                            getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.
                            getBooleanExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // A CANCEL received before this point skips the resource reads and the
                        // expansion.
                        if (collapsedPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(collapsedPlaylist.id,
                                        collapsedPlaylist.title);

                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesResId);

                                    String[] titles = resources.getStringArray(titlesResId);

                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);

                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);


                                    // The collapsed playlist's metadata is copied onto the
                                    // expander before expand, so it is carried into the resulting
                                    // playlist.
                                    expander.title = collapsedPlaylist.title;
                                    expander.author = collapsedPlaylist.author;
                                    expander.description = collapsedPlaylist.description;
                                    expander.imageUrl = collapsedPlaylist.imageUrl;
                                    playlist = expander.expand(files,
                                            titles, descriptions, trackTypes).toPlaylist();

                                }
                            }
                        }
                    }

                    // If a CANCEL arrives while expand is running, the result is discarded and no
                    // save is attempted.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the collapsed playlist object;
                            // broadcastPlaylistExpanded then puts the expanded one in
                            // currentPlaylist.
                            AudioService.onPlaylistExpanded(collapsedPlaylist);

                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save && playlist != null) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.
                        getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds right now; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread before super queues the intent, so a CANCEL can act while
     * onHandleIntent is busy with an earlier request. The CANCEL intent is still passed to super,
     * and it later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader's state field is written directly; loadPlaylist and
                    // onHandleIntent see this through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so by the time setStatus returns, the static
                // getters in other components see the new value.
                editor.commit();
            }
        }
    }


    /**
     * Returns null on cancellation, failure, staleness or an exception. Only the exception and
     * stale paths change the status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(Radio107704_PlaylistManager.this, filename);


                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }


                // Example: with maxAgeMillis of 86400000 and a file modified two days earlier, the
                // age is 172800000, which is over the limit, so the result is STALE. A
                // modification time in the future gives a negative age, which is also STALE.
                long age = now - loader.lastModified;
                if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }


                playlist = loader.createPlaylist(Radio107704_PlaylistManager.this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist before onHandleIntent sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one that wraps the playlist, so onDestroy's SAVING
            // check applies to this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio107704_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Success returns here; every other path falls through to the error report
                    // below.
                    return;


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves it out.
        broadcastError(filename, null);
    }


    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist get
        // the new playlist.
        currentPlaylist = playlist;

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers can tell STALE, NOT_FOUND and the other load outcomes apart through this
        // extra.
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As with a load, currentPlaylist is replaced before the broadcast goes out.
        currentPlaylist = playlist;

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * STATUS is always included; filename and playlist id are added only when they are non-null,
     * and callers pass at most one of them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());

        if(filename != null) {
            intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
}
