/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, which also persists it to SharedPreferences so the static status helpers can answer
 * through readStatus. A load stores its result in the static currentPlaylist. An expand reads that
 * playlist, replaces it with the expanded one and can then save it. A cancel intent is acted on in
 * onStartCommand, on the main thread, by setting a flag and cancelling the loader or expander in
 * use.
 */
package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvanix.japanese.Playlist.PlaylistExpander;
import com.fenvanix.japanese.Playlist.PlaylistLoader;
import com.fenvanix.japanese.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107700_PlaylistManager extends IntentService {
  
  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile, so a cancel can reach the loader or expander in use.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Set by a cancel intent in onStartCommand; onHandleIntent checks it after a load and before an
   * expand to report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * The playlist currently loaded. It's called "current" because it can be an unexpanded one.
   */
  private static Playlist currentPlaylist;
  /**
   * Obtained in onCreate, before any intent is handled, so every broadcast path can use it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value written by setStatus; broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio107700_PlaylistManager() {
    super("Radio107700_PlaylistManager");
  }
  
  /**
   * Builds an explicit load request for this service. A max age of 0 makes loadPlaylist skip the
   * staleness check, while an intent without that extra falls back to DEFAULT_MAX_AGE_MILLISECS.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio107700_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//0 disables the age check
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, setting STALE, NOT_FOUND or
   * ERROR_LOADING. It also returns null when the loader itself reports cancellation or failure,
   * and then the status is left unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {      
      try {
        // The time is taken before loading, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          //loading of the playlist was interrupted
          return playlist;
        }
        long age = now -  loader.lastModified;
        // Example: with the default max age of 86,400,000 ms and a file modified 25 hours earlier,
        // the age is 90,000,000 ms and the playlist is rejected as STALE. A modification time in
        // the future gives a negative age and is rejected too.
        if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The audio service learns of the playlist here, before onHandleIntent broadcasts
        // PLAYLIST_LOADED.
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
  
  /**
   * Reads the status from the same preferences file and key that setStatus writes, so callers need
   * no running service instance. Returns UNKNOWN when nothing has been stored yet; the stored
   * string must be an enum constant name, as valueOf requires.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.fenvanix.japanese.Radio107700.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Sets the playlist that the next ACTION_EXPAND or ACTION_SAVE works on. The field is static, so
   * it outlives any single service instance.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
   * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast.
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
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);      
  }

  /**
   * commit writes synchronously, so a readStatus on any thread sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.fenvanix.japanese.Radio107700.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Callers set the status first, because EXTRA_STATUS carries the current status name and is how
   * receivers tell errors apart.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Get the playlist currently loaded. It's called "current" because it can be an unexpanded one.
   *   
   * @return The playlist currently loaded.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status rather than the instance field.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left alone, so a save is not cut off. Otherwise a
    // running or pending loader is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is validated, so isLoadingOrExpanding reports true as soon as
        // work starts.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        // Cancellation is checked before the null result, so a cancelled load reports
        // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }        
        // EXTRA_STATUS tells receivers why, for example STALE or NOT_FOUND.
        if (playlist == null) {
          Intent bcast = new Intent();
          bcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          bcast.putExtra(EXTRA_STATUS, status.name());
          bcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(bcast);
          return;
        }
        if (playlist != null) {
          Intent bcast = new Intent();
          bcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced before the broadcast, so receivers calling getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          bcast.putExtra(EXTRA_FILENAME, filename);
          bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(bcast);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever currentPlaylist holds, set by a prior load or by setCurrentPlaylist; if
        // it is null, the result is ERROR_EXPANDING.
        Playlist current = currentPlaylist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Captured up front, so error broadcasts name the playlist that was being expanded.
        String playlistId = current.id;
        // These ids go straight to getStringArray, so a request must supply all four.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty check, and savePlaylist then answers with ERROR_SAVING.
        final boolean doSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          playlist = null;
        } else if (current != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new PlaylistExpander(current.id, current.title);
            if (expander != null) {   
              String[] files = resources.getStringArray(filesResId); 
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expanded playlist inherits the image, description, title and author of the
              // unexpanded one.
              expander.imageUrl = current.imageUrl;
              expander.description = current.description;
              expander.title = current.title;
              expander.author = current.author;
              playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
            }    
          }
        }
        // A cancel that arrives during expansion takes precedence over any result the expander
        // returned.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }        
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(current);
          if (playlist != null) {
            Intent bcast = new Intent();
            bcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bcast);
          }
          // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion before
          // the save result.
          if (doSavePlaylist) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves the static currentPlaylist, which holds the result of the most recent load or
        // expand.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        //cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, so a cancel takes effect while earlier
    // intents are still being handled on the worker thread. The intent still goes to super and is
    // queued, and onHandleIntent ignores it there.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  public static final String PREFIX = "com.fenvanix.japanese.Radio107700.PlaylistManager.";
  public static final String ACTION_LOAD = PREFIX+"action.LOAD";
  public static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
  public static final String ACTION_SAVE = PREFIX+"action.SAVE";
  public static final String ACTION_CANCEL = PREFIX+"action.CANCEL";  
  public static final String EXTRA_FILENAME = "com.fenvanix.japanese.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.fenvanix.japanese.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID";  
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_ERROR= PREFIX+"broadcast.ERROR";
  /**
   * 24 × 3600 × 1000 = 86,400,000 ms, one day; used when a load intent has no max-age extra.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;
}
