/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while
 * CANCEL is intercepted in onStartCommand on the main thread and reaches the running loader or
 * expander through the volatile fields. Each outcome goes out as a local broadcast carrying the
 * status name, and a loaded or expanded playlist is put in the static currentPlaylist just before
 * its broadcast. EXPAND and SAVE read that static, so a LOAD or setCurrentPlaylist must come
 * first. Every status change is also written to shared preferences, which the static helpers read
 * without needing a service instance.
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

public class Radio107698_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept as a field so a CANCEL or onDestroy on the main thread can mark the in-flight load or
     * save as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and never cleared here, so after one CANCEL every later request
     * on this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * The max age of 0 makes loadPlaylist skip its staleness check, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String filename
    ) {
        Intent result = new Intent("com.fenvanix.japanese.Radio107698.PlaylistManager.action.LOAD",
                null,
                context,
                Radio107698_PlaylistManager.class);

        result.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }


    public Radio107698_PlaylistManager() {
        // The name given to super is used for the IntentService worker thread.
        super("Radio107698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent runs, because every path in it
        // ends in a broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenvanix.japanese.Radio107698.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is validated, so even the early error
                // broadcast carries a status.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                long maxAgeMilliSecs = intent.getLongExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked only after the load returns, since CANCEL arrives on
                // another thread and may land mid-load; in that case the result is dropped even if
                // one was built.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenvanix.japanese.Radio107698.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;// We set this before broadcasting so that the receiver will see it!
                        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // loadPlaylist returned null without a cancellation, so the status name tells
                    // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING if the loader reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenvanix.japanese.Radio107698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.fenvanix.japanese.Radio107698.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean toBeSaved = false;
                // The static is copied to a local so the expansion keeps working on one playlist
                // even if another thread changes currentPlaylist.
                Playlist precedingPlaylist = currentPlaylist;
                if (precedingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String old_playlist_id = precedingPlaylist.id;
                // Each resource id falls back to 0 when its extra is missing.
                int filesId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                // A null filename passes this test as well, because "".equals(null) is false;
                // savePlaylist then rejects it with an ERROR_SAVING broadcast.
                if (!"".equals(filename)) {
                    toBeSaved = intent.getBooleanExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist result = null; // This stays null if cancelled or if
                // there are no Resources!
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, precedingPlaylist.id);
                } else if (precedingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that onStartCommand and
                        // onDestroy can cancel it while expand runs.
                        this.expander = new Playlist.PlaylistExpander(precedingPlaylist.id, precedingPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] track_types = resources.getStringArray(trackTypesId);
                            // Metadata is copied from the preceding playlist so the expanded one
                            // keeps its description, order, image and repeat mode.
                            this.expander.description = precedingPlaylist.description;
                            this.expander.order = precedingPlaylist.order;
                            this.expander.imageUrl = precedingPlaylist.imageUrl;
                            this.expander.repeatMode = precedingPlaylist.repeatMode;

                            result = expander.expand(files, titles, descriptions, track_types).toPlaylist();
                        }
                    }
                }
                // Checked after expand returns, because a cancel from the main thread can arrive
                // while it runs; the result is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, old_playlist_id);
                    return;
                }
                if (result != null) {// null if expanding failed or was cancelled
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the preceding playlist before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(precedingPlaylist);
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenvanix.japanese.Radio107698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;// We set this before broadcasting so that the receiver will see it!
                        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving replaces the loader field and moves the status through SAVING to
                    // SAVED or ERROR_SAVING, after the EXPANDED broadcast has gone out.
                    if (toBeSaved) {
                        savePlaylist(result, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, old_playlist_id);
                    return;
                }

            } else if ("com.fenvanix.japanese.Radio107698.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist falls straight to ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.fenvanix.japanese.Radio107698.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy; the intent is still passed to super and later
            // reaches onHandleIntent, which ignores it.
            if ("com.fenvanix.japanese.Radio107698.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Here we cancel any current tasks; the loader is left alone while saving
        if (status != PlaylistStatus.SAVING) {
            // The loader is marked cancelled only while it is running or pending, so a finished
            // loader keeps its final state.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * The age is measured from the time taken before loading; for example, with the 86400000 ms
     * default and a file last modified 30 hours earlier, age is 108000000 ms, so the status
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs
    ) {
        Playlist result = null;
        // Assigned to the field before load starts so a cancel on the main thread can reach it
        // during the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load leaves the result null and does not change the status
                // here.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAgeMilliSecs > 0L) {
                        if (age < 0 || age > maxAgeMilliSecs) {// age < 0 can happen if the
                            // device's clock is not correct
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException during save all end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The SAVING status set just above keeps onDestroy from cancelling this loader while
            // it writes.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.fenvanix.japanese.Radio107698.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from falling into the error broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void broadcastError(String filename,
                                String playlist_id
    ) {
        // The status name is always included, while the filename and playlist id are added only
        // when non-null, so receivers must allow for either being missing.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvanix.japanese.Radio107698.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * The in-memory field serves this instance, and the preference copy lets other components read
     * the state through getStatus; commit writes synchronously, so the value is stored before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.fenvanix.japanese.Radio107698.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.fenvanix.japanese.Radio107698.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String status_name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status_name);
            }
        }
        return result;
    }


    /**
     * Matches the action names and the preferences file name, but not the extra keys, which use
     * "com.fenvanix.japanese.PlaylistManager.extra.".
     */
    public static String getKeyPrefix() {
        return "com.fenvanix.japanese.Radio107698.PlaylistManager.";
    }


    /**
     * Callers should read this after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, since the
     * static is set just before each of them is sent.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * This and the two helpers below read the stored preference rather than the field, so they
     * work from any context, even with no service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


}// End Radio107698_PlaylistManager
