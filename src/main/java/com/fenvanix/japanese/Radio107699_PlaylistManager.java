/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves it to a file, with one Intent action for
 * each. Every step records a PlaylistStatus both in a field and in private shared preferences, so
 * other code can poll progress through readStatus and the is* helpers without a service instance.
 * Results go out as local broadcasts that carry the filename, the playlist id or the status name.
 * The loaded or expanded playlist is kept in a static field shared with callers. A cancel request
 * is handled in onStartCommand on the main thread, so it can reach the loader or expander while
 * onHandleIntent is still busy.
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

public class Radio107699_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built on this prefix, and getActionPrefix exposes it
	 * outside the class.
	 */
	private static final String ACTION_PREFIX="com.fenvanix.japanese.Radio107699.PlaylistManager.";
	private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	private static final String EXTRA_FILENAME="com.fenvanix.japanese.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE="com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS="com.fenvanix.japanese.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID="com.fenvanix.japanese.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID="com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	private static final String BROADCAST_PREFIX=ACTION_PREFIX+"broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR=BROADCAST_PREFIX+"ERROR";
	private static final String STATUS_PREFS_NAME="com.fenvanix.japanese.Radio107699.PlaylistManager";
	private static final String KEY_STATUS="STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expansion and is the input of ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy mark these as cancelled from the main thread
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never reset in this class, so any later load or expand handled
	 * by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String directPlaylistFilename) {
		Intent intent=new Intent(ACTION_LOAD, null, context, Radio107699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,directPlaylistFilename);
		intent.putExtra(EXTRA_MAX_AGE,0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
	 * with the reason in status. A cancelled load, or one that failed without throwing, sets no
	 * status here, so LOADING from onHandleIntent remains.
	 */
	private Playlist loadPlaylist(String filename,long staleAgeMillis) {
		Playlist playlist=null;
		{
			playlistLoader=new Playlist.PlaylistLoader();
			if (playlistLoader!=null) {
				try {
					// The clock is read before loading, so a file whose lastModified is later than
					// this gives a negative age.
					long m=System.currentTimeMillis();
					playlistLoader.load(this,filename);
					if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
						// For example, with a limit of 86400000 and a file modified 90000000 ms
						// earlier, age exceeds the limit and the status becomes STALE; a negative
						// age is rejected unless the limit is non-positive.
						long age=m-playlistLoader.lastModified;
						// a non-positive maximum age accepts a playlist of any age
						if (staleAgeMillis<=0 || (age>=0 && age<=staleAgeMillis)) {
							playlist=playlistLoader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);

							// AudioService is notified here on the worker thread, before
							// onHandleIntent publishes the playlist and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return(playlist);
	}

	/**
	 * Reads the status last stored by setStatus and returns UNKNOWN when nothing is stored; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status_LOCAL=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(STATUS_PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains(KEY_STATUS)) {
				status_LOCAL=PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(status_LOCAL);
	}

	public Radio107699_PlaylistManager() {
		super("Radio107699_PlaylistManager");
	}
	
	static public String getActionPrefix() {
		return(ACTION_PREFIX);
	}
	
	/**
	 * Supplies the playlist that ACTION_EXPAND and ACTION_SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED
	 * with the filename. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist,String playlistFilename) {
		boolean error=false;
		if (playlist==null || playlistFilename==null || "".equals(playlistFilename)) {
			error=true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a cancel arriving now targets the save;
			// onDestroy leaves it alone while status is SAVING.
			playlistLoader=new Playlist.PlaylistLoader(playlist);
			if (playlistLoader==null) {
				return;
			} else {
				try {
					playlistLoader.save(this,playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intentBC=new Intent();
					intentBC.setAction(BROADCAST_PLAYLIST_SAVED);
					intentBC.addCategory(Intent.CATEGORY_DEFAULT);
					intentBC.putExtra(EXTRA_FILENAME,playlistFilename);
					broadcastManager.sendBroadcast(intentBC);
				} catch (IOException e) {
					e.printStackTrace();
					error=true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename,null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored value is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status_LOCAL) {
		this.status=status_LOCAL;
		SharedPreferences prefs=getSharedPreferences(STATUS_PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor prefsEditor=prefs.edit();
			if (prefsEditor!=null) {
				prefsEditor.putString(KEY_STATUS,status_LOCAL.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The current status name goes into the broadcast, so setStatus must run first for the right
	 * cause to be reported; the filename and id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename,String playlistId) {
		Intent intentBC=new Intent();
		intentBC.setAction(BROADCAST_ERROR);
		intentBC.addCategory(Intent.CATEGORY_DEFAULT);
		intentBC.putExtra(EXTRA_STATUS,status.name());
		if (playlistFilename!=null) intentBC.putExtra(EXTRA_FILENAME,playlistFilename);
		if (playlistId!=null) intentBC.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcastManager.sendBroadcast(intentBC);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status_LOCAL=Radio107699_PlaylistManager.readStatus(context);
		return(status_LOCAL==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status_LOCAL=Radio107699_PlaylistManager.readStatus(context);
		return(status_LOCAL==PlaylistStatus.LOADING || status_LOCAL==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status_LOCAL=Radio107699_PlaylistManager.readStatus(context);
		return (status_LOCAL==PlaylistStatus.SAVING || status_LOCAL==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this from onHandleIntent, which only runs after onCreate.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled, except during SAVING so that a
		// save in progress can finish; an active expander is cancelled too.
		if (status!=PlaylistStatus.SAVING && playlistLoader!=null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action=intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String playlistFilename=intent.getStringExtra(EXTRA_FILENAME);
					// defaults to a maximum age of one day
					long staleAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE,86400000L);
					
					// A missing or empty filename fails at once with ERROR_LOADING, before any
					// loader is created.
					if (playlistFilename==null || "".equals(playlistFilename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(playlistFilename,null);
						return;
					}
					
					Playlist playlist=loadPlaylist(playlistFilename,staleAgeMillis);
					
					// Checked after loading returns, so a cancel during the load reports
					// CANCELLED_LOADING even if a playlist was built; the expander check covers
					// one left by an earlier expand in this instance.
					if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename,null);
						return;
					}

					if (playlist!=null) {
						if (playlist!=null) {
							Intent intentBC=new Intent();
							intentBC.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBC.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a failed load
							// keeps the previous one.
							Radio107699_PlaylistManager.currentPlaylist=playlist;
							intentBC.putExtra(EXTRA_FILENAME,playlistFilename);
							intentBC.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(intentBC);
						}
					} else {
						Intent intentBC=new Intent();
						intentBC.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBC.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the cause from this: NOT_FOUND, STALE or ERROR_LOADING,
						// or LOADING when the loader failed without throwing.
						intentBC.putExtra(EXTRA_STATUS,status.name());
						intentBC.putExtra(EXTRA_FILENAME,playlistFilename);
						broadcastManager.sendBroadcast(intentBC);						
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					
					Playlist playlist=null;
					// Expansion works on the static playlist from an earlier load or
					// setCurrentPlaylist; with none, the request ends in ERROR_EXPANDING with
					// neither filename nor id in the broadcast.
					Playlist playlistToExpand=currentPlaylist;
					if (playlistToExpand!=null) {
						String playlistId=playlistToExpand.id;
						
						// Missing resource ids default to 0, which getStringArray rejects with
						// Resources.NotFoundException.
						int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
						int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
						int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
						int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
						String saveAfterExpandingFilename=intent.getStringExtra(EXTRA_FILENAME);
						// Saving afterwards needs both the flag and a filename; an empty filename
						// turns it off, while a null one keeps the flag, and savePlaylist then
						// fails with ERROR_SAVING.
						boolean saveAfterExpanding="".equals(saveAfterExpandingFilename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
						
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,playlistToExpand.id);
						} else {
							if (playlistToExpand!=null) {
								Resources res=getResources();
								if (res!=null) {
									// The expander takes the id and title; title, link, author
									// and description are copied onto it next.
									playlistExpander=new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.title);
									if (playlistExpander!=null) {
										String[] files=res.getStringArray(filesResId);
										String[] titles=res.getStringArray(titlesResId);
										String[] descriptions=res.getStringArray(descriptionsResId);
										String[] trackTypes=res.getStringArray(trackTypesResId);
										playlistExpander.title=playlistToExpand.title;
										playlistExpander.link=playlistToExpand.link;
										playlistExpander.author=playlistToExpand.author;
										playlistExpander.description=playlistToExpand.description;
										playlist=playlistExpander.expand(files,titles,descriptions,trackTypes).toPlaylist();
									}
								}
							}
						}
							
						// a cancelled request also passes through these checks
						if (playlistExpander!=null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,playlistId);
						} else if (playlist!=null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlistToExpand);

							if (playlist!=null) {
								Intent intentBC=new Intent();
								intentBC.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentBC.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist is published before the optional save, so
								// a later ACTION_SAVE also writes it.
								Radio107699_PlaylistManager.currentPlaylist=playlist;
								intentBC.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								broadcastManager.sendBroadcast(intentBC);
							}
							// The save runs on the same worker thread, so its status and broadcast
							// come after EXPANDED and PLAYLIST_EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(playlist,saveAfterExpandingFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					// Uses whichever playlist is current when this queued request is finally
					// handled.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
				}
			}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Handled here instead of being queued, because IntentService runs queued intents one at a
		// time, so a queued cancel would only run after the work it should stop. stopSelf then
		// leads to onDestroy, which cancels whatever is still active.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
				cancelled=true;
				if (playlistLoader!=null) {
					playlistLoader.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander!=null) {
					// attempting to cancel even if not running anymore
					playlistExpander.cancel();
				}
				this.stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
