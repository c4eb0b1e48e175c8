/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives an
 * AudioService that does the actual playback. On start the activity binds to the service and
 * registers three local receivers. The service connection and the receivers push the service's
 * state into the views, while button clicks and context-menu choices go back to the service as
 * started intents. The playlist is either built directly from resource arrays or loaded and
 * expanded by Radio107707_PlaylistManager, which answers through PLAYLIST_* broadcasts. Shuffle
 * and repeat choices persist in shared preferences, and setting a ringtone runs through a
 * write-settings step and a storage-permission step before SetRingtoneService is started.
 */
package com.fenvanix.japanese;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu callbacks itself, so the same instance is
 * passed three times when updateListAdapter builds the PlaylistAdapter.
 */
@SuppressWarnings("deprecation")
public class Radio107707 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener{

	/** Receives broadcasts from classes that we are interested in. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's replies. After a load, the loaded list replaces the local
		 * one with repeat set to OFF and the saved shuffle order, is synced with the service,
		 * shown and saved back. After an expansion the same happens without the save, and the
		 * refresh spinner stops. A NOT_LOADED reply starts a fresh expansion instead.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service takes the new list only if it
				// had no list or already held this activity's list, so a different list playing in
				// the service is left alone.
				boolean autoPlay = false;

				if (audioService != null)
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
						autoPlay = true;

				// Repeat is reset to OFF on each load here; the REPEAT_MODE preference that
				// setRepeatMode writes is not read back.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlaylistMode();

				Playlist loaded = Radio107707_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					// syncServicePlaylist runs before updateListAdapter, so the list handed to the
					// adapter already carries the service's current index and playback state.
					syncServicePlaylist(playlist);

					updateListAdapter();
					savePlaylist();

					// audioService is non-null whenever autoPlay is true, because autoPlay can
					// only be set inside the null check above.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// A paused session resumes the blinking time label on the rebuilt list, as
					// onServiceConnected does after a bind.
					if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else
				if ("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
					refreshPlaylist();
				else
					if ("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Same hand-over rule as the load branch. There is no savePlaylist call
						// here; the EXPAND request sent by refreshPlaylist carries
						// SAVE_AFTER_EXPANDING for the manager.
						boolean autoPlay = false;

						if (audioService != null)
							if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
								autoPlay = true;

						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.Order order = getPlaylistMode();
						Playlist loaded = Radio107707_PlaylistManager.getCurrentPlaylist();

						if (loaded != null)
						{
							playlist = loaded;
							playlist.repeatMode = repeatMode;
							playlist.order = order;

							syncServicePlaylist(playlist);

							updateListAdapter();

							if (autoPlay)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}
						
						// Runs whether or not a list was obtained, so the refresh action stops
						// spinning even when getCurrentPlaylist returns null.
						stopRefreshAnimation();
					}
					else
						if (!"com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
								&& "com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.ERROR".equals(action))
						{
							// The STATUS extra is a PlaylistStatus name; valueOf throws
							// IllegalArgumentException for a name the enum does not define.
							String statusText = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");

							if (statusText != null)
							{
								PlaylistStatus status = PlaylistStatus.valueOf(statusText);

								switch (status)
								{
									case ERROR_LOADING:
										break;

									// Only an expansion failure has UI work: it stops the refresh
									// spinner that refreshPlaylist started.
									case ERROR_EXPANDING:
										stopRefreshAnimation();
										break;

									case ERROR_SAVING:
										break;

									default:
										break;
								}
							}
						}
		}
	}

	/** Receives broadcasts from classes that we are interested in. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors the service's broadcasts into the controls. Every broadcast is dropped while the
		 * service holds a different playlist, so playback of another list does not change this
		 * screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistActive())
				return;

			if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
				intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException for an unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

				switch (state)
				{
					// A track is loading: its text is shown, pause replaces play, blinking stops
					// and the progress returns to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();
						
						// After a stop the title is blanked unless it already shows the no-track
						// string, so a stopped player does not keep showing the last track's text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;

					default:
						break;
				}
				
				// The adapter is refreshed after each state change so rows are redrawn against the
				// new service state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else
				if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// SEEK_POSITION is read in seconds and used both for the seek bar and,
						// through TimeFormatter, for the time label; a missing extra reads as 0.
						int seconds = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seconds);
						setCurrentTimeText(TimeFormatter.format(seconds));
					}
					else
					{
						int seconds = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);

						setCurrentTimeText(TimeFormatter.format(seconds));
					}
				}
				else
					if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String text = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");

						// Missing or empty text shows the no-track string. Non-empty text is
						// blanked while the service is stopped unless the title already shows the
						// no-track string, matching the Stopped case above.
						if ((text == null) || (text.length() == 0))
							text = getString(R.string.no_track);
						else
						{
							if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
							{
								if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
									text = "";
							}
						}
						
						setTrackTitle(text);
					}
					else
						if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)
								&& "com.fenvanix.japanese.broadcast.ERROR".equals(action))
						{
							// Only the ERROR action reaches this branch; TRACK_CHANGED and any
							// other action pass through with no effect. A missing message leaves
							// the title as it was.
							String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

							if (errorMessage != null)
								setTrackTitle(errorMessage);
						}
		}
	}

	/** Receives broadcasts from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Walks the playlist off the main thread and brings each cached item's cache state in line
	 * with the files on disk and with what the service is playing, then redraws the list if
	 * anything changed. Each item checks isCancelled first, so onStop's cancel ends the walk
	 * early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio107707 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean modified = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both settings are read once per run, so a change made during the walk applies on
				// the next run.
				boolean cachingAllowed = CacheSettings.isCachingAllowed();
				boolean downloadingAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Playback states only matter when the service holds this same list. Otherwise
					// currentItem is AudioItem.empty(), so isCurrentTrack only holds for an item
					// that isSameAs that empty item.
					boolean sameTracks = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int numberOfItems = activity.playlist.size();

					for (int i = 0; i < numberOfItems; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A pinned item keeps its downloaded flag while caching is allowed
								// and its file exists; otherwise setDownloaded(url, false) is
								// called and the run counts as a change.
								if (cacheItem.pinned)
								{
									boolean cachingStillAllowed = (cachingAllowed && activity.isCachedFileAvailable(cacheItem.filePath));

									if (!cachingStillAllowed)
									{
										activity.audioCacheService.setDownloaded(url, false);
										modified = true;
									}
								}
								else
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// An unpinned DOWNLOADED item is confirmed with
										// setDownloaded(url, true) when its file exists and
										// caching is allowed, and reset to NONE otherwise; either
										// outcome counts as a change.
										boolean cachingStillAllowed = (cachingAllowed && activity.isCachedFileAvailable(cacheItem.filePath));

										if (cachingStillAllowed)
											activity.audioCacheService.setDownloaded(url, true);
										else
											activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

										modified = true;
									}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A QUEUED item is downloaded only with auto-download on and only
								// if it is downloadable and not a stream. A PLAYING or STREAMING
								// mark on any item other than the service's current track is reset
								// to STOPPED.
								if (downloadingAllowed && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isStream())
										activity.audioCacheService.downloadIfMissing(item.url);
								}
								else
									if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										if (!sameTracks || !isCurrentTrack)
										{
											activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
											modified = true;
										}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player. In any other player state the continue skips it
							// without setting modified.
							if (sameTracks && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								else
									if (activity.audioService.isPaused())
										activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									else
										continue;

								modified = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; queued and playing
					// states are left as they are.
					int numberOfItems = activity.playlist.size();

					for (int i = 0; i < numberOfItems; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;

							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.pinned)
								{
									boolean cachingStillAllowed = (cachingAllowed && activity.isCachedFileAvailable(cacheItem.filePath));

									if (!cachingStillAllowed)
									{
										activity.audioCacheService.setDownloaded(url, false);
										modified = true;
									}
								}
								else
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cachingStillAllowed = (cachingAllowed && activity.isCachedFileAvailable(cacheItem.filePath));

										if (cachingStillAllowed)
											activity.audioCacheService.setDownloaded(url, true);
										else
											activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

										modified = true;
									}
							}
						}
					}
				}
			}

			// The flag is boxed for onPostExecute. After cancel, AsyncTask calls onCancelled
			// instead of onPostExecute, and the isCancelled check there covers the same case.
			return new Boolean(modified);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object data)
		{
			Boolean modified = (Boolean) data;

			// Only a run that changed something redraws the list.
			if (!isCancelled() && modified)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
					
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			}
		}
	}


	/** Checks whether the parent activity can be reached. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Index of the station whose name is used in the share text. */
	int stationIndex = -1;
	
