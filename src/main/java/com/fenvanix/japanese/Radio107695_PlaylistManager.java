/*
 * Runs playlist load, expand and save requests as an IntentService: onHandleIntent handles one
 * queued intent at a time on a worker thread, while onStartCommand catches CANCEL on the main
 * thread so it can flag the job already running. Each step records a PlaylistStatus through
 * setStatus, which keeps it both in a volatile field and in shared preferences, so the static
 * getStatus and is... helpers can report progress to other components without a service reference.
 * A loaded or expanded playlist is stored in the static currentPlaylist, which later EXPAND and
 * SAVE intents read. Outcomes are announced with local broadcasts whose action and extra names are
 * built from the two prefix methods.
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

public class Radio107695_PlaylistManager extends IntentService
{	
	/**
	 * Static, so it is shared by every instance and caller; set by a successful LOAD or EXPAND or
	 * by setCurrentPlaylist, and read as the input of EXPAND and SAVE, so an EXPAND sent before
	 * any playlist is set ends in ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcastError and PLAYLIST_NOT_LOADED send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so once set, every later LOAD and EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field rather than a local so that CANCEL in onStartCommand and onDestroy can mark
	 * the job in progress as CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	public Radio107695_PlaylistManager()
	{
		super("Radio107695_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which turns off the age check in loadPlaylist, so a playlist file of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio107695_PlaylistManager.class);
		i.putExtra(getExtraPrefix() + "FILENAME", filename);
		i.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null when the loader was cancelled or failed (leaving the status the caller set), or
	 * when the file is stale, missing or unreadable; only a successful load sets FRESH and
	 * notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try 
			{
				long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// do not import playlists older than maxAgeMilliseconds  
				long playlistAge = startTime - loader.lastModified;
				if(maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
				{
					// playlist too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				// no previous playlist found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();				
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix()
	{
		// Every action string is this prefix plus a suffix such as action.LOAD or broadcast.ERROR,
		// so senders and receivers match only when both build it here.
		return "com.fenvanix.japanese" + "." + "Radio107695" + "." + "PlaylistManager" + ".";
	}
	
	private static String getExtraPrefix()
	{
		// Extras use a different prefix from actions; it is built only from literals, so every
		// call returns the same text.
		return "com.fenvanix.japanese" + "." + "PlaylistManager" + "." + "extra" + ".";
	}
	
	/**
	 * Returns UNKNOWN until something is stored; setStatus stores the enum's name(), so valueOf
	 * maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences mPrefs = context.getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		if (mPrefs != null && mPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * A null or empty playlist or filename, or a save that throws, ends in ERROR_SAVING with an
	 * ERROR broadcast; success sets SAVED and sends PLAYLIST_SAVED naming the file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(Radio107695_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio107695_PlaylistManager.getExtraPrefix() + "FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private static String getPreferencesName()
	{
		// Drops the trailing dot of the action prefix, giving the preferences name
		// com.fenvanix.japanese.Radio107695.PlaylistManager.
		return getActionPrefix().substring(0, getActionPrefix().length() - 1);
	}
	
	/**
	 * Updates the field first, then commits synchronously, so a getStatus call from another
	 * component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences mPrefs = this.getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		if (mPrefs != null)
		{
			SharedPreferences.Editor edit = mPrefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The current status goes out as the STATUS extra so receivers can tell a load, expand, save
	 * or cancel failure apart; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraPrefix() + "STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created here because every method that broadcasts runs only after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone; a pending or running load is marked CANCELLED and
		// an active expansion is cancelled.
		if (PlaylistStatus.SAVING != status && null != loader) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can flag the job
	 * onHandleIntent is running now instead of waiting behind it; the CANCEL intent is still
	 * passed on and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((Radio107695_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((Radio107695_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Intents from createLoadIntent carry 0, so this default applies only to LOAD
				// intents built elsewhere.
				long maxAgeMilliseconds = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000); // 1 day by default 
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
				// Checked after loading because cancellation arrives from the main thread while
				// loadPlaylist runs; a cancelled job reports CANCELLED_LOADING even if a playlist
				// was read.
				if (cancelled || 
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null) {
						Intent emmitedIntent = new Intent();
						emmitedIntent.setAction(Radio107695_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						emmitedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						emmitedIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
						emmitedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(emmitedIntent);
					}
				}
				else
				{
					// Reached for stale, missing, unreadable or failed loads; the STATUS extra
					// carries whichever status loadPlaylist last recorded.
					Intent emmitedIntent = new Intent();
					emmitedIntent.setAction(Radio107695_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					emmitedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					emmitedIntent.putExtra(Radio107695_PlaylistManager.getExtraPrefix() + "STATUS", status.name());
					emmitedIntent.putExtra(Radio107695_PlaylistManager.getExtraPrefix() + "FILENAME", filename);
					broadcaster.sendBroadcast(emmitedIntent);
				}
			}
			else if ((Radio107695_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio107695_PlaylistManager.currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Resource IDs of four string arrays (files, titles, descriptions, track types)
				// that are passed to the expander; an absent extra reads as 0.
				int playlist_files = intent.getIntExtra(Radio107695_PlaylistManager.getExtraPrefix() + "FILES_RES_ID", 0);
				int playlist_titles = intent.getIntExtra(Radio107695_PlaylistManager.getExtraPrefix() + "TITLES_RES_ID", 0);
				int playlist_descriptions = intent.getIntExtra(Radio107695_PlaylistManager.getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				int playlist_types = intent.getIntExtra(Radio107695_PlaylistManager.getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(Radio107695_PlaylistManager.getExtraPrefix() + "FILENAME");
				// Saving after expansion needs a non-empty filename and the SAVE_AFTER_EXPANDING
				// extra set to true.
				boolean save = (false == "".equals(filename)) && intent.getBooleanExtra(Radio107695_PlaylistManager.getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				}
				else if (playlist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (this.expander != null) {
							String[] audio_files = res.getStringArray(playlist_files);
							String[] audio_titles = res.getStringArray(playlist_titles);
							String[] audio_descr = res.getStringArray(playlist_descriptions);
							String[] audio_types = res.getStringArray(playlist_types);
							
							// The expander is built from the ID and title only, so the remaining
							// playlist properties are copied onto it before expanding.
							this.expander.description = playlist.description;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.order = playlist.order;
							this.expander.repeatMode = playlist.repeatMode;
							
							playlist = this.expander.expand(audio_files, audio_titles, audio_descr, audio_types).toPlaylist();
						} else {
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				
				// An expansion cancelled from the main thread while expand ran reports
				// CANCELLED_EXPANDING in place of a result.
				if (this.expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(Radio107695_PlaylistManager.currentPlaylist);
					
					if (playlist != null) {
						Intent emmitedIntent = new Intent();
						emmitedIntent.setAction(Radio107695_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						emmitedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						emmitedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(emmitedIntent);
					}
					
					// Saving runs in the same job right after the expanded broadcast, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((Radio107695_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				// Saves currentPlaylist as it stands; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// save without expanding
				savePlaylist(Radio107695_PlaylistManager.currentPlaylist, intent.getStringExtra(Radio107695_PlaylistManager.getExtraPrefix() + "FILENAME"));
			}
			else if ((Radio107695_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
}
