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
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * status change is also written to shared preferences, so the static getters can read it without
 * binding. Results go out as local broadcasts.
 */
public class Radio107697_PlaylistManager extends IntentService
{
  // =============================================================================
  // Variables
  // =============================================================================

  /** The local broadcast manager.
   *  Used to send the local broadcast messages. */
  private LocalBroadcastManager broadcastManager;

  /** The status of the playlist manager. */
  private volatile PlaylistStatus status;
  
  /** The current playlist. */
  private static Playlist currentPlaylist;

  /** The playlist loader. */
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  /** The playlist expander. */
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /** A flag indicating that a cancel of the load or expand operation was requested. */
  private volatile boolean cancelled;

  // =============================================================================
  // Intent Filter actions
  // =============================================================================

  public static String getActionPrefix()
  {
    // Every action and broadcast name is built from this prefix. Senders and receivers must use
    // these constants, not literal strings.
    return "com.fenvanix.japanese.Radio107697.PlaylistManager.";
  }
  
  /** Intent action to load an AudioItem playlist from a file. */
  public final static String ACTION_LOAD   = getActionPrefix() + "action.LOAD";

  /** Intent action to expand an AudioItem playlist containing remote playlist files into one with all AudioItems. */
  public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

  /** Intent action to save the current playlist. */
  public final static String ACTION_SAVE   = getActionPrefix() + "action.SAVE";

  /** Intent action to cancel a load or expand operation on a playlist. */
  public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  // =============================================================================
  // Broadcast messages
  // =============================================================================

  
  /** Broadcast action sent after the playlist is loaded. */
  public final static String PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  /** Broadcast action sent if the playlist failed to load. Check the status. */
  public final static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  /** Broadcast action sent after the playlist is expanded. */
  public final static String PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /** Broadcast action sent after the playlist is saved to the specified file. */
  public final static String PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  /** Broadcast action sent if loading, expanding or saving the playlist fails or is cancelled. */
  public final static String ERROR               = getActionPrefix() + "broadcast.ERROR";
  
  // =============================================================================
  // Intent extras
  // =============================================================================

  private static String getExtraPrefix()
  {
    // All extra keys are built from this prefix. It differs from the action prefix, so the two
    // cannot be swapped.
    return "com.fenvanix.japanese.PlaylistManager.";
  }
  
  /** The resource ID of the string array containing the URLs of the remote playlist's track files.
   *  Works in conjunction with:
   *    EXTRA_TITLES_RES_ID
   *    EXTRA_DESCRIPTIONS_RES_ID
   *    EXTRA_TRACK_TYPES_RES_ID */
  public static final String EXTRA_FILES_RES_ID                 = getExtraPrefix() + "extra.FILES_RES_ID";

  /** The resource ID of the string array containing the titles of the remote playlist's track files. */
  public static final String EXTRA_TITLES_RES_ID                = getExtraPrefix() + "extra.TITLES_RES_ID";

  /** The resource ID of the string array containing the descriptions of the remote playlist's track files. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID          = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";

  /** The resource ID of the string array containing the track types of the remote playlist's track files. */
  public static final String EXTRA_TRACK_TYPES_RES_ID           = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";

  /** The playlist file name. */
  public static final String EXTRA_FILENAME                     = getExtraPrefix() + "extra.FILENAME";

  /** The maximum file age in milliseconds. */
  public static final String EXTRA_MAX_AGE_MILLISECS            = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
  
  /** A flag indicating whether to save the playlist after it is expanded. */
  public final static String EXTRA_SAVE_AFTER_EXPANDING         = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
  
  /** The name of the playlist manager status when the broadcast was sent. */
  public final static String EXTRA_STATUS                       = getExtraPrefix() + "extra.STATUS";
  
  /** The ID of a playlist that was loaded/expanded/saved. */
  public final static String EXTRA_PLAYLIST_ID                  = getExtraPrefix() + "extra.PLAYLIST_ID";
  
  // =============================================================================
  // Public Methods
  // =============================================================================

  /** Creates the playlist manager service. */
  public Radio107697_PlaylistManager()
  {
    super("Radio107697_PlaylistManager");
    // This only sets the in-memory field; preferences keep whatever status was last committed.
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in onHandleIntent uses this manager, so it must be set before the first
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Stop any loader or expander that is still busy.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
      // reach a load or expand that is blocking the worker thread; a queued CANCEL would only run
      // after that work ended.
      if (ACTION_CANCEL.equals(action))
      {
        // The flag is not cleared again; any later LOAD or EXPAND handled by this instance ends as
        // cancelled.
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        // stopSelf() without a start ID ends the service even with intents still queued. onDestroy
        // then cancels any pending or running loader or expander.
        stopSelf();
      }
    }
    // The super call still queues the intent; CANCEL then reaches onHandleIntent as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  /** Gets the playlist manager status from the preferences.
   *  
   * @param context   The context.
   * @return          The playlist manager status.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preference file name and the "STATUS" key must match setStatus.
    final SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.japanese.Radio107697.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
      if (prefs.contains("STATUS"))
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  /** Checks if the playlist is being expanded.
   * 
   * @param context   The context.
   * @return          True if the playlist manager is expanding the playlist, otherwise false.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // The status is read from the preferences.
    PlaylistStatus managerStatus = getStatus(context);
    // The stored value outlives the service, so a process ended mid-expand still reads EXPANDING
    // here.
    return managerStatus == PlaylistStatus.EXPANDING;
  }

  /** Checks if the playlist is being loaded or expanded.
   * 
   * @param context   The context.
   * @return          True if the playlist manager is loading or expanding a playlist, otherwise false.
   */
  static boolean isLoading(ContextWrapper context)
  {
    // The status is read from the preferences.
    PlaylistStatus managerStatus = getStatus(context);
    return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
  }
  