	/**
	 * Last text passed to setTrackTitle. It is saved and restored across recreation, and compared
	 * with the no-track string to decide whether a stop or a stopped-state text update blanks the
	 * title.
	 */
	private String statusText;
	
	/**
	 * Ringtone action (1 ringtone, 2 notification, 3 alarm) and track index held while a
	 * permission step is in progress; -1 means nothing is pending. onActivityResult and
	 * onRequestPermissionsResult read them back, and each refusal or completion resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/** The type of audio player, such as streaming or cached. */
	private PlayerType playerType = PlayerType.STREAM;

	/** The audio service. */
	private AudioService audioService;

	/** The receiver of broadcasts that we rely upon to get asynchronous events. */
	private AudioServiceReceiver audioServiceReceiver;

	/** If <code>true</code>, we bound to the audio playback service. */
	private boolean serviceBound;

	/** If <code>true</code>, we are in the process of binding to the audio playback service. */
	private boolean serviceStarting;

	/** If <code>true</code>, we bound to the audio cache service. */
	private boolean cacheBound;

	/** The audio cache service. */
	private AudioCacheService audioCacheService;

	/** The cache loader task. */
	private CacheLoader loadTask;

	/** The receiver of broadcasts that we rely upon to get asynchronous events. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** The receiver of broadcasts that we rely upon to get asynchronous events. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Manager that delivers local intents to this activity. */
	private LocalBroadcastManager localBroadcastManager;

	/** Task to syncronize the cache contents with what we think it contains. */
	private CacheSyncTask cacheSyncTask;
	
	/** The view used to show track info. */
	private View trackInfoView;
	
	/** Scroll position of the track info view. */
	int trackInfoScrollY;
	
	/** The title of the track whose info is shown. */
	String trackInfoTitle;
	
	/** The album of the track whose info is shown. */
	String trackInfoAlbum;
	
	/** The artist of the track whose info is shown. */
	String trackInfoArtist;
	
	/** The year of the track whose info is shown. */
	String trackInfoYear;
	
	/** The server stats of the track whose info is shown. */
	String trackInfoShoutcast;
	
	/** The description of the track whose info is shown. */
	String trackInfoDescription;

	/** The item whose info is requested. */
	AudioItem trackInfoItem;

	/** The task used to get the info for a track. */
	TrackInfoTask infoTask;

	/** The last URL whose stats page could not be read. */
	volatile String lastBadHtml;

	/** If <code>true</code>, the playlist can be expanded. */
	private boolean playlistExpandable;
	
