/*
 * Shows a radio station's playlist in a RecyclerView and drives playback by sending intents to
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist is either built
 * directly from resource arrays or obtained from Radio107693_PlaylistManager, whose load, expand
 * and save results come back as local broadcasts. Those broadcasts, together with AudioService's
 * state, position, title and error broadcasts, are handled by receivers registered in onStart and
 * unregistered in onStop. Context menu actions run through permission dialogs, the ringtone
 * service, the cache service or the track info dialogs. Playlist order, repeat mode and list
 * position are kept in shared preferences, and the dialog and title state is kept in the instance
 * bundle.
 */
package com.fenvanix.japanese;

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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the adapter's item click and context menu callbacks, so the adapter created in
 * bindPlaylistAdapter routes row taps and menu building back into this activity.
 */
public class Radio107693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;


	/**
	 * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Color applied to the control icons and the title and time text; applyToolbarColor replaces
	 * this starting value when a color is passed or the toolbar theme resolves.
	 */
	private int toolbarTint = -536870913;
	private int toolbarTintAlt = -536870913;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
	 * needs expanding and is carried across recreation in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog and read again in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE. This store is separate from the activity's own
	 * getPreferences store, which holds the list position and current track.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.fenvanix.japanese.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Below API 23 this is always true. On newer versions the system decides whether the app may
	 * modify system settings, which the sound-setting path needs before it asks for storage
	 * permission.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE disables the ringtone entry and the ringtone action.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before the options menu exists refreshItem is null, so the request is remembered in
	 * progressStartPending and onCreateOptionsMenu starts the animation once the item has been
	 * found.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		}
		else progressStartPending = true;
	}

	/**
	 * The pending flag is cleared even when there is no item, so a menu created later does not
	 * start a spinner for work that has already finished.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		progressStartPending = false;
	}

	/**
	 * Reconciles cache entries for the playlist's tracks with whether their files still exist and
	 * with what the audio service is playing. It reads playlist, audioService and
	 * audioCacheService through the radio field, so radio must be set before execute. The Boolean
	 * result tells onPostExecute whether any entry changed and the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Owning activity; the first access in doInBackground dereferences it, so it has to be
		 * assigned before the task runs.
		 */
		Radio107693 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true as soon as any cache entry is rewritten; only then does onPostExecute
			// redraw the list.
			boolean changed = false;

			if (radio.playlist != null && radio.audioCacheService != null)
			{
				// Both settings are read once per run, so every track in this pass is judged
				// against the same values.
				final boolean canCache = CacheSettings.isCachingAllowed();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a bound audio service the loop also mirrors playback state into the cache.
				// Without one, only file presence is checked.
				if (radio.audioService != null)
				{
					final Playlist servicePlaylist = radio.audioService.getPlaylist();

					String trackUrl;
					CacheItem.CacheState state;
					CacheItem item;
					AudioItem track;
					// When the service plays a different playlist, currentTrack is the empty item,
					// so no row counts as the current track and every PLAYING or STREAMING mark
					// gets reset.
					final boolean fromPlaylist = radio.playlist.isSameAs(servicePlaylist);
					boolean removeFromCache;

					final AudioItem currentTrack = (fromPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
					final int trackCount = radio.playlist.size();

					for (int i = 0; i < trackCount; ++i)
					{
						// Checked on each track so that the cancel(true) issued in onStop ends the
						// loop at the next row.
						if (isCancelled()) break;

						track = radio.playlist.getItem(i);
						// Null entries are skipped and do not count as changes.
						if (track == null) continue;

						trackUrl = track.url;
						boolean sameTrack = track.isSameAs(currentTrack);

						if (radio.audioCacheService.contains(trackUrl))
						{
							item = radio.audioCacheService.getItem(trackUrl);
							// Pinned entries are only marked not downloaded, and only when caching
							// is off or their file has vanished; a pinned entry whose file exists
							// is left alone.
							if (item.pinned)
							{
								removeFromCache = (!canCache || !radio.isCachedFilePresent(item.filePath));

								if (removeFromCache)
								{
									radio.audioCacheService.setDownloaded(trackUrl, false);
									changed = true;
								}
							}
							else
							{
								// Only unpinned DOWNLOADED entries are checked. A missing file or
								// disabled caching resets them to NONE; otherwise they are
								// confirmed as downloaded. Both outcomes count as a change.
								if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									removeFromCache = (!canCache || !radio.isCachedFilePresent(item.filePath));

									if (removeFromCache)
									{
										radio.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
									}
									else
									{
										radio.audioCacheService.setDownloaded(trackUrl, true);
									}
									changed = true;
								}
							}

							// The entry's state picks the follow-up. Queued items start
							// downloading when auto download is on; a PLAYING or STREAMING mark
							// goes back to STOPPED unless this row is the service's current track
							// from this playlist.
							state = item.state;

							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// Streams and items that are not downloadable stay queued and are
								// never fetched here.
								if (track.isDownloadable() && !track.type.isStream())
								{
									radio.audioCacheService.downloadIfMissing(track.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!fromPlaylist || !sameTrack))
							{
								radio.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// For the service's current track, the live player state overrides the
						// cache: STREAMING or PLAYING while playing, PAUSED while paused. Any
						// other state leaves the entry untouched through continue.
						if (fromPlaylist && sameTrack)
						{
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming()) state = CacheItem.CacheState.STREAMING;
								else state = CacheItem.CacheState.PLAYING;
							}
							else if (radio.audioService.isPaused()) state = CacheItem.CacheState.PAUSED;
							else continue;

							radio.audioCacheService.setState(trackUrl, state);
							changed = true;
						}
					}
				}
				else
				{
					// No audio service: the same file checks as above, without any playback state.
					final int trackCount = radio.playlist.size();

					String trackUrl;
					boolean removeFromCache;
					AudioItem track;
					CacheItem item;

					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled()) break;

						track = radio.playlist.getItem(i);
						if (track == null) continue;

						trackUrl = track.url;

						if (radio.audioCacheService.contains(trackUrl))
						{
							item = radio.audioCacheService.getItem(trackUrl);
							if (item.pinned)
							{
								removeFromCache = (!canCache || !radio.isCachedFilePresent(item.filePath));

								// A pinned entry that still has its file is skipped before the
								// change flag is set.
								if (!removeFromCache) continue;

								radio.audioCacheService.setDownloaded(trackUrl, false);
							}
							else
							{
								// Entries in any state other than DOWNLOADED need no file check
								// here.
								if (item.state != CacheItem.CacheState.DOWNLOADED) continue;

								removeFromCache = (!canCache || !radio.isCachedFilePresent(item.filePath));

								if (removeFromCache)
								{
									radio.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
								}
								else
								{
									radio.audioCacheService.setDownloaded(trackUrl, true);
								}
							}
							// Reached for each rewritten entry, whether it was reset or confirmed.
							changed = true;
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}

			// Boxed so that the untyped AsyncTask can pass the flag on to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread. The list is redrawn only for a run that was not cancelled,
			// that changed something, and while the list view exists.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && radio.playlistView != null)
			{
				RecyclerView.Adapter a = radio.playlistView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
			// do nothing
		}
	}


	/**
	 * Reacts to AudioService's local broadcasts. It is registered in onStart for five actions and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so events from another playlist never touch these controls.
			if (!isPlayingPlaylist())
			{
				return;
			}


			if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
			{
				final String name = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
				final int playerType = intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

				// The STATE extra has to name an AudioService.PlaybackState constant; Enum.valueOf
				// throws on null or on any unknown name.
				switch(AudioService.PlaybackState.valueOf(name))
				{
					// Preparing: the service's title is shown, the buttons switch to pause, the
					// time is reset to 0:00, and the blinker flashes the time while the track
					// loads.
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// After onStop the seek bar reference is null, so it is looked up again
						// before being reset.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no-track text, which is
						// kept as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

						break;
					}

					case Playing:
					{
						// refreshPlaybackState fills in the title and time and schedules
						// progressUpdater while the track plays.
						refreshPlaybackState();
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
					{
						// Pause shows the play button; stopping the blinker keeps the time display
						// from flashing.
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.stop();
						break;
					}

					default:
						break;
				}

				// Every state change redraws the whole list so the row indicators follow the
				// player. playlistView is assumed to be set by onCreate.
				RecyclerView.Adapter a = playlistView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}

			else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position from the extra goes into the seek bar when it exists and, formatted
				// by TimeFormatter, into the time text in both branches.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");

				// A missing or empty text becomes the no-track string. While the service is
				// stopped, any other text is blanked unless the no-track text is already on
				// screen, so a stopped player shows no stale title.
				if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}

			else if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.japanese.broadcast.ERROR".equals(action))
			{
				final String error = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;


	/**
	 * Receives the two result actions of SetRingtoneService; neither one changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// do nothing
			}

			else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action))
			{
				// do nothing
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;


	/**
	 * Handles the results of the LOAD, EXPAND and SAVE intents sent to
	 * Radio107693_PlaylistManager. The loaded playlist itself is not in the intent; it is read
	 * from the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean sameLoadedPlaylist;


				// Computed before playlist is replaced. It is true when the service has no
				// playlist or is playing the old one, and false whenever there is no service,
				// which keeps the later audioService calls from running on null.
				if (audioService == null) sameLoadedPlaylist = false;
				else
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					sameLoadedPlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
				}

				// Every load starts with repeat OFF, while the order comes from the saved
				// PLAYLIST_MODE preference or its fallbacks.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.Order order = getCurrentPlaylistMode();


				final Playlist loadedPlaylist = Radio107693_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					// syncServicePlaylist carries the current index and playback state into the
					// new copy and hands it to the service. Only then is the adapter rebound, and
					// the copy is written back to the playlist file.
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					savePlaylist();

					if (sameLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackState();

					// After a reload onto a paused player the blinker is stopped so the time does
					// not keep flashing.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.stop();
					}
				}
			}

			else if ("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy: the playlist is rebuilt from resources by the manager,
				// which also starts the refresh spinner.
				expandPlaylist();
			}

			else if ("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as PLAYLIST_LOADED, except that nothing is saved here, since the expand
				// intent already asks the manager to save, and the spinner is stopped even when no
				// playlist came back.
				boolean sameLoadedPlaylist;


				if (audioService == null) sameLoadedPlaylist = false;
				else
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					sameLoadedPlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.Order order = getCurrentPlaylistMode();


				final Playlist loadedPlaylist = Radio107693_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();

					if (sameLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}

			else if ("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}

			else if ("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
				// affects the screen, by stopping the spinner.
				final String status = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus s = PlaylistStatus.valueOf(status);

					if (s == PlaylistStatus.ERROR_EXPANDING)
					{
						stopRefreshAnimation();
					}
					else if (s == PlaylistStatus.ERROR_LOADING || s == PlaylistStatus.ERROR_SAVING)
					{
						// do nothing
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;


	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// do nothing
		}
	}


	/**
	 * Set by cacheServiceConnection when the cache service connects and cleared when it
	 * disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * serviceBinding is set when a bind is requested and serviceBound once the connection arrives.
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * True when the resource arrays need expanding through the playlist manager. onRestart then
	 * reloads, and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed once, by
	 * the audio connection or by bindPlaylistAdapter, to start the first track.
	 */
	private boolean autoPlayOnStart;
	/**
	 * The playlist shown in the list. It is replaced by loaded or expanded copies, or by the
	 * service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingLoader;


	/**
	 * The binder carries the service in serviceRef. On connect, the cache is first merged from the
	 * shared audio cache file and then switched to this screen's own cache file, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Radio107693_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Joins the bound service to this screen. The controls are refreshed first, then the playlists
	 * are reconciled, and finally any pending auto play is started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();

			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null) blinker.stop();
				}
			}

			// Without a local playlist there is nothing to reconcile or auto play.
			if (playlist == null || audioService == null) return;

			final Playlist bkgndPlaylist = audioService.getPlaylist();

			// A service with no playlist or an empty one takes over this screen's playlist.
			if (bkgndPlaylist == null || bkgndPlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setCachingEnabled(false);
			}
			else if (playlist.isSameAs(bkgndPlaylist))
			{
				playlist = bkgndPlaylist;
				audioService.playerType = 3;
				audioService.setCachingEnabled(false);

				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) adapter.setPlaylist(bkgndPlaylist);
			}

			// An explicit AutoPlayTrack index wins and clears both flags. For example, a launch
			// extra of 4 plays row 4 and resets autoPlayTrack to -1.
			if (autoPlayTrack >= 0)
			{
				playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				// A fresh start plays row 0 only when the service is stopped, or paused on another
				// playlist; a paused track from this playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
				{
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * Station id, -1 until onCreate looks it up. It is used for the share text fallback.
	 */
	int stationId = -1;
	/**
	 * Sound type code (1 ringtone, 2 notification, 3 alarm) and row, remembered across permission
	 * dialogs and the settings screen. -1 means nothing is pending, and every exit path resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True while the track info dialog (id 2) is open. It is carried in the bundle and, when
	 * restored as true, makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The saved preference wins; Enum.valueOf throws on an unknown stored name. With no
	 * preference, the fallbacks are the current playlist's order, then the service's order, then
	 * SEQUENTIAL. Example: nothing saved, playlist null, service bound in SHUFFLE gives SHUFFLE.
	 */
	private Playlist.Order getCurrentPlaylistMode()
	{
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.Order playlistMode = (savedMode != null ? Playlist.Order.valueOf(savedMode) : null);

		if (playlistMode == null)
		{
			if (playlist != null) return playlist.order;
			if (audioService != null) return audioService.getOrder();
			playlistMode = Playlist.Order.SEQUENTIAL;
		}

		return playlistMode;
	}
	/**
	 * Guard used by the receivers, the controls and the context actions. It is true only when both
	 * objects exist and the service's playlist is the same as this screen's.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	/**
	 * Any value other than the three RingtoneManager types throws, so callers must pass only
	 * those.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		int resid;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resid);
	}

	/**
	 * Row index from the launch intent's AutoPlayTrack extra; -1 means no row was requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Yields radio_event.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107693_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Shared by all instances of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	/**
	 * Request codes 1 to 3 are the sound type codes passed in by requestSoundPermissionAndSet. A
	 * grant applies the matching RingtoneManager type to the remembered row; a denial or an empty
	 * result does nothing. The pending values are cleared after every code, including those handed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the pending request first so every later step can reach it. With storage permission
	 * already granted the sound is applied at once; otherwise a rationale dialog or a direct
	 * request follows. Example: type 2 for row 5 with permission granted calls
	 * applySoundSetting(5, TYPE_NOTIFICATION).
	 */
	private void requestSoundPermissionAndSet(int soundType, int trackIndex)
	{
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog
				(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE:
									{
										// pendingRequestCode equals soundType here, so the result
										// arrives in onRequestPermissionsResult under the same
										// code.
										ActivityCompat.requestPermissions(Radio107693.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}

									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult, where pendingTrackIndex still
				// holds the row.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			switch (soundType)
			{
				case 1:
				{
					applySoundSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					applySoundSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					applySoundSetting(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				// An unknown code applies nothing, but the pending values are still cleared below.
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony for ringtones. Each failure shows a toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and its result
	 * broadcasts go to SetRingtoneReceiver.
	 */
	private void applySoundSetting(int trackIndex, int soundType)
	{
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent pintent = new Intent(this, SetRingtoneService.class);
		pintent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", item);
		pintent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		pintent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(pintent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen: if permission is now granted, the
		// remembered request moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) requestSoundPermissionAndSet(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Every result also reaches the superclass, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		final int id = v.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService == null) return;

			final Context ctx = Radio107693.this;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			// The action and class both come from the service object, so the intent targets the
			// running service through startService.
			final Intent startIntent = new Intent(audioService.getPlayAction(), null, ctx, audioService.getClass());
			startIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			startIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

			startService(startIntent);

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService == null) return;

			final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio107693.this, audioService.getClass());
			startService(pauseIntent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null) return;

			final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio107693.this, audioService.getClass());
			startService(stopIntent);
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist it moves to the previous track itself.
			// Otherwise only the local index moves and the rows redraw; nothing starts playing.
			if (isPlayingPlaylist())
			{
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio107693.this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter a = playlistView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}
			else Toast.makeText(Radio107693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio107693.this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter a = playlistView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}
			else Toast.makeText(Radio107693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle is based on getCurrentPlaylistMode, so the saved preference decides even
			// before a playlist exists.
			if (getCurrentPlaylistMode() == Playlist.Order.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the cycle
			// starts from OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Looked up lazily and cached; updatePlayPauseButtons looks them up again if they are still
	 * null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers all receivers through it.
		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107693_activity_title);


		// Controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is only present until it is inflated. With NO_ID as the inflated id, the
		// controls layout keeps its own root id.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);


		// Playlist

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never alter the RecyclerView's own size, so setHasFixedSize lets the
		// RecyclerView skip relayout when rows change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Looked up once per instance.
		if (stationId == -1) stationId = StationInfo.getStationId(this);

		boolean bundleAvailable = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info request was in flight at save time; this makes the playlist load below
			// use a max age of 0.
			if (trackInfoItem != null) bundleAvailable = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title also caches statusText, which the Stopped and NOW_PLAYING
			// branches compare against.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Recreation or a tap on a notification must not restart playback, so only a fresh launch
		// auto plays.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// If the manager is already loading, its result arrives by broadcast, and only the flags
		// and the spinner are restored here.
		if (!Radio107693_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107693_track_types, R.array.Radio107693_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is 0 when the info dialog or a pending info request must be
				// restored; otherwise it is 24*60*60*1000 = 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || bundleAvailable ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// When no expansion is needed, the playlist is built synchronously from the four
				// resource arrays. Its id is this class's name, as in expandPlaylist, so both
				// build paths give the same id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.basePath = "Radio107693/radio_playlist_480839_504518_107693";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio107693_track_files, R.array.Radio107693_track_titles, R.array.Radio107693_track_descriptions, R.array.Radio107693_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getCurrentPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				bindPlaylistAdapter();
			}
		}
		else
		{
			// After recreation the flags come from the bundle; only a fresh create recomputes
			// them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107693_track_types, R.array.Radio107693_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio107693_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}


		// Volume control

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad Helper

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) screenRotation = display.getRotation();

		// -1 selects the toolbar theme's color instead of an explicit one.
		applyToolbarColor(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while the info is fetched.
	 * onPrepareDialog fills in or starts each of them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next showDialog(3) builds a new one and onPrepareDialog
						// starts a fresh fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes every key that onCreate reads back.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is taken only while the info dialog is showing; otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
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

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled and the blinker stopped; unbinding from the service
		// already happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinker != null) blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and current track are saved on every pause, so bindPlaylistAdapter can
		// scroll back to them.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * These flags gate both the context menu entries and their handlers. With the three sound
	 * flags false, only info and share are offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;

	private boolean showShare = true;

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, such as RecyclerView's NO_POSITION, is ignored.
		if (position < 0) return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The info entry is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareItemEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int selectedIndex = item.getItemId();

		// An item id of -1 carries no row and goes to the superclass.
		if (selectedIndex == -1) return super.onContextItemSelected(item);

		AudioItem aitem;
		int id = item.getGroupId();

		// Group 6 remembers the item and shows progress dialog 3; onPrepareDialog then starts the
		// fetch.
		if (id == 6)
		{
			if (playlist != null)
			{
				aitem = playlist.getItem(selectedIndex);
				if (aitem != null)
				{
					trackInfoItem = aitem;
					showDialog(3);
				}
			}

			return true;
		}

		switch(id)
		{
			// Sound entries check write-settings permission first; storage permission follows
			// inside requestSoundPermissionAndSet.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermissionAndSet(1, selectedIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, selectedIndex);
					}
				}
				break;
			}

			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermissionAndSet(2, selectedIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, selectedIndex);
					}
				}
				break;
			}

			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermissionAndSet(3, selectedIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, selectedIndex);
					}
				}
				break;
			}

			case 4:
			{
				Intent intent = null;

				if (shareItemEnabled)
				{
					if (playlist != null)
					{
						aitem = playlist.getItem(selectedIndex);
						if (aitem != null)
						{
							String message = buildNowPlayingText(aitem);
							// When the item yields no text, the shared message falls back to the
							// station name.
							if (message.length() == 0) message = getString(R.string.listening_to, StationInfo.getStationName(Radio107693.this, stationId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Group 11 downloads the row and then plays it. The play request travels as a
			// PendingIntent to fire after the download, along with a nested PendingIntent that
			// reloads the saved playlist file. Separate request codes keep the two PendingIntents
			// from replacing each other.
			case 11:
			{
				AudioItem audioItem;

				if (playlist != null)
				{
					audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						int downloadIntentRequestCode = RequestCodeGenerator.next();

						Playlist startPlaylist = playlist;
						String startTitle = audioItem.title;

						Intent startIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, Radio107693.this, AudioService.class);
						startIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", selectedIndex);
						startIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

						if (startPlaylist != null) startIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", startPlaylist.id);

						startIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107693_PlaylistManager.getActionPrefix());
						if (startTitle != null && !startTitle.isEmpty()) startIntent.putExtra("com.fenvanix.japanese.extra.TITLE", startTitle);

						Intent loadIntent = Radio107693_PlaylistManager.createLoadIntent(Radio107693.this, "Radio107693_playlist.json");

						startIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio107693.this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, downloadIntentRequestCode, startIntent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise it is started
							// with a DOWNLOAD intent that carries the same data as extras.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// Returns without logging when no PendingIntent could be created.
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			// Group 12 downloads only when the file is missing, without auto play.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						if (audioCacheService != null) audioCacheService.downloadIfMissing(audioItem.url);
						else
						{
							Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			// Group 13 cancels a download only when the cache service is bound.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrackAt(selectedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Groups 16 and 17 pause or stop only when the row is the current track of the
			// playlist the service is playing.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean sameTrack = isPlayingPlaylist() && playlist.isCurrentIndex(selectedIndex);

					if (sameTrack)
					{
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean sameTrack = isPlayingPlaylist() && playlist.isCurrentIndex(selectedIndex);

					if (sameTrack)
					{
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}

			// Group 18 removes a row. The row is removed through the argument of setProgress, so
			// removal happens only while the cache service is bound, and the item that remove
			// returns gets its progress reset to 0. A row that is currently playing first has the
			// service's current track cleared.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean needPlaylistUpdate = false;

					if (isPlayingPlaylist() && playlist.isCurrentIndex(selectedIndex))
					{
						audioService.playerType = 3;

						audioService.setCachingEnabled(false);
						audioService.clearCurrentTrack();

						if (audioCacheService != null) audioCacheService.setProgress(playlist.remove(selectedIndex), 0);
						needPlaylistUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.remove(selectedIndex), 0);
						needPlaylistUpdate = true;
					}

					if (needPlaylistUpdate)
					{
						RecyclerView.Adapter a = playlistView.getAdapter();
						if (a != null) a.notifyDataSetChanged();
					}
				}
				break;
			}

			// Group 19 deletes the cached file, either directly or through a DELETE intent to the
			// cache service.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null) audioCacheService.deleteCached(audioItem.url);
						else
						{
							Intent deleteIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the action bar with its icon; otherwise the item is removed.
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Last stream URL whose stats came back empty; isNewBadUrl skips fetching that URL again.
	 * volatile makes writes visible to other threads.
	 */
	volatile String lastBadUrl;
	/**
	 * A single toast is reused, so rapid taps replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;


	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel, so each listener has to switch on the button it
		// receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds text such as title "Song", artist "A", year "1999" into "Song (A, 1999)". A shareable
	 * URL is then appended after a space. With no title, the URL is used alone. A non-empty result
	 * is wrapped in the listening_to string; otherwise an empty string is returned.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackInfo = "";

		if (item != null)
		{
			String title = item.title;

			if (title == null || title.length() == 0)
			{
				String url = item.url;
				if (url != null && url.length() > 0) trackInfo = item.url;
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Parts are joined with ", " in the order artist, album, year. Example: album
				// "Best" and year "1999" with no artist gives "Song (Best, 1999)".
				if (haveArtist || haveAlbum || haveYear)
				{
					String detail = title + " (";
					if (haveArtist)
					{
						detail += artist;
						if (haveAlbum) detail += ", " + album;
						if (haveYear) detail += ", " + year;
					}
					else if (haveAlbum)
					{
						detail += album;
						if (haveYear) detail += ", " + year;
					}
					else if (haveYear) detail += year;
					detail = detail + ")";
					title = detail;
				}

				if (item.hasShareableUrl())
				{
					if (title.length() > 0) title += " ";
					title += item.url;
				}

				trackInfo = title;
			}
		}

		return (trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "");
	}

	private void applyToolbarColor(int color)
	{
		// -1 means no explicit color: the toolbar theme's color is used, and if no theme resolves
		// the previous tint stays.
		if (color != -1)
		{
			toolbarTint = color;
		}
		else
		{
			int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarTint = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, theme));
			}
		}

		// The alternate tint is derived from the primary one, but only toolbarTint is applied to
		// the controls below.
		toolbarTintAlt = toolbarTint;
		int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarTintAlt = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, theme), toolbarTint);
		}

		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null) control.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		control = (ImageView) findViewById(R.id.pause);
		if (control != null) control.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView info = (TextView) findViewById(R.id.track_title);
		if (info != null) info.setTextColor(toolbarTint);

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) time.setTextColor(toolbarTint);

		control = (ImageView) findViewById(R.id.stop);
		if (control != null) control.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it, and it
	 * differs from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Remembers the request, then offers to open the system screen where this package can be given
	 * write-settings access; the flow continues in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex)
	{
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog
		(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenvanix.japanese"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex;

			// The first fully visible row is stored, or 0 when none is.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{

				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the activity
					// moves on.
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// The shuffle items leave handled false, so the superclass also sees them. The repeat
		// items count as handled only when a playlist exists, and goto_current_track always just
		// shows a toast.
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.Order.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before rebuilding so bindPlaylistAdapter can restore
				// it.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				final Intent sharingIntent;
				String message = "";

				// The service's now-playing text and shareable URL are preferred, then the
				// playlist's current item; if both give nothing, the station name is used.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					final String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (message.length() > 0) message += " ";
						message += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) message = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

				sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(sharingIntent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio107693.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the order to both the local playlist and the service's playlist, which may be
	 * different objects. It is saved as PLAYLIST_MODE, so getCurrentPlaylistMode and later loads
	 * pick it up.
	 */
	private void setPlaylistMode(Playlist.Order order, String toast)
	{
		if (playlist != null) playlist.order = order;

		final Playlist bkgndPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (bkgndPlaylist != null) bkgndPlaylist.order = order;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) showToast(toast);
	}

	/**
	 * Sets the mode through the service and on the local playlist, and saves it as REPEAT_MODE.
	 * The load, expand and resource build paths in this class still start with OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) showToast(toast);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// The info dialog fills each section. An empty value hides that section's heading, rule
		// and text; a non-empty value shows all three.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleLabel != null)
				{
					// A missing title shows a placeholder string instead of an empty line.
					titleLabel.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll position is restored after layout through post, and
						// only when there is a description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}

		else if (id == 3)
		{
			if (trackInfoItem != null)
			{
				// Streams fetch stream statistics, assets read their tags from the packaged file,
				// and any other item reads them from its URL.
				if (trackInfoItem.type.isStream())
				{
					// A URL already known to return empty stats skips the network and shows the
					// basic info at once.
					if (isNewBadUrl(trackInfoItem.url))
					{
						final AudioItem item = trackInfoItem;

						StreamInfoListener listener = new StreamInfoListener()
						{
							@Override
							public void onStreamInfoReceived(ShoutcastStats stats)
							{
								if (stats == null || stats == ShoutcastStats.empty())
								{
									// Remembered so that the next request for the same stream goes
									// straight to the basic info.
									lastBadUrl = item.url;
								}

								showTrackInfo(item, stats);
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
					else showTrackInfo(trackInfoItem, ShoutcastStats.empty());
				}
				else
				{
					final AudioItem item = trackInfoItem;

					final TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfoReceived(String artist, String title, String album, int year)
						{
							trackInfoTitle = title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							// A year of 0 or less is shown as empty; for example, 0 gives "".
							trackInfoYear = (year > 0 ? String.valueOf(year) : "");
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;

							// The handler posts to the thread that created the activity, so the
							// dialog swap does not run on the fetch callback's thread.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

						@Override
						public void onError()
						{
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String assetPath = item.url;
							String folder = (playlist != null ? playlist.folder : null);

							// A non-empty playlist folder becomes a path prefix; for example,
							// folder "audio" and url "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;

							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							// If openFd cannot open the asset, the request state is cleared and
							// the progress dialog dismissed.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				// Dialog 3 shown with no item is simply dismissed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	private int screenRotation = -1;

	/**
	 * False for null, and for the URL already recorded as bad. Example: with lastBadUrl null, any
	 * non-null URL returns true.
	 */
	private boolean isNewBadUrl(String badUrl)
	{
		return badUrl != null && !badUrl.equals(lastBadUrl);
	}

	/**
	 * Content of the info dialog, carried in the bundle so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;

	AudioItem trackInfoItem;
	/**
	 * Fetch currently running; it is cancelled from the progress dialog's cancel and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Clears the request state right away, then on the handler thread swaps the progress dialog
	 * for the info dialog. Empty stats, matched by identity with ShoutcastStats.empty(), give just
	 * the title; otherwise the title gets the stats description and the status, listener counts
	 * and bitrate are joined with the system line separator.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);

						if (stats == null || stats == ShoutcastStats.empty())
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							String newline = System.getProperty("line.separator");

							trackInfoTitle = (stats.getDescription().length() > 0 ? item.title + newline + newline + stats.getDescription() : item.title);
							trackInfoShoutcast =
									getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
											getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + newline +
											getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + newline +
											getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + newline +
											getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
						}

						// The other fields are blanked and the scroll reset so nothing from an
						// earlier track remains.
						trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);

						isNewBadUrl(item.url);
					}
				}
			);
		}
	}

	private boolean progressStartPending;
	private MenuItem refreshItem;

	private void setTrackTitle(String s)
	{
		// statusText is stored even when the view is missing, so the saved state and the later
		// comparisons still see the text.
		statusText = s;

		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(s);
	}

	private String statusText;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private void setTimeText(String s)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(s);
	}

	/**
	 * Each tick flips the time text between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer
	(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			}
	);

	private void playTrackAt(int index)
	{
		// The local index moves first; the row comes from the adapter, and playback starts only
		// when both the row and the service exist.
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedItem = (a != null ? (AudioItem) a.getItem(index) : null);

		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);

			final Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio107693.this, audioService.getClass());
			startIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);

			startService(startIntent);

			// Clearing the cached view makes refreshPlaybackState load the new title.
			trackTitleView = null;

			// When not yet bound, the start intent is also used to bind. serviceBinding is set so
			// that onStop unbinds even before the connection arrives.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else refreshPlaybackState();
		}
	}

	/**
	 * Builds a playlist with the shared base path and this class's id, places it in the manager's
	 * static slot, then sends EXPAND with the four resource array ids. The manager saves after
	 * expanding and answers with PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		final Context ctx = this;
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107693_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
		expander.basePath = "Radio107693/radio_playlist_480839_504518_107693";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getCurrentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio107693_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107693_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107693_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107693_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107693_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107693_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved list
	 * position. After that it runs the same auto play rules as the service connection, which only
	 * applies when both the playlist and the service exist.
	 */
	private void bindPlaylistAdapter()
	{
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107693));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (playlist == null || audioService == null) return;

		if (autoPlayTrack >= 0)
		{
			boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());

			// A requested row plays only when the service is stopped, or paused on another
			// playlist; the request is dropped either way.
			if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
			{
				playTrackAt(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayOnStart) return;

			boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
			{
				playTrackAt(0);
			}
		}

		// Auto play is consumed once, so later rebinding does not restart playback.
		autoPlayOnStart = false;
	}

	/**
	 * Created on the thread that builds the activity; the info callbacks post their UI work
	 * through it.
	 */
	private final Handler handler = new Handler();

	private boolean timeBlinkVisible = false;


	private void loadPlaylist(long minCacheOffset)
	{
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107693.PlaylistManager.action.LOAD", null, this, Radio107693_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107693_playlist.json");
		// The argument is passed as the manager's MAX_AGE_MILLISECS extra.
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", minCacheOffset);

		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107693.PlaylistManager.action.SAVE", null, this, Radio107693_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107693_playlist.json");
		// The intent carries only the file name; the playlist to save travels through the
		// manager's static slot, which must be set first.
		Radio107693_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private boolean isCachedFilePresent(String path)
	{
		// The path is resolved through the cache service. The result is false without the service
		// or with a null or empty path.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Carries the current track and playback state over to a newly loaded copy of the playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;

		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkLoaded();

			// The service's index is kept only if its row still holds the service's current item.
			// Otherwise the item is searched in the new list, first as an item and then by URL.
			// Example: current item moved from row 3 to row 5, so indexOf gives 5 and that index
			// is set.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist)) return;

				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) index = newPlaylist.indexOf(currentItem.url);
					}
					else index = -1;
				}

				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}

			// The player state is copied whenever the service has a playlist, even when the index
			// was left as it was.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcast;

	private void refreshPlaybackState()
	{
		// Only the playlist this screen shows updates the controls.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is re-read only when no title view is cached, that is after
				// playTrackAt or onStop cleared it.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String stringPos = (seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				setTimeText(stringPos);

				boolean playing = audioService.isPlaying();
				if (playing)
				{
					// While playing, progressUpdater is scheduled 1000 ms later and then keeps
					// rescheduling itself.
					if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while this playlist is playing; in every other case the play button
		// is shown. The stop button is never touched here.
		boolean isPlayingPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingPlaylist) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingPlaylist) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expandable playlist is refreshed from the manager's saved status: EXPANDED expands
		// again, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio107693_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected void onStart()
	{
		super.onStart();

		final Context ctx = this;

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is requested only when neither bound nor already binding.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent mediaIntent = new Intent("com.fenvanix.japanese.audio.action.START", null, ctx, AudioService.class);
			mediaIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(mediaIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has released the previous one.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107693.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) localBroadcast.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		refreshPlaybackState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Radio107693_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed or pending bind is undone. Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared view references are looked up again after the next start.
		trackTitleView = null;


		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Updates the seek bar, if present, and the time text from the service's position. A position
	 * of -1 shows 0:00. It reschedules itself every 1000 ms on the view in use and stops once
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing) timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the controls background unchanged, while textColor still goes to
		// applyToolbarColor, where -1 selects the theme color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies this screen's layout to the base activity.
		setContentView(R.layout.audio_main);
	}
}