  /** Checks if the playlist is being saved or expanded.
   * 
   * @param context   The context.
   * @return          True if the playlist manager is saving or expanding a playlist, otherwise false.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    // The status is read from the preferences.
    PlaylistStatus managerStatus = getStatus(context);
    return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
  }

  /** Handles the load, expand and save actions. */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the maximum age is 24 h = 86,400,000 ms. A value of 0 or less turns
        // the age check off.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        if (filename != null && !"".equals(filename))
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over a loaded playlist: CANCELLED_LOADING is reported and
          // currentPlaylist stays unchanged.
          if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // This is set before the broadcast, so receivers calling getCurrentPlaylist see the
              // new playlist. The field is static and outlives the service.
              currentPlaylist = playlist;
              
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is the one loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING. It stays
            // LOADING when the loader itself failed or was cancelled.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // This expands whatever currentPlaylist holds, not a playlist named in the intent. With
        // none, ERROR_EXPANDING is broadcast without an ID.
        final Playlist playlist = currentPlaylist;
        String id = null;
        if (playlist != null)
        {
          id = playlist.id;
          // Missing IDs default to 0, and getStringArray(0) throws Resources.NotFoundException.
          final int urlsResId                 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId               = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId         = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId           = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename               = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off. A missing one leaves it on, and savePlaylist
          // then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else if (playlist != null)
          {
            final Resources res = getResources();
            if (res != null)
            {
              // A new expander is made for every intent. It is kept in a field so onStartCommand
              // and onDestroy can cancel it from the main thread.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            
              if (playlistExpander != null)
              {
                final String[] urls = res.getStringArray(urlsResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
              
                // The expander takes its network settings from the playlist being expanded.
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.author = playlist.author;
                playlistExpander.link = playlist.link;

                // This blocks the worker thread until expansion finishes or is cancelled.
                expandedPlaylist = playlistExpander.expand(
                        urls, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }

          // Cancellation is checked before the result, so even a returned playlist is reported as
          // CANCELLED_EXPANDING.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          }

          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the playlist as it was before expansion; currentPlaylist
            // switches to the expanded one below.
            AudioService.onPlaylistExpanded(playlist);
  
            if (expandedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(PLAYLIST_EXPANDED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This is replaced before the broadcast, so receivers reading getCurrentPlaylist get
              // the expanded playlist.
              currentPlaylist = expandedPlaylist;
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }

            // Saving runs after the EXPANDED broadcast on the same thread; the status then moves
            // to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist playlist = currentPlaylist;
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
      
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /** Loads a playlist. */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // The loader is kept in a field so a cancel from the main thread can set its state.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The age is measured from when loading began, not from when it ended.
        final long loadStartTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancel or loader error returns null without a new status, so the status stays LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
          return null;
        
        // Example: timestamp 1,000 ms before the start gives an age of 1,000, fresh under
        // 86,400,000. A future timestamp gives a negative age and counts as stale.
        final long playlistTimeMillis = loadStartTimeMillis - playlistLoader.lastModified;
        if (maxAgeMillis > 0 && (playlistTimeMillis < 0 || playlistTimeMillis > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        
        Playlist playlist = playlistLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return null;
  }

  /** Save the playlist to the specified file. */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips saving and reports ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for saving; onDestroy checks for SAVING so it leaves this
      // loader alone.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
        try
        {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent savedIntent = new Intent();
          savedIntent.setAction(PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(savedIntent);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    // This is reached if the playlist or filename is missing or the saving failed.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /** Updates the playlist manager status in the shared preferences. */
  private void setStatus(PlaylistStatus status)
  {
    // The field is set first because broadcastError and the NOT_LOADED broadcast read it.
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences("com.fenvanix.japanese.Radio107697.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }
  
  /** Broadcasts an error with the current status and, if given, the filename and playlist ID. */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends the current status field, so callers must call setStatus before broadcastError.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(errorIntent);
  }

  /** Gets the current playlist. */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /** Sets the current playlist. */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /** Creates an intent to start this service to load a playlist.
   *
   * @param context             The activity context.
   * @param filename            The playlist filename.
   * @return                    The service intent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio107697_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns the staleness check off, so any saved playlist loads.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

}