	/** If <code>true</code>, start playback of the first track when the list is loaded. */
	private boolean autoPlayPending;
	
	/** <code>true</code> if retaining instance for the new Activity instance. */
	private boolean retainingInstance;

	/**
	 * Found in onCreate and read by the receivers, the click handlers, playTrackAt and the service
	 * connection to reach the PlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * Also used by savePlaybackState to record the first fully visible row, which
	 * updateListAdapter scrolls back to.
	 */
	protected LinearLayoutManager layoutManager;

	/** The refresh menu item, so we can set an indeterminate progress while we expand the playlist. */
	private MenuItem refreshMenuItem;

	/** If <code>true</code>, the refresh action is starting up. */
	private boolean startProgressWhenReady;

	/** If <code>true</code>, we need a refresh action. */
	private boolean needRefreshAction;

	/** If <code>true</code>, the track info is shown. */
	boolean showingTrackInfo;
	
	/** The list of audio tracks. */
	private Playlist playlist;

	/** The seek bar showing progress of the current track. */
	private SeekBar seekBar;

	/** The text for the current position of the seekbar progress. */
	private TextView timeCurrentView;

	/** The text for the title of the current track. */
	private TextView trackTitleView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The stop button. */
    private ImageButton stopButton;

	/**
	 * Created on first use by showToast, which then only changes its text, so a new message
	 * replaces the one on screen instead of a new toast being built each time.
	 */
	private Toast toast = null;

	/** Color for the tint for icons and text. */
	private int primaryColor = 0xdfffffff;

	/** Secondary tint color. */
	private int secondaryColor = 0xdfffffff;
	
	/** The toolbar swatch color. */
	private int toolbarColor;

	/** The status text shown as the track title. */
	private boolean dummyUnused;
	
	/** If <code>true</code>, it is ok to set this audio item as a ringtone. */
	private boolean ringtoneAllowed = false;

	/** If <code>true</code>, it is ok to set this audio item as the notification sound. */
	private boolean notificationAllowed = false;

	/** If <code>true</code>, it is ok to set this audio item as an alarm sound. */
	private boolean alarmAllowed = false;
	
	/** If <code>true</code>, it is ok to share this audio item. */
	private boolean shareAllowed = true;

	/** If <code>true</code>, the share action is shown in the menu. */
	private boolean shareVisible = true;

	/** The track index to play immediately once the playlist is available. */
	private int autoPlayTrack = -1;
	
