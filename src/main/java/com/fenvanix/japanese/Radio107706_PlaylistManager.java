/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * Each status change goes through setStatus, which keeps the volatile status field and also
 * commits it to private shared preferences, so readStatus, isLoading, isExpanding and isBusy can
 * query it from other components. The playlist produced by a load or expand is held in the static
 * loadedPlaylist, and later expand and save requests work from it, so they do nothing useful until
 * a load has succeeded. A cancel request is caught in onStartCommand on the main thread; it sets
 * the cancelled flag and marks the current loader or expander cancelled, and the worker checks
 * these after loading or expanding.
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

public class Radio107706_PlaylistManager extends IntentService {
  /**
   * Set in onCreate before any request is handled; every broadcast goes through it, so the intents
   * stay inside this app's process.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Name of the private preferences file that holds the last status under STATUS_NAME; setStatus
   * writes it and readStatus reads it, so both must use the same name.
   */
  private static final String STATUS_PREFS = "com.fenvanix.japanese.Radio107706.PlaylistManager";
  private static final String STATUS_NAME  = "STATUS";
  /**
   * One day (24 * 60 * 60 * 1000 ms), the max age used when a LOAD intent carries no max-age
   * extra.
   */
  private static final long MILLISECS_PER_DAY = 86400000L;
  /**
   * Static, so it is shared by every instance of the service and by callers of getLoadedPlaylist;
   * it is replaced on each successful load or expand.
   */
  private static Playlist loadedPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread. Nothing clears it
   * once set, so later queued loads and expands of this instance also end cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The loader and expander of the current request are kept in fields so onStartCommand and
   * onDestroy can cancel them from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  public Radio107706_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Radio107706_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist accept
   * the file whatever its age, whereas a LOAD intent without this extra is limited to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(
      ACTION_LOAD,
      null,
      context,
      Radio107706_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable or too old, or when the loader is already
   * cancelled or failed; the status tells these apart. Example: with a max age of 86400000 and a
   * file modified 90000000 ms ago, the status is STALE and the result is null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try {
        // The time is taken before the load, so the file's age is measured from when the request
        // began.
        long timeNow = System.currentTimeMillis();
        loader.load(this, fileName);
        // Only a loader that is neither cancelled nor failed after load reads the file.
        // Otherwise the status stays as the caller left it, which is LOADING.
        if (!(loader.isCancelled() || loader.hasFailed()))
        {
          // a non-positive maximum age accepts any file
          long fileAge = timeNow - loader.lastModified;
          // A modification time in the future gives a negative age, which is treated as STALE
          // unless the max age is non-positive.
          if ((maxAgeMilliSecs <= 0) ||
              ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs)))
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told of the playlist here, before onHandleIntent stores it in
            // loadedPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException ex) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to be
        // reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Replaces the playlist that EXPAND and SAVE work on, without changing the status or sending a
   * broadcast.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException from save all end with
   * ERROR_SAVING and an error broadcast that carries the file name. Success ends with SAVED and a
   * PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) &&
        (fileName != null) &&
        (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // This replaces any earlier loader. onDestroy leaves it running while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(
          getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
        // The return keeps a successful save away from the error handling below.
        return;
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes to disk synchronously before returning; when called from onHandleIntent, that
   * write happens on the worker thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if (statusPrefs != null)
    {
      SharedPreferences.Editor prefsEditor = statusPrefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(STATUS_NAME, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers set the failure status first. The
   * file name and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(
      getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Gives UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back to
   * the enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if ((statusPrefs != null) &&
        (statusPrefs.contains(STATUS_NAME)))
      status = PlaylistStatus.valueOf(
        statusPrefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading as well as LOADING.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return
      (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  /**
   * SAVING and EXPANDING count as busy; LOADING does not.
   */
  static boolean isBusy(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return
      (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending loader is cancelled unless a save is in progress, so an unfinished save
    // is not cut short. A running or pending expander is cancelled in every case.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((expander != null) &&
        (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the file name is checked, so even a request without a file name
        // passes through LOADING before it reaches ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
          // Cancellation takes priority over a successful load. A loader cancelled during
          // loadPlaylist is also reported as CANCELLED_LOADING.
          if (cancelled ||
              ((loader != null) && (loader.isCancelled())) ||
              ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null) {
              Intent intentLoadBroadcast = new Intent();
              intentLoadBroadcast.setAction(
                getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              intentLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // loadedPlaylist is set before the broadcast goes out, so receivers of
              // PLAYLIST_LOADED can fetch it with getLoadedPlaylist.
              loadedPlaylist = playlist;
              intentLoadBroadcast.putExtra(EXTRA_FILENAME, fileName);
              intentLoadBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(intentLoadBroadcast);
            }
          }
          else
          {
            Intent intentNoLoadBroadcast = new Intent();
            intentNoLoadBroadcast.setAction(
              getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentNoLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
            // failed without throwing.
            intentNoLoadBroadcast.putExtra(EXTRA_STATUS, status.name());
            intentNoLoadBroadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(intentNoLoadBroadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The expansion reads from the last loaded playlist, not from a file.
        Playlist playlist = loadedPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;

        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a file name other than
          // "". A null name passes this check, and savePlaylist then ends with ERROR_SAVING.
          boolean save = (!"".equals(playlistFileName)) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // This is checked once, before expanding; a cancel that arrives during expand is caught
          // below through expander.isCancelled().
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander takes the id, title, image, description and author from the loaded
              // playlist, and builds a new playlist from the four string arrays named by the
              // resource-id extras.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descsResId);
                String[] types = res.getStringArray(typesResId);
                expander.imageUrl = playlist.imageUrl;
                expander.title = playlist.title;
                expander.description = playlist.description;
                expander.author = playlist.author;
                expandedPlaylist = expander.expand(files, titles, descriptions, types).toPlaylist();
              }
            }
          }

          // Cancellation wins over a finished expansion, and the expanded playlist is then
          // dropped.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, while loadedPlaylist
            // and the broadcast id come from the expanded one.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent intentExpandBroadcast = new Intent();
              intentExpandBroadcast.setAction(
                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              intentExpandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              intentExpandBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(intentExpandBroadcast);
            }

            // The save runs after the EXPANDED broadcast on the same worker thread, so the status
            // then moves on to SAVING and then to SAVED or ERROR_SAVING.
            if (save)
              savePlaylist(expandedPlaylist, playlistFileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds; with nothing loaded, savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, playlistFileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request. The cancel intent is still passed to super and
    // queued, where onHandleIntent ignores it. stopSelf() asks the service to stop, which leads to
    // onDestroy.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Every broadcast action sent by this service is this prefix plus a suffix such as
   * broadcast.PLAYLIST_LOADED or broadcast.ERROR.
   */
  public static String getActionPrefix() {
    return "com.fenvanix.japanese.Radio107706.PlaylistManager.";
  }
  /**
   * onHandleIntent tells requests apart only by these action strings, and onStartCommand acts on
   * ACTION_CANCEL.
   */
  private static final String ACTION_LOAD     =
    "com.fenvanix.japanese.Radio107706.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND   =
    "com.fenvanix.japanese.Radio107706.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE     =
    "com.fenvanix.japanese.Radio107706.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL   =
    "com.fenvanix.japanese.Radio107706.PlaylistManager.action.CANCEL";
  /**
   * Keys of the intent extras read from requests and written into broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.fenvanix.japanese.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.fenvanix.japanese.PlaylistManager.extra.STATUS";
}
