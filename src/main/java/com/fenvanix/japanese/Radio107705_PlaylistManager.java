/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so static helpers such as getStatus
 * and isLoadingOrExpanding can report progress from any context, even after this instance has
 * stopped. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status. The loaded or expanded playlist is kept in a static field for getCurrentPlaylist. A
 * cancel intent is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks after loading and before and after expanding.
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

// Manages the loading, expanding and saving of playlists. Implemented as an IntentService so that the work is done off the UI thread.
public class Radio107705_PlaylistManager extends IntentService
{
	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
	
	/**
	 * Set for each load or save and read on the main thread to cancel work; a save reuses this
	 * field, which is why onDestroy leaves it alone while the status is SAVING.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand on this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Radio107705_PlaylistManager()
	{
		// Names the worker thread that IntentService creates.
		super("Radio107705_PlaylistManager");
	}
	
	// Factory method to make the intent
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107705.PlaylistManager.action.LOAD", null, context, Radio107705_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
    	// A zero max age turns off the freshness check in loadPlaylist, so any saved file is
    	// accepted; without this extra, onHandleIntent would use its 86400000 ms default.
    	intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    	return intent;
	}
	
	// Loads a playlist from the specified file. Returns null if the file is too old, or if loading was cancelled or failed.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// Kept in a field so the main thread can mark it CANCELLED while load runs here.
		loader = new PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled or failed - leave playlist as null
				}
				else
				{
					long millisSince = now - loader.lastModified;
					// With maxAgeMilliSecs 86400000 and a file modified 172800000 ms before now,
					// millisSince exceeds the limit, so the result is STALE with a null playlist;
					// a modification time in the future gives a negative age and is also STALE.
					if(maxAgeMilliSecs > 0 && (millisSince < 0 || millisSince > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{					
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}
	
	// Returns the playlist load status. The playlist may have been loaded by
	// a previously running instance of this IntentService so we get the status from
	// preferences.
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fenvanix.japanese.Radio107705.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			if(sharedPreferences.contains("STATUS"))
			{
				String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Names are written by setStatus through name(), so valueOf maps them back to the
				// same constant.
				status = PlaylistStatus.valueOf(statusName); 
	        }
		}
		return status;
	}
	
	/**
	 * Matches the start of this class's action and broadcast names, but not the extra keys, which
	 * begin with com.fenvanix.japanese.PlaylistManager.extra.
	 */
	static public String getPrefix()
    {
    	return "com.fenvanix.japanese.Radio107705.PlaylistManager.";
    }

	// Sets the current playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaced again by onHandleIntent whenever a load or expand succeeds.
		currentPlaylist = playlist;
	}
	
	// Saves the specified playlist to a file.
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		// A null or empty filename, a null playlist or an IOException all fall through to
		// ERROR_SAVING and an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy relies on the SAVING status to leave this
			// save running.
			loader = new PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
			        // Sent only after save returns without throwing.
			        broadcaster.sendBroadcast(broadcastIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Sets the playlist status in shared preferences, so that it can be retrieved by other instances of this IntentService.
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.fenvanix.japanese.Radio107705.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
	            // commit writes synchronously, so the status is stored before any broadcast that
	            // follows and is visible to getStatus.
	            editor.commit();
			}
		}
	}
	
	// Broadcasts an error status
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before this call, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
        	broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
        	broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Null until a load succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads preferences on every call, so the answer reflects the last status that any instance
	 * stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    // Local broadcasts reach only receivers registered in this app's process.
	    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy()
	{
		// The loader field may hold a running save, which must not be marked cancelled.
		if(status != PlaylistStatus.SAVING)
		{
        	// If we're still loading the playlist we can cancel, unless a save is running.
        	if(loader != null && ( loader.isPending() || loader.isRunning() ) )
    		{
        		loader.state = LoadState.CANCELLED;
    		}
        }

		// If we're currently expanding the playlist we can cancel as well.
		if(expander != null && (expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.fenvanix.japanese.Radio107705.PlaylistManager.action.LOAD".equals(action))
			{
				// Stored before the extras are read, so getStatus reports LOADING while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
					// cancelled comes from a cancel intent; loader.isCancelled also catches a load
					// marked cancelled by onDestroy.
					if(cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()) ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // Set before sending, so receivers that call getCurrentPlaylist
						        // get this playlist.
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
						        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						        broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Carries the status that loadPlaylist left, such as STALE or
					        // NOT_FOUND, so receivers can tell why nothing loaded.
					        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS", status.name());
					        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", filename);
					        broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.fenvanix.japanese.Radio107705.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever a load or setCurrentPlaylist stored last; with none,
				// the final branch reports ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if(unexpandedPlaylist != null)
				{
					String playlistId = unexpandedPlaylist.id;

					// Each id names a string array resource, read below with getStringArray.
					int filesResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing filename is null, which passes this test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist playlist = null;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if(unexpandedPlaylist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The expander starts from the source playlist's id and title and
							// copies its link, source and description.
							expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.link = unexpandedPlaylist.link;
								expander.title = unexpandedPlaylist.title;
								expander.source = unexpandedPlaylist.source;
								expander.description = unexpandedPlaylist.description;
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					
					// Checked after expand returns, since the main thread may cancel the expander
					// while it runs.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // As after a load, the expanded playlist replaces the current one
						        // before receivers hear of it.
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						        broadcaster.sendBroadcast(broadcastIntent);
							}
		
							// Saving runs on this same worker thread after the EXPANDED broadcast,
							// so the status moves on to SAVING, then SAVED or ERROR_SAVING.
							if(saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.fenvanix.japanese.Radio107705.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again; a null currentPlaylist ends at ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if("com.fenvanix.japanese.Radio107705.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread because onHandleIntent would only see this intent after
		// the current load or expand finished; the volatile fields carry the flags to the worker
		// thread.
		if(intent != null && "com.fenvanix.japanese.Radio107705.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if(loader != null)
			{
				loader.state = LoadState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which also cancels a pending or running loader or
			// expander.
			stopSelf();
		}

        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