	/**
	 * Flipped on each blinker tick, so the time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the info-task listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
    private int lastRotation = -1;	


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107707_activity_title);
	}

	/**
	 * Routes the control buttons. Play hands this playlist to the service and starts it at the
	 * list's current index. Prev and next go through the service only while it plays this
	 * playlist; otherwise they just move the local current index and redraw, or toast when there
	 * is no list.
	 */
	@Override
	public void onClick(View clicked)
	{
		if (clicked == null)
			return;

		final int id = clicked.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio107707.this, audioService.getClass());
				// With no local playlist the play request starts at index 0.
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);

				playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
			if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Radio107707.this, audioService.getClass()));
			}
			else
				if (id == R.id.stop)
				{
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, Radio107707.this, audioService.getClass()));
				}
				else
					if (id == R.id.prev)
					{
						if (isPlaylistActive())
							startService(new Intent(audioService.getPreviousAction(), null, Radio107707.this, audioService.getClass()));
						else
							if (playlist != null)
							{
								playlist.previous();

								RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

								if (listAdapter != null)
									listAdapter.notifyDataSetChanged();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else
						if (id == R.id.next)
						{
							if (isPlaylistActive())
								startService(new Intent(audioService.getNextAction(), null, Radio107707.this, audioService.getClass()));
							else
								if (playlist != null)
								{
									playlist.next(Playlist.AdvanceReason.MANUAL);

									RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

									if (listAdapter != null)
										listAdapter.notifyDataSetChanged();
								}
								else
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						else
							if (id == R.id.indicator_shuffle)
							{
								// Shuffle toggles by reading getPlaylistMode, so it follows the
								// stored preference first and the list's own order only when
								// nothing is stored.
								if (getPlaylistMode() == Playlist.Order.SEQUENTIAL)
									setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								else
									setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							}
							else
								if (id == R.id.indicator_repeat)
								{
									// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
									// With no playlist it starts from OFF, so the first tap
									// chooses ONE_TRACK.
									Playlist.RepeatMode mode = ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);

									switch (mode)
									{
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;

										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;

										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;

										default:
											break;
									}
								}
	}

	/**
	 * Negative indexes from the adapter are ignored; any other index starts that track through
	 * playTrackAt.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
			return;

		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the track index and its group id the
	 * action, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound,
	 * 3 alarm, 4 share. The info entry needs a non-null item, and the ringtone entry also needs a
	 * phone radio per hasTelephony.
	 */
	@Override
	public void populateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null)
			return;
		
		if (!playlist.isValidIndex(trackIndex))
			return;

		AudioItem selectedItem = playlist.getItem(trackIndex);
		
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed && hasTelephony())
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		String[] parentList = res.getStringArray(R.array.activity_000_classes);

		return parentList;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsAndSetRingtone.
	 * The result code is ignored and the permission is checked again: if granted, the pending
	 * ringtone action moves on to the storage step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
					requestStorageAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the row context menu's groups plus groups 11 to 19, which carry download, cache and
	 * playback actions for a track. Returning true marks the selection as consumed; an unknown
	 * group or an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id carries the action, as added in
		// populateItemContextMenu. An id of -1 is not a track entry.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		RecyclerView.Adapter listAdapter;

		switch (item.getGroupId())
		{
			// The three ringtone kinds share one path: with write-settings access go straight to
			// the storage step, otherwise ask for that access first. The group number 1, 2 or 3 is
			// carried through both steps as the pending type.
			case 1:
				if (ringtoneAllowed)
					if (canWriteSettings())
						requestStorageAndSetRingtone(1, position);
					else
						requestWriteSettingsAndSetRingtone(1, position);
				
				break;

			case 2:
				if (notificationAllowed)
					if (canWriteSettings())
						requestStorageAndSetRingtone(2, position);
					else
						requestWriteSettingsAndSetRingtone(2, position);

				break;

			case 3:
				if (alarmAllowed)
					if (canWriteSettings())
						requestStorageAndSetRingtone(3, position);
					else
						requestWriteSettingsAndSetRingtone(3, position);

				break;

			case 4:
				if (shareAllowed)
				{
					Intent intentShare = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);

						if (track != null)
						{
							// describeItem returns an empty string only for an item with neither a
							// title nor a URL; the station name fills in then.
							String shareText = describeItem(track);

							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationIndex));

							intentShare = new Intent(android.content.Intent.ACTION_SEND);
							intentShare.setType("text/plain");
							intentShare.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intentShare != null)
					{
						startActivity(intentShare);
						// Returns here only when the share sheet was started; the toast paths fall
						// to break and still return true.
						return true;
					}
				}

				break;

			// Stores the item and opens progress dialog 3; onPrepareDialog for id 3 then starts
			// the info fetch for trackInfoItem.
			case 6:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);

					if (track != null)
					{
						trackInfoItem = track;
						showDialog(3);
					}
				}

				break;

			// Pause and stop apply only when the service holds this very list and the chosen row
			// is its current track; otherwise the case falls to break and still returns true.
			case 16:
				if (((audioService != null) && (playlist != null)) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);

					Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio107707.this, audioService.getClass());
					startService(playIntent);

					return true;
				}

				break;

			case 17:
				if (((audioService != null) && (playlist != null)) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio107707.this, audioService.getClass());
					startService(stopIntent);

					return true;
				}

				break;

			case 14:
			case 15:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Resets the stored progress for the row's URL. For the service's current track the
			// service first clears that track; in either case the list is redrawn when something
			// changed. Without a cache service only the current-track case counts as removed.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean removed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						audioService.clearCurrentTrack();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItem(position).url, 0);

						removed = true;
					}
					else
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItem(position).url, 0);
							removed = true;
						}

					if (removed)
					{
						listAdapter = recyclerView.getAdapter();

						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
				}

				break;

			// Downloads a downloadable non-stream track and plays it when done: a PLAY intent for
			// AudioService, carrying the index, playlist id, manager prefix, title and a
			// PendingIntent that loads Radio107707_playlist.json, is wrapped in a PendingIntent
			// and handed to the cache service, directly when bound or through a DOWNLOAD intent
			// otherwise.
			case 11:
			{
				if (playlist == null)
					break;

				AudioItem track = playlist.getItem(position);

				if ((track == null) || !track.isDownloadable() || track.type.isStream())
					break;

				// Download, then play. The playback request and the load request each take their
				// own code from RequestCodeGenerator.next(), so the two PendingIntents never share a code.
				int playbackRequestCode = RequestCodeGenerator.next();
				Playlist playlistToPlay = playlist;
				String autoPlayTitle = track.title;

				Intent playbackIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);

				playbackIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
				playbackIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

				if (playlistToPlay != null)
					playbackIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", playlistToPlay.id);

				String managerPrefix = Radio107707_PlaylistManager.getActionPrefix();

				playbackIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

				if ((autoPlayTitle != null) && !autoPlayTitle.isEmpty())
					playbackIntent.putExtra("com.fenvanix.japanese.extra.TITLE", autoPlayTitle);

				Intent loadIntent = Radio107707_PlaylistManager.createLoadIntent(Radio107707.this, "Radio107707_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);

				playbackIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

				PendingIntent requestItem = PendingIntent.getService(this, playbackRequestCode, playbackIntent, 0);

				if (requestItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.download(track.url, false, true, requestItem);
					else
					{
						Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
						downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", requestItem);
						startService(downloadIntent);
					}
				}
				else
				{
					Toast.makeText(Radio107707.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}

			// Queues a download without playback: downloadIfMissing on a bound cache service,
			// otherwise a DOWNLOAD intent with AUTOPLAY false. Streams and non-downloadable items
			// are skipped.
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);

					if ((track != null) && track.isDownloadable() && !track.type.isStream())
						if (audioCacheService != null)
							audioCacheService.downloadIfMissing(track.url);
						else
						{
							Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
				}

				break;

			// Cancelling needs a bound cache service; without one this does nothing.
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem track = playlist.getItem(position);

					if (track != null)
						audioCacheService.cancelDownload(track.url);
				}

				break;

			// Deletes the cached copy through the bound service, or through a DELETE intent that
			// starts the cache service when it is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);

					if (track != null)
						if (audioCacheService != null)
							audioCacheService.deleteCached(track.url);
						else
						{
							Intent deleteIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
							startService(deleteIntent);
						}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog and title state from a saved bundle, then
	 * gets a playlist one of three ways: loads it through the manager when the resource catalog
	 * needs expansion, builds it directly from resource arrays when it does not, or, when the
	 * manager is already loading, waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107707_activity_title);

		// Inflate the playback controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);

			final View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// stationIndex starts at -1, so the lookup runs once per instance; the result names the
		// station in share texts.
		if (stationIndex == -1) {
			stationIndex = StationInfo.getStationId(this);
		}

		boolean savedShowingInfo = false;

		if (savedInstanceState != null)
		{
			savedShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingInfo;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// An info request still in flight at save time counts as showing info when choosing
			// the load age below.
			if (trackInfoItem != null)
				savedShowingInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// Restoring the title here keeps it on screen before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent activityIntent = getIntent();

		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only on a fresh launch that did not come from the notification; a
		// recreated activity or a notification tap leaves the service as it is.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		if (!Radio107707_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107707_track_types, R.array.Radio107707_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// maxAge is 0 when track info was showing or pending and 86400000 ms, 24 hours,
				// otherwise; the manager receives it as MAX_AGE_MILLISECS.
				long maxAge = 0;

				if (showingTrackInfo || savedShowingInfo)
					maxAge = 0;
				else
					maxAge = 86400000L;
				
				loadPlaylist(maxAge);
			}
			else
			{
				// No expansion needed: the list is built synchronously from the four resource
				// arrays under the same base path refreshPlaylist uses, with repeat OFF and the
				// class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String playlistPath = "Radio107707/radio_playlist_480839_504518_107707";

				expander.basePath = playlistPath;

				Playlist.PlaylistExpander expanderWithCatalog = expander.withResources(this, R.array.Radio107707_track_files, R.array.Radio107707_track_titles,
						R.array.Radio107707_track_descriptions, R.array.Radio107707_track_types);

				expanderWithCatalog.source = Playlist.PlaylistSource.AUTOMATIC;
				expanderWithCatalog.order = getPlaylistMode();
				expanderWithCatalog.repeatMode = Playlist.RepeatMode.OFF;
				expanderWithCatalog.id = getClass().getName();
				playlist = expanderWithCatalog.build();

				updateListAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start still decides whether the refresh action
			// appears; after recreation the restored flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107707_track_types, R.array.Radio107707_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the menu is not built yet, startRefreshAnimation only sets startProgressWhenReady
			// and onCreateOptionsMenu starts the spinner later.
			if (Radio107707_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		/* Force the volume buttons to Music stream */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColor take the tint from the toolbar theme; onToolbarSwatchReady
		// later passes a swatch text color.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track info box, filled in onPrepareDialog; dialog 3 is the progress spinner
	 * whose preparation starts the info fetch. Cancelling dialog 3 with a task running cancels the
	 * task and removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				// trackInfoView is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);

				AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Both ways of closing clear showingTrackInfo, so onPrepareDialog and
						// onSaveInstanceState treat the box as closed.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();

				return dialog;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is kept only while the refresh action is wanted; startRefreshAnimation
		// and stopRefreshAnimation work through it and do nothing to the menu when it is null.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a pending info task and stops the blinker; clearing audioService makes later
	 * callbacks behave as if no service is bound.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		if (blinker != null)
			blinker.stop();

		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Refresh saves the list position before re-expanding, so updateListAdapter can scroll back to
	 * it when the new list arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId())
		{
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Prefers the service's now-playing text plus a shareable URL. Without a current track
			// it describes the list's current item, and if that yields nothing the station name is
			// used.
			case R.id.share:
			{
				String shareText = "";

				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);

					AudioItem item = audioService.getCurrentItem();

					if ((item != null) && item.hasShareableUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += item.url;
					}
				}
				else
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						shareText = describeItem(playlist.getCurrentItem());

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationIndex));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}

				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.Order.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Radio107707.this, audioService.getClass()));

				handled = true;
				break;
		}

		if (!handled)
			if (super.onOptionsItemSelected(menuItem))
				return true;

		return handled;
	}

	/**
	 * Saves the scroll row and current track each time the activity leaves the foreground.
	 * retainingInstance is cleared here; onRetainCustomNonConfigurationInstance sets it again
	 * during a configuration change.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, copies the stored trackInfo strings into the box. For dialog 3, starts the
	 * info task that suits trackInfoItem: stream stats, an asset read or a URL read, each ending
	 * by swapping the spinner for the box.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				View headingView;
				View lineView;
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					// An empty title shows the track_has_no_title text instead of a blank line.
					String titleText = trackInfoTitle;

					if ((titleText == null) || (titleText.length() == 0))
						titleText = getString(R.string.track_has_no_title);
					
					titleView.setText(titleText);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, server stats and description follow one pattern: a
				// non-empty value shows heading, divider and text, an empty one hides all three so
				// no bare heading remains.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (titleView != null)
					{
						titleView.setText(trackInfoArtist);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (titleView != null)
					{
						titleView.setText(trackInfoAlbum);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (titleView != null)
					{
						titleView.setText(trackInfoYear);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (titleView != null)
					{
						titleView.setText(trackInfoShoutcast);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (titleView != null)
					{
						titleView.setText(trackInfoDescription);
						titleView.setVisibility(View.VISIBLE);

						// The scroll offset is applied in a posted runnable, after the view has
						// been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}
			}
		}
		else
			if (id == 3)
			{
				final AudioItem item = trackInfoItem;

				if (item != null)
				{
					// Streams use the server stats fetch unless this URL was marked bad last time,
					// in which case the box opens at once with empty stats.
					if (item.type.isStream())
					{
						if (hasNewHtml(item.url))
						{
							trackInfoItem = item;

							StreamInfoListener listener = new StreamInfoListener()
							{
								public void onStreamInfoError(CharSequence errorMessage)
								{
									// An error shows the box with empty stats but does not mark
									// the URL as bad.
									showTrackInfo(item, ShoutcastStats.empty());
								}

								@Override
								public void onStreamInfoReceived(ShoutcastStats info)
								{
									ShoutcastStats stats;

									// A reply with stats clears the bad-URL mark. Empty stats
									// mark this URL, so the next request skips the fetch.
									lastBadHtml = null;

									if (info != ShoutcastStats.empty())
										stats = info;
									else
									{
										stats = ShoutcastStats.empty();
										lastBadHtml = item.url;
									}

									showTrackInfo(item, stats);
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(listener);

							infoTask = streamTask;
							streamTask.execute(new String[]{ item.url });
							return;
						}

						showTrackInfo(item, ShoutcastStats.empty());
						return;
					}

					trackInfoItem = item;

					// Files and URLs share one listener; onError reports no tags, which the
					// runnable below turns into empty fields.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onError()
						{
							onTrackInfoReceived(null, null, null, 0);
						}

						@Override
						public void onTrackInfoReceived(final String artist, final String title, final String album, final int year)
						{
							infoTask = null;
							trackInfoItem = null;

							// The dialog swap is posted to handler so removeDialog and showDialog
							// run on the UI thread.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = item.title;

										// Any tag present keeps all three as reported, with a year
										// of 0 shown as empty; with none present all three are
										// blanked. Example: artist "A", album null and year 0 give
										// artist "A", album null and year "".
										if (artist != null || album != null || year > 0)
										{
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = (year > 0 ? String.valueOf(year) : "");
										}
										else
										{
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}

										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					// Asset items are opened at folder/url, or at url alone when the playlist has
					// no folder. Example: folder "music" and url "a.mp3" open "music/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						infoTask = assetTask;

						try
						{
							String filename = item.url;
							String folder = (playlist != null ? playlist.folder : null);
							String filePath;

							if ((folder == null) || "".equals(folder))
								filePath = filename;
							else
								filePath = folder + '/' + filename;

							AssetManager assets = getAssets();
							AssetFileDescriptor afd = assets.openFd(filePath);

							assetTask.execute(new AssetFileDescriptor[]{ afd });
							return;
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the box still opens with the title
							// and description only.
							e.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}

							return;
						}
					}

					// Anything that is neither a stream nor an asset is read from its URL.
					UrlInfoTask urlTask = new UrlInfoTask(listener);

					infoTask = urlTask;
					urlTask.execute(new String[]{ item.url });
				}
				else
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
			}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types that requestStorageAndSetRingtone passes as
	 * codes; a grant continues with the pending track. The pending pair is cleared after any
	 * result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

				break;

			case 2:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case 3:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Returning to an expandable playlist: an EXPANDED status in the manager triggers a fresh
	 * expansion, a SAVED status reloads the file with a 24-hour age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio107707_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else
				if (status == PlaylistStatus.SAVED)
					loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks that a configuration change is under way; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves everything onCreate reads back, under the same keys. The scroll offset is taken from
	 * the live view only while the info box is open; otherwise no offset is written and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService and registers the three local receivers. onStop undoes each of these
	 * and nulls the fields, and each step here checks its field first so a repeated onStart does
	 * not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service, creating it if it is not running.
		if (!serviceBound && !serviceStarting)
		{
			// serviceStarting covers the gap until onServiceConnected sets serviceBound, so onStop
			// still unbinds a bind that has not connected yet.
			serviceStarting = true;

			Intent audioIntent = new Intent("com.fenvanix.japanese.audio.action.START", null, Radio107707.this, AudioService.class);
			
			audioIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through the local broadcast manager, so they only get broadcasts sent
		// through the same manager inside this app.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107707.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// With no service yet this returns at once; onServiceConnected runs it again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds and unregisters.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio107707_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so setTrackTitle and resetProgress look the views up again after a restart;
		// progressUpdater and the position handler take their seek-bar-less paths while seekBar is
		// null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch color of -1 leaves the control bar's background as it was; applyToolbarColor then
	 * picks the tint from the text color or the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(swatchBodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before Android 6.0 (API 23) write-settings access comes from the manifest, so only newer
	 * systems need the runtime check.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device reporting
	 * PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return hasPhone;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams, and ringtones on
	 * devices without a phone, are refused with a toast; otherwise SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		String externalState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalState))
			if (playlist != null)
			{
				AudioItem item;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;

				if (item != null)
				{
					if (item.type.isStream())
					{
						String rt = getTypeName(type);
						String msg = getString(R.string.unable_to_set_live_stream, rt);

						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else
		{
			String rt = getTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, rt);

			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks the tint for the controls: -1 means read it from the toolbar theme, any other value is
	 * used as is. secondaryColor is derived from it when a theme style resolves. Play, pause,
	 * stop, title and time views are tinted.
	 */
	private void applyToolbarColor(int toolbarTitleColor)
	{
		if (toolbarTitleColor == -1)
		{
			int style = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

			if (style != 0)
				primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, style));
		}
		else
			primaryColor = toolbarTitleColor;

		secondaryColor = primaryColor;

		int style = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

		if (style != 0)
			secondaryColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, style), primaryColor);

		ImageView icon = (ImageView) findViewById(R.id.play);

		if (icon != null)
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.pause);

		if (icon != null)
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(primaryColor);

		icon = (ImageView) findViewById(R.id.stop);

		if (icon != null)
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Updates the controls from the service, but only while the service plays this playlist. While
	 * playing it also starts the one-second progress loop on the time label.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService == null)
			return;

		if (isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title comes from the service only when no title view is cached, which is the
				// case after playTrackAt or onStop cleared it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getPosition();

				String currentStr;

				// A position of -1 shows 0:00.
				if (currentPosition != -1)
					currentStr = TimeFormatter.format(currentPosition);
				else
					currentStr = "0:00";

				setCurrentTimeText(currentStr);
				
				if (audioService.isPlaying())
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				String currentStr = "0:00";
				setCurrentTimeText(currentStr);
			}

			boolean showPause = (audioService.isPlaying());
			updatePlayPauseVisibility(showPause);
		}
	}
	
	/**
	 * Play and pause swap visibility. Pause shows only while this playlist is the one playing, so
	 * playback of another list leaves the play button up.
	 */
	private void updatePlayPauseVisibility(boolean showPause)
	{
		showPause = showPause && isPlaylistActive();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * The stored PLAYLIST_MODE preference wins; without it the list's own order, then the
	 * service's order, then SEQUENTIAL. valueOf throws if the stored name no longer matches an
	 * Order constant.
	 */
	private Playlist.Order getPlaylistMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.Order order = (savedMode != null) ? Playlist.Order.valueOf(savedMode) : null;

		if (order == null)
		{
			if (playlist != null)
				return playlist.order;

			if (audioService != null)
				return audioService.getOrder();

			order = Playlist.Order.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Writes the order to the local list, the service's list and the preference, so
	 * getPlaylistMode returns it from then on; commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.Order order, String message)
	{
		if (playlist != null)
			playlist.order = order;

		Playlist servicePlaylist;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
			servicePlaylist.order = order;

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Sets repeat on the service and the local list and stores it as REPEAT_MODE; the message is
	 * toasted only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences file that
	 * savePlaybackState and updateListAdapter use.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
	}
	
	/** Returns <code>true</code> if the service is playing this activity's playlist. */
	private boolean isPlaylistActive()
	{
		if (audioService != null)
			if (playlist != null)
				if (playlist.isSameAs(audioService.getPlaylist()))
					return true;

		return false;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getTypeName(int ringtoneType)
	{
		int stringResId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		String rt = getString(stringResId);

		return rt;
	}
	
	/** Show the text for the current playback position. */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/** Show the text for the current track and remember it as the status text. */
	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text still reaches
		// onSaveInstanceState.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Looks the seek bar up again if onStop dropped it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the time label visible after stopping, since the blinker may have stopped on a hidden
	 * tick.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A cached file counts only when the cache service is bound, the name is non-empty and the
	 * path the service resolves for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Builds the share text. With no title it uses the URL. Otherwise it gives the title, then
	 * artist, album and year in brackets, then the URL for remote items. Example: title "Song",
	 * artist "A", year "1999" and a remote URL u give "Song (A, 1999) u", which is then passed
	 * through the listening_to string. An empty description stays "".
	 */
	private String describeItem(AudioItem item)
	{
		String shareText = "";

		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasTitle = (title != null) && (title.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			if (!hasTitle)
			{
				if ((item.url != null) && (item.url.length() > 0))
					shareText = item.url;
			}
			else
			{
				shareText = title;

				// The bracket joins only the present parts with ", ": album and year alone give
				// "Song (Album, 1999)", year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					shareText += " (";

					if (hasArtist)
					{
						shareText += artist;

						if (hasAlbum)
							shareText += ", " + album;

						if (hasYear)
							shareText += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							shareText += album;

							if (hasYear)
								shareText += ", " + year;
						}
						else
							if (hasYear)
								shareText += year;
					}

					shareText += ")";
				}

				// The URL is appended only when the item reports a shareable URL; an untitled item
				// uses its URL regardless.
				if (item.hasShareableUrl())
				{
					if (shareText.length() > 0)
						shareText += " ";

					shareText += item.url;
				}
			}
		}

		if (shareText.length() > 0)
			shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}
	
	/** Start playback of the track at the given index. */
	private void playTrackAt(int trackIndex)
	{
		// Moves the local current index, then takes the item from the adapter. With an item and a
		// service, it hands this list to the service and sends PLAY with the index; if not yet
		// bound it also binds with the same intent, and onServiceConnected refreshes the UI.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;

		if (listAdapter != null)
			item = (AudioItem) listAdapter.getItem(trackIndex);
		else
			item = null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setCachingEnabled(false);

				Intent trackIntent = new Intent(audioService.getPlayAction(), null, Radio107707.this, audioService.getClass());

				trackIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);
				startService(trackIntent);
				// Dropping the cached title view lets refreshPlaybackUi set the new track's title
				// from the service.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(trackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlaybackUi();
			}
		}
	}
	
	/** Attempt to retrieve the playlist for the first time. */
	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts a
		// fresh expansion in the receiver.
		Intent intent = new Intent("com.fenvanix.japanese.Radio107707.PlaylistManager.action.LOAD", null, this, Radio107707_PlaylistManager.class);

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107707_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Hands the service the reloaded playlist, keeping the service's current track and state. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.checkLoaded();

			// A service list that matches the local one needs no remapping. Otherwise, for the
			// same playlist, the service's index is kept if it still holds the playing item, else
			// that item is looked up in the new list by identity and then by URL. Example: index 4
			// no longer holds the playing item and the new list has it at 2, so the new index
			// becomes 2.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int pos = servicePlaylist.getCurrentIndex();

				if ((pos == -1) || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
				{
					AudioItem currentTrack = audioService.getCurrentItem();

					if (currentTrack != null)
					{
						pos = newPlaylist.indexOf(currentTrack);

						if (pos == -1)
							pos = newPlaylist.indexOf(currentTrack.url);
					}
					else
						pos = -1;
				}

				if (newPlaylist.isValidIndex(pos))
					newPlaylist.setCurrentIndex(pos);
			}

			// The playback state is copied into the new list even when no remapping was needed.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
	
	/**
	 * Clears the pending task and item at once, then on the UI thread swaps the progress dialog
	 * for the info box filled by setTrackInfo.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * With real stats the title gets the server description after a blank line, and the stats text
	 * lists status, listeners, peak, maximum and bitrate on separate lines. Without stats only the
	 * title and description are kept; artist, album and year are always blanked.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastStats stats)
	{
		String shoutcast;

		if ((stats != null) && (stats != ShoutcastStats.empty()))
		{
			String separator = System.getProperty("line.separator");

			trackInfoTitle = (stats.getDescription().length() > 0 ? item.title + separator + separator + stats.getDescription() : item.title);

			shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean hasNewHtml(String url)
	{
		// False for the URL whose stats page could not be read last time.
		boolean hasNew = ((url != null) && !url.equals(lastBadHtml));

		return hasNew;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissal by
	 * back goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the list's playback state and
	 * current index, in the activity's own preferences; updateListAdapter scrolls back to
	 * listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (topItem == -1)
			topItem = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences == null)
			return;

		SharedPreferences.Editor editor = preferences.edit();

		if (editor == null)
			return;

		editor.putInt("listIndex", topItem);

		if (playlist != null)
		{
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}
	
	/**
	 * First step on systems that need runtime write-settings access: explains, then opens the
	 * system screen for this package with request 50 so onActivityResult can resume the pending
	 * action. Declining or cancelling clears it.
	 */
	private void requestWriteSettingsAndSetRingtone(final int ringtoneType, final int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.fenvanix.japanese"));
						startActivityForResult(intent, 50);

						break;
					}

					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;

						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(message, onClickListener, cancelListener);
	}
	
	/**
	 * Second step: with storage permission granted, sets the ringtone at once. Without it,
	 * requests the permission, showing a rationale first when the system asks for one. The
	 * ringtone type doubles as the request code, so onRequestPermissionsResult knows which kind to
	 * set.
	 */
	private void requestStorageAndSetRingtone(final int ringtoneType, final int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio107707.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);

								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;

								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(message, onClickListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);

			// The pending pair stays set here for onRequestPermissionsResult to use.
			return;
		}

		switch (ringtoneType)
		{
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Before the options menu exists refreshMenuItem is null, so the request is remembered in
	 * startProgressWhenReady and onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}
	
	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, then
	 * runs any pending auto-play once both a playlist and the service exist. An AutoPlayTrack from
	 * the intent wins over the default start at track 0, and playback starts only when the service
	 * is stopped, or paused on a different list.
	 */
	private void updateListAdapter()
	{
		if (recyclerView == null)
			return;
		
		RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

		if (listAdapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107707));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;

			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int topItem = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(topItem);
		}

		if ((playlist == null) || (audioService == null))
			return;

		if (autoPlayTrack >= 0)
		{
			boolean serviceModeEnabled = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !serviceModeEnabled))
				playTrackAt(autoPlayTrack);

			// Both flags are cleared even when playback was not started, so a later call does not
			// try again.
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else
		{
			if (!autoPlayPending)
				return;

			boolean serviceModeEnabled = playlist.isSameAs(audioService.getPlaylist());
			boolean playbackStopped = audioService.isStopped();
			boolean exitedServicePlaylist = audioService.isPaused() && !serviceModeEnabled;

			if (playbackStopped || exitedServicePlaylist)
				playTrackAt(0);

			autoPlayPending = false;
		}
	}
	
	/**
	 * Seeds the manager with a playlist built from the base path and this screen's id, order and
	 * repeat settings, then asks it to expand the resource arrays and save the result;
	 * PLAYLIST_EXPANDED brings the list back and stops the spinner.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107707.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107707_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.basePath = "Radio107707/radio_playlist_480839_504518_107707";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio107707_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107707_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107707_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107707_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107707_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107707_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * The list travels through the manager's static current-playlist slot rather than the intent,
	 * so it is set before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107707.PlaylistManager.action.SAVE", null, this, Radio107707_PlaylistManager.class);
		
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107707_playlist.json");
		Radio107707_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * One-second loop: updates the seek bar and time label from the service and reposts itself
	 * while playing, so it ends by itself once playback stops or the service is gone.
	 */
	private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar!= null)
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * On connect, adopts the service's list when it is the same playlist, or gives the service
	 * this list when it has none or an empty one, then runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
				startBlinking();

			// Set the playlist if we have one
			if (playlist != null)
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if (playlist.isSameAs(servicePlaylist))
						{
							// From here the local and service references point at one Playlist
							// object, so index changes made by either side are seen by both.
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (listAdapter != null)
								listAdapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
					}

					// Any pending auto-play runs here when the service connects after the playlist
					// was ready, only when the service is stopped, or paused on a different playlist.
					boolean serviceModeEnabled = playlist.isSameAs(audioService.getPlaylist());
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceModeEnabled);

					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
							playTrackAt(autoPlayTrack);

						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else
						if (autoPlayPending)
						{
							if (canAutoPlay)
								playTrackAt(0);

							autoPlayPending = false;
						}
				}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, merges audio_cache.dat into the service and then selects this station's own
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Radio107707_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadTask = null;
		}
	};
	
	/**
	 * Each BlinkTimer tick toggles the time label; startBlinking starts it while paused, and
	 * stopBlinking and onDestroy stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
        @Override
        public void run()
       	{
       		if (timeCurrentView != null)
       		{
                   timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                   timeBlinkOn = !timeBlinkOn;
       		}
           }
   });
}
