/*
 * Drives a radio playlist screen. It shows the tracks in a RecyclerView, binds to AudioService for
 * playback and uses AudioCacheService for cached files, and it turns taps, menu choices and
 * context-menu items into intents for those services. The playlist is either built at once from
 * resource arrays or, when Playlist.needsExpansion says so, loaded or expanded by
 * Radio107706_PlaylistManager. That manager's result broadcasts reach PlaylistManagerReceiver, and
 * the playlist itself is handed over through the manager's static loaded-playlist holder. Playback
 * changes come back as local broadcasts to AudioServiceReceiver, which updates the title, time
 * text, seek bar, play/pause buttons and the pause blink; onStart sets up the receivers and the
 * service binding, and onStop tears them down. Setting a track as ringtone, notification or alarm
 * sound goes through a write-settings step and a storage-permission step, which carry the request
 * in pendingRequestCode and pendingTrackIndex.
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
import android.content.res.AssetFileDescriptor;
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
 * Implements the adapter's click and context-menu listeners, so PlaylistAdapter routes row taps to
 * onItemClick and long-press menus to populateItemContextMenu.
 */
public class Radio107706
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; it is created once in the static initializer, and
	 * isParentReachable calls it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker;

	/**
	 * Text for the sections of track info dialog 2. showTrackInfo fills these fields,
	 * onPrepareDialog hides the artist, album, year, stats and description sections when their
	 * value is null or empty, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * Item whose details are being fetched for dialog 3. Context-menu group 6 sets it, and
	 * showTrackInfo, cancelling dialog 3 and onDestroy clear it. It is saved under
	 * "GettingTrackInfo", and onCreate treats a restored value as a fetch in progress when it
	 * chooses the playlist max age.
	 */
	AudioItem pendingItem;
	/**
	 * Background task feeding dialog 3. Keeping it lets a cancel of that dialog, or onDestroy,
	 * cancel it with interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Set from the binder in onServiceConnected and null until the binding completes; onDestroy
	 * drops it again, so call sites test it for null first.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * On connection the activity refreshes its controls and resumes the pause blink when our
	 * playlist is paused on the service. It then reconciles playlists: a non-empty service
	 * playlist equal to ours by isSameAs replaces our instance, so both sides share one object,
	 * while an empty or missing one is replaced by ours. Autoplay comes after that, because
	 * playTrackAt works on the reconciled playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Radio107706.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			Radio107706.this.serviceBound = true;
			Radio107706.this.refreshPlayerState();
			if (Radio107706.this.audioService != null && Radio107706.this.isPlayingPlaylist()
					&& Radio107706.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio107706.this.startBlinking();
			}

			if (Radio107706.this.playlist != null && Radio107706.this.audioService != null) {
				Playlist serviceList = Radio107706.this.audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Adopting the service's object lets index changes made by the service show in
					// the list without copying; the adapter is pointed at the same object.
					if (Radio107706.this.playlist.isSameAs(serviceList)) {
						Radio107706.this.playlist = serviceList;
						Radio107706.this.audioService.playerType = 3;
						Radio107706.this.audioService.setCachingEnabled(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) Radio107706.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no tracks yet, so it is given ours; caching is turned off in
					// both branches.
					Radio107706.this.audioService.setPlaylist(Radio107706.this.playlist);
					Radio107706.this.audioService.playerType = 3;
					Radio107706.this.audioService.setCachingEnabled(false);
				}

				// An explicit track from the launching intent's "AutoPlayTrack" extra wins over
				// the default start. It plays at once and both autoplay markers are cleared, so
				// updateTrackList does not start playback a second time.
				if (Radio107706.this.autoPlayTrack >= 0) {
					Radio107706.this.playTrackAt(Radio107706.this.autoPlayTrack);
					Radio107706.this.autoPlayTrack = -1;
					Radio107706.this.autoPlayPending = false;
					return;
				}
				if (Radio107706.this.autoPlayPending) {
					boolean playlistMatches =
							Radio107706.this.playlist.isSameAs(Radio107706.this.audioService.getPlaylist());
					// Java binds && tighter than ||, so this reads "stopped, or paused on a
					// different playlist". Example: with the service paused on this same playlist,
					// false || (true && false) gives false, and playback is left alone.
					if (Radio107706.this.audioService.isStopped() || Radio107706.this.audioService.isPaused() &&
							!playlistMatches) {
						Radio107706.this.playTrackAt(0);
					}
					// autoPlayPending is cleared whether or not track 0 was started, so the
					// default start is tried once per fresh launch.
					Radio107706.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Radio107706.this.serviceBound = false;
		}
	};
	AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connection it merges the entries of "audio_cache.dat" and then selects
	 * "Radio107706_cache.dat"; the two calls run in that order on each connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Radio107706.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			Radio107706.this.cacheBound = true;
			Radio107706.this.audioCacheService.mergeCache("audio_cache.dat");
			Radio107706.this.audioCacheService.selectCache("Radio107706_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Losing the cache service also drops playlistLoader.
			Radio107706.this.cacheBound = false;
			Radio107706.this.playlistLoader = null;
		}
	};
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	// Toggles the time text on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The tick can fire before the time view has been looked up, so a null timeText skips
			// it.
			if (Radio107706.this.timeText != null) {
				// The visibility applied is the state before the flip. A tick with blinkState
				// false hides the text and sets the flag, and the next tick shows it again.
				int visibility = Radio107706.this.blinkState ? View.VISIBLE : View.INVISIBLE;
				Radio107706.this.timeText.setVisibility(visibility);
				Radio107706.this.blinkState = !Radio107706.this.blinkState;
			}
		}
	});
	// Polls the service position once a second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Radio107706.this.audioService != null) {
				if (Radio107706.this.seekBar != null) {
					int position = Radio107706.this.audioService.getPosition();
					// -1 from getPosition means there is no position, and the text then falls back
					// to 0:00.
					if (position != -1) {
						Radio107706.this.seekBar.setProgress(position);
						Radio107706.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio107706.this.seekBar.setProgress(position);
						Radio107706.this.setTimeText("0:00");
					}
					// Rescheduling happens only while the service reports playing, so the poll
					// ends by itself after pause or stop, and refreshPlayerState starts it again.
					if (Radio107706.this.audioService.isPlaying()) {
						Radio107706.this.seekBar.postDelayed(Radio107706.this.progressRunnable, 1000L);
					}
					return;
				}
				// Without a seek bar the same update is done on the time text, which also hosts
				// the next post.
				int position = Radio107706.this.audioService.getPosition();
				if (position != -1) {
					Radio107706.this.setTimeText(TimeFormatter.format(position));
				} else {
					Radio107706.this.setTimeText("0:00");
				}
				if (Radio107706.this.audioService.isPlaying()) {
					Radio107706.this.timeText.postDelayed(Radio107706.this.progressRunnable, 1000L);
				}
			}
		}
	};
	/**
	 * Reconciles cache state in the background; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it while the
	 * dialog shows, onCreate restores it, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last title text passed to setTrackTitleText. It is kept so a recreated activity shows the
	 * same title, and it is compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	private Playlist playlist;
	private CacheLoader playlistLoader;
	/**
	 * True when Playlist.needsExpansion reports that the track arrays need the manager service; in
	 * that case onRestart reloads or re-expands the playlist and onStop saves the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests a start at track 0 on a fresh launch that did not come from the notification.
	 * Whichever of onServiceConnected and updateTrackList runs with both a playlist and a service
	 * consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the instance is retained and reset at the next onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleText;
	/**
	 * Refresh action in the options menu; null when the menu has not been built or the action was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the menu item existed, so onCreateOptionsMenu
	 * shows it later; saved under "StartProgressWhenActionReady".
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh action belongs in the menu; it becomes true when the playlist needs
	 * manager expansion.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is up or should be shown again after recreation; the dialog's OK button
	 * and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * URL compared by isNewHtml. A stream item whose URL equals it skips the metadata fetch and is
	 * shown with empty stats.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate looks up the station id; share text uses it to name the station when there
	 * is nothing else to say.
	 */
	int stationId;
	/**
	 * Sound request waiting on a permission step. Each dialog outcome and
	 * onRequestPermissionsResult reset both values to -1.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode;
	/**
	 * One Toast reused by showToast, so successive messages go through the same toast object.
	 */
	private Toast toast;
	/**
	 * Tint for the control icons and texts, plus its alternate; applyToolbarColor recomputes both
	 * from the theme or the palette colour.
	 */
	private int defaultColor;
	private int activeColor;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Capability flags that gate the context-menu entries and their handlers; the constructor
	 * turns ringtone, notification and alarm off and share on.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotification;
	private boolean canSetAlarm;
	private boolean canShare;
	/**
	 * Chooses between showing the share action in the toolbar and removing it from the menu.
	 */
	private boolean showShareAction;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean blinkState;
	/**
	 * Created in the constructor, so it posts to the thread the activity is built on; results of
	 * the info tasks reach the dialogs through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation;
	protected RecyclerView recyclerView;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 when it is absent or
	 * already used.
	 */
	private int autoPlayTrack;
	/**
	 * Background colour from the palette callback, which is also applied to the music controls.
	 */
	private int toolbarColor;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio107706_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	static {
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * n is the tapped row's position in the adapter; negative values stop here before playTrackAt.
	 */
	@Override
	public final void onItemClick(int n) {
		if (n < 0) {
			return;
		}
		this.playTrackAt(n);
		buildEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries its action in the group id and the track index as the item id, and
	 * onContextItemSelected decodes both. An invalid index gets no entries at all.
	 */
	@Override
	public final void populateItemContextMenu(ContextMenu contextMenu, int n) {
		if (this.playlist != null && this.playlist.isValidIndex(n)) {
			AudioItem item = this.playlist.getItem(n);
			if (item != null) {
				// The info entry (group 6) is added only when the item exists; otherwise a generic
				// header is used.
				contextMenu.setHeaderTitle(item.title);
				contextMenu
						.add(6, n, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the capability flag and hasTelephony() returning
			// true.
			if (this.canSetRingtone && this.hasTelephony()) {
				contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.canSetNotification) {
				contextMenu
						.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.canSetAlarm) {
				contextMenu
						.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.canShare) {
				contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Once delayed loading fires, the ad is placed into contentAdLayout again.
		AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Taps are routed by view id, and a view with no matching id falls through with no effect.
	 * Play, pause and stop do nothing until the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands our playlist to the service and starts it at the playlist's current
				// index, or at 0 when there is no playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;

					Intent intent =
							new Intent(this.audioService.getPlayAction(), null, this,
									this.audioService.getClass());
					intent.putExtra(
							"com.fenvanix.japanese.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0
					);
					intent.putExtra(
							"com.fenvanix.japanese.extra.PLAYER_TYPE",
							3
					);
					this.startService(intent);
					buildEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent =
							new Intent(this.audioService.getPauseAction(), null, this,
									this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent =
							new Intent(this.audioService.getStopAction(), null, this,
									this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing our playlist, previous and next go through it.
				// Otherwise they move only our own cursor and redraw the list, and with no
				// playlist a toast reports the problem.
				if (this.isPlayingPlaylist()) {
					Intent intent =
							new Intent(this.audioService.getPreviousAction(), null, this,
									this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					Intent intent =
							new Intent(this.audioService.getNextAction(), null, this,
									this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle starts from getDefaultPlaylistMode, so a saved preference wins over
				// the playlist's own order.
				Playlist.Order state = this.getDefaultPlaylistMode();
				if (state == Playlist.Order.SEQUENTIAL) {
					this.setShuffleMode(Playlist.Order.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.Order.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Defaults are no station, no pending sound request, the stream player type and no autoplay
	 * track. Both colour fields start at the same fixed value until applyToolbarColor replaces
	 * them.
	 */
	public Radio107706() {

		super();
		this.stationId = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.streamMode = PlayerType.STREAM;
		this.toast = null;
		this.defaultColor = -536870913;
		this.activeColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.canSetRingtone = false;
		this.canSetNotification = false;
		this.canSetAlarm = false;
		this.canShare = true;
		this.showShareAction = true;
		this.blinkState = false;
		this.handler = new Handler();
		this.rotation = -1;
		this.autoPlayTrack = -1;
	}

	/**
	 * Returns "radio_event", built by lower-casing the activity type.
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Joins the non-empty artist, album and year in brackets after the title. For example "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". The URL is appended when the item says to
	 * show it. The text is wrapped in listening_to, or "" when there is nothing to describe.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasYear) {
						title = title + year;
					}
					title += ")";
				}

				if (audioItem.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.url;
				}
				text = title;
			}
			else {
				String audioItemUrl = audioItem.url;
				if (audioItemUrl != null && audioItemUrl.length() > 0) {
					text = audioItem.url;
				}
			}
		}

		return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
	}

	/**
	 * Before Android 6.0 write-settings access is granted at install time, so the check returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * The order comes from the saved "PLAYLIST_MODE" preference first, then our playlist, then the
	 * service, then SEQUENTIAL. setShuffleMode writes that preference with order.name(), which
	 * valueOf turns back into the enum.
	 */
	private Playlist.Order getDefaultPlaylistMode() {
		String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.Order order = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.order;
			}
			else {
				if (this.audioService != null) {
					order = this.audioService.getOrder();
				}
				else {
					order = Playlist.Order.SEQUENTIAL;
				}

			}
		}

		return order;
	}

	/**
	 * Named preference file holding the shuffle and repeat settings; savePlaybackState and
	 * updateTrackList use the separate per-activity getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Maps a RingtoneManager type to its display string; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int n) {
		int ringtoneTypeName;

		if (n != RingtoneManager.TYPE_ALARM) {
			switch (n) {
				case RingtoneManager.TYPE_RINGTONE:
					ringtoneTypeName = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					ringtoneTypeName = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + n);
			}
		}
		else {
			ringtoneTypeName = R.string.alarm_sound;
		}

		return this.getString(ringtoneTypeName);
	}

	/**
	 * Collapses the refresh action view and clears the pending-progress flag, so
	 * onCreateOptionsMenu does not show the progress again.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressActive = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A null URL counts as not new, so no fetch is started for it.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	@Override
	protected boolean isParentReachable() {
		return Radio107706.parentChecker.check(this, "material");
	}

	/**
	 * True when the service holds our playlist by isSameAs, whether or not audio is playing at the
	 * moment.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing;
		if (this.audioService != null && this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist())) {
			playing = true;
		}
		else {
			playing = false;
		}

		return playing;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns true when there is no TelephonyManager or the phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean result;
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		else {
			result = false;
		}

		return result;
	}

	/**
	 * Updates the title, time text, progress poll and buttons from the service, but only when the
	 * service holds our playlist; otherwise the controls are left as they are.
	 */
	private void refreshPlayerState() {
		if (this.audioService != null && this.isPlayingPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				// The title is set here only when the view reference is null. onStop and
				// playTrackAt null it to force this refresh, and broadcasts keep it current
				// otherwise.
				if (this.trackTitleText == null) {
					this.setTrackTitleText(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				}
				else {
					this.setTimeText("0:00");
				}

				// Starts the once-a-second poll, which stops by itself when playback stops.
				if (this.audioService.isPlaying() && this.timeText != null) {
					this.timeText.postDelayed(this.progressRunnable, 1000L);
				}
			}
			else {
				this.setTimeText("0:00");
			}

			this.updatePlayControls(this.audioService.isPlaying());
		}

	}

	/**
	 * Asks the playlist manager to load Radio107706_playlist.json with the given maximum age in
	 * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast that follows.
	 */
	private void loadPlaylistWithMaxAge(long milliseconds) {
		Intent intent =
				new Intent("com.fenvanix.japanese.Radio107706.PlaylistManager.action.LOAD", null, this,
						Radio107706_PlaylistManager.class);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.FILENAME",
				"Radio107706_playlist.json"
		);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS",
				milliseconds
		);
		this.startService(intent);
	}

	@Override
	protected void onActivityResult(int n, int n2, Intent intent) {
		// 50 is the request code used when the write-settings screen is opened. If access is now
		// granted, the stored sound request is retried, and that retry clears it; if not, the
		// request is dropped.
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id is the track index and the group id picks the action: 19 delete the cached copy,
	 * 18 reset cached progress, 17 stop, 16 pause, 14 and 15 play, 13 cancel a download, 12
	 * download, 11 download then play, 6 info, 4 share, 1 to 3 sound settings. Unknown groups go
	 * to the superclass, and the rest return true even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 is the id of items not created by populateItemContextMenu, so those go straight to
		// the superclass.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			// Info needs a fetch, so the item is parked in pendingItem, and preparing the progress
			// dialog starts the task.
			if (groupId == 6) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}

				return true;

			}
			else {
				Intent serviceIntent = null;
				switch (groupId) {
					default:
						return super.onContextItemSelected(item);
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								// With the cache service bound the entry is deleted directly;
								// otherwise a DELETE intent starts the service with the URL.
								if (this.audioCacheService != null) {
									this.audioCacheService.deleteCached(audioItem.url);

									return true;
								}
								else {
									serviceIntent =
											new Intent("com.fenvanix.japanese.AudioCache.action.DELETE",
													null, this.getApplicationContext(),
													AudioCacheService.class);
									serviceIntent.
											putExtra("com.fenvanix.japanese.extra.FROM_URI",
													audioItem.url);
									this.startService(serviceIntent);
								}
							}
						}

						return true;
					case 18:
						if (this.audioService != null && this.playlist != null) {
							// For the track the service is playing from our playlist, the service
							// drops the current track before its cached progress goes to 0. Any
							// other track only has its progress reset, which needs the cache
							// service.
							boolean current = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(itemId);

							boolean uncached = false;
							if (current) {
								this.audioService.playerType = 3;
								this.audioService.setCachingEnabled(false);
								this.audioService.clearCurrentTrack();
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getItem(itemId).url, 0);
								}
								uncached = true;
							}
							else if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getItem(itemId).url, 0);
								uncached = true;
							}

							if (uncached) {
								// The list is redrawn so the row shows the reset state.
								RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
								if (rvAdapter != null) {
									rvAdapter.notifyDataSetChanged();
									return true;
								}
							}
						}

						return true;
					case 17:
						// Stop and pause act only on the track the service is playing from our
						// playlist; taps on other rows return without effect.
						if (this.audioService != null && this.playlist != null) {
							boolean newState = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(itemId);

							if (newState) {
								this.audioService.playerType = 3;
								this.audioService.setCachingEnabled(false);
								serviceIntent = new Intent(this.audioService.getStopAction(),
										null, this, this.audioService.getClass());
								this.startService(serviceIntent);
								return true;
							}
							return true;
						}
						return true;
					case 16:
						if (this.audioService != null && this.playlist != null) {
							boolean newState = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(itemId);

							if (newState) {
								this.audioService.playerType = 3;
								this.audioService.setCachingEnabled(false);
								serviceIntent = new Intent(this.audioService.getPauseAction(),
										null, this, this.audioService.getClass());
								this.startService(serviceIntent);
								return true;
							}
							return true;
						}
						return true;
					case 15:
					case 14:
						this.playTrackAt(itemId);
						buildEventName();
						this.getActivityTitleForAnalytics();
						return true;
					case 13:
						if (this.playlist != null && this.audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.url);
								return true;
							}
						}

						return true;
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								// Downloads apply only to downloadable, non-stream items; other
								// items return without effect.
								if (audioItem.isDownloadable()) {
									if (!audioItem.type.isStream()) {
										if (this.audioCacheService != null) {
											// When bound, the cache service is asked directly;
											// when not, it is started with a DOWNLOAD intent and
											// AUTOPLAY false.
											this.audioCacheService.downloadIfMissing(audioItem.url);
											return true;
										}
										else {
											serviceIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
															null, this.getApplicationContext(),
															AudioCacheService.class);
											serviceIntent.
													putExtra(
															"com.fenvanix.japanese.extra.FROM_URI",
															audioItem.url);
											serviceIntent.putExtra(
													"com.fenvanix.japanese.extra.AUTOPLAY",
													false);
											this.startService(serviceIntent);

											return true;
										}
									}
								}
							}
						}

						return true;
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (audioItem.isDownloadable()) {
									if (!audioItem.type.isStream()) {
										// The play intent below targets AudioService with this
										// track, our playlist id and the manager's action prefix,
										// and it is wrapped in a pending intent under request code
										// n.
										int n = RequestCodeGenerator.next();
										Playlist playlist = this.playlist;
										String title = audioItem.title;

										Intent playIntent =
												new Intent("com.fenvanix.japanese.audio.action.PLAY",
														null, this, AudioService.class);
										playIntent.putExtra(
												"com.fenvanix.japanese.extra.TRACK_INDEX", itemId);
										playIntent.putExtra(
												"com.fenvanix.japanese.extra.PLAYER_TYPE",
												3
										);
										if (playlist != null) {
											playIntent.putExtra(
													"com.fenvanix.japanese.extra.PLAYLIST_ID",
													playlist.id
											);
										}

										playIntent.putExtra(
												"com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX",
												Radio107706_PlaylistManager.getActionPrefix()
										);
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra(
													"com.fenvanix.japanese.extra.TITLE", title
											);
										}

										// A second pending intent, built from its own call to
										// RequestCodeGenerator.next, carries a load of the saved
										// playlist file and travels inside the play intent.
										Intent playlistLoadIntent = Radio107706_PlaylistManager
												.createLoadIntent(this, "Radio107706_playlist.json");
										playIntent.putExtra(
												"com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(
														this, RequestCodeGenerator.next(),
														playlistLoadIntent, 0
												)
										);
										PendingIntent service = PendingIntent
												.getService(this, n, playIntent, 0);
										// The cache service receives the play pending intent
										// together with the download request, either directly or
										// inside a DOWNLOAD intent marked AUTOPLAY.
										if (service != null) {
											if (this.audioCacheService != null) {
												this.audioCacheService.download(audioItem.url,
														false, true, service);
											}
											else {
												Intent downloadAutoIntent =
														new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
																null, this.getApplicationContext(),
																AudioCacheService.class);
												downloadAutoIntent
														.putExtra(
																"com.fenvanix.japanese.extra.FROM_URI",
																audioItem.url);
												downloadAutoIntent.
														putExtra(
																"com.fenvanix.japanese.extra.AUTOPLAY",
																true);
												downloadAutoIntent.
														putExtra(
																"com.fenvanix.japanese.extra.AUTOPLAY_INTENT",
																service);
												this.startService(downloadAutoIntent);
											}
										}
										else {
											Toast.makeText(this,
													R.string.error_unable_to_start_audio_service,
													Toast.LENGTH_LONG).show();
											return true;
										}
										buildEventName();
										this.getActivityTitleForAnalytics();
										return true;
									}
								}
							}
						}

						return true;
					case 4:
						if (this.canShare) {
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									// The share text is the item's description, and the station
									// name is used when that is empty.
									String nowPlayingText = buildNowPlayingText(audioItem);
									String content = nowPlayingText.length() == 0
											? this.getString(R.string.listening_to,
											StationInfo.getStationName(this, this.stationId))
											: nowPlayingText;
									serviceIntent = new Intent("android.intent.action.SEND");
									serviceIntent.setType("text/plain");
									serviceIntent.putExtra("android.intent.extra.TEXT", content);
								}
								else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
							}

							if (serviceIntent != null) {
								this.startActivity(serviceIntent);
								return true;
							}
						}

						return true;
					case 3:
						// For the sound groups, write-settings access leads straight to the
						// storage-permission step; without it, write-settings is asked for first.
						// A disabled capability falls through to return true.
						if (this.canSetAlarm) {
							if (this.canWriteSettings()) {
								this.setRingtoneWithPermission(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);

							return true;
						}
						break;
					case 2:
						if (this.canSetNotification) {
							if (this.canWriteSettings()) {
								this.setRingtoneWithPermission(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);

							return true;
						}
						break;
					case 1:
						if (this.canSetRingtone) {
							if (this.canWriteSettings()) {
								this.setRingtoneWithPermission(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);

							return true;
						}
						break;
				}

				return true;
			}

		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, restores saved
	 * state and reads the launching intent, then decides how to get the playlist. The playlist
	 * step must come last, because it reads showingTrackInfo and gettingTrackInfo from the restore
	 * step and may call updateTrackList, which needs recyclerView and layoutManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio107706_activity_title);
		ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated root's own id, so lookups by the layout's ids still work.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The station id is looked up only once per instance.
		if (this.stationId == -1) {
			this.stationId = StationInfo.getStationId(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			// The key matches the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)
					savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was running, which counts below like an open
			// info dialog.
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitleText also puts it on screen.
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A first launch that did not come from the notification should start playing; recreations
		// and notification taps should not.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;
		// While the manager is idle, an expandable playlist is loaded from the saved file. It
		// accepts a copy up to a day old (86,400,000 ms = 24 × 3,600,000) unless track info is
		// open or being fetched, in which case 0 is passed. Otherwise the playlist is built here
		// from the resource arrays.
		if (!Radio107706_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.needsExpansion(this,
					R.array.Radio107706_track_types, R.array.Radio107706_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.basePath = "Radio107706/radio_playlist_480839_504518_107706";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this, R.array.Radio107706_track_files, R.array.Radio107706_track_titles,
						R.array.Radio107706_track_descriptions, R.array.Radio107706_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = this.getDefaultPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.updateTrackList();
			}
		}
		else {
			// While the manager is busy the playlist arrives later by broadcast. A fresh start
			// only works out whether refresh applies, and an expansion in progress shows the
			// refresh progress.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.needsExpansion(this,
						R.array.Radio107706_track_types, R.array.Radio107706_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			if (Radio107706_PlaylistManager.isExpanding(this)) {
				this.updateRefreshItem();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor for the theme's colour.
		this.applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress shown while they are fetched;
	 * onPrepareDialog fills the first and starts the fetch for the second.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int n) {
								// Leaving the dialog by OK or by cancel clears showingTrackInfo,
								// which onPrepareDialog and onSaveInstanceState read.
								Radio107706.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Radio107706.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the running fetch and removes the dialog, so the next
						// showDialog(3) builds it anew; with no task running the dialog simply
						// closes.
						if (Radio107706.this.pendingTask != null) {
							Radio107706.this.pendingTask.cancel(true);
							Radio107706.this.pendingTask = null;
							Radio107706.this.pendingItem = null;
							Radio107706.this.removeDialog(3);
						}

					}
				});

				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh action stays in the menu only while refreshNeeded is set, and progress requested
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive) {
				this.updateRefreshItem();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels the info fetch and stops the blink timer, then drops audioService; onStop has
	 * already unbound the service.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Items handled here return true. Everything else, including the two shuffle items, is also
	 * offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// goto_current_track only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;

				break;
			case R.id.refresh: {
				// Saves scroll and playback state before the manager rebuilds the playlist.
				this.savePlaybackState();
				this.refreshPlaylist();
				buildEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String text = "";
				// The share text prefers the service's now-playing text plus a shareable URL,
				// leaving out the no_track placeholder. Example: text "Song" and URL u give
				// listening_to("Song") + " " + u. Without a current service track the playlist's
				// current item is described, and an empty result falls back to the station name.
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + audioItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to,
						StationInfo.getStationName(this, this.stationId)) : text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.Order order = Playlist.Order.SEQUENTIAL;
				this.setShuffleMode(order, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.Order order = Playlist.Order.SHUFFLE;
				this.setShuffleMode(order, null);
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the screen leaves the foreground.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Called each time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields,
	 * and dialog 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Skipped when showTrackInfo did not open the dialog or its view is gone.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				View heading;
				View line;
				TextView text;
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					}
					else {
						title = this.getString(R.string.track_has_no_title);
					}

					titleText.setText(title);
				}

				// Each optional section is a heading, a divider line and a text view, and all
				// three are shown with the value or hidden together.
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
					}
					else {
						// Without the description view the scroll restore is skipped.
						return;
					}

					final ScrollView sv = (ScrollView) this.trackInfoView
							.findViewById(R.id.scrollview);
					if (sv != null) {
						// Posted so the scroll runs after the new text has been laid out; an
						// immediate scrollTo could be clamped to the old content height.
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.scrollTo(0,
										Radio107706.this.trackInfoScrollY);
							}
						});
					}

				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}

				}

			}

		}
		else {
			// Live items fetch stream metadata unless their URL equals lastBadHtml, in which case
			// empty info is shown at once. Asset files are read through a file descriptor, and
			// anything else goes to UrlInfoTask.
			if (id == 3) {
				final AudioItem finalItem = this.pendingItem;
				if (finalItem != null) {
					if (finalItem.type.isStream()) {
						// A stream whose URL is not the known bad one has its metadata fetched,
						// and the result reaches showTrackInfo through MetadataResolveCallback.
						if (this.isNewHtml(finalItem.url)) {
							this.pendingItem = finalItem;
							MetadataResolveCallback callback =
									new MetadataResolveCallback(finalItem);
							StreamInfoTask task = new StreamInfoTask(callback);
							this.pendingTask = task;
							task.execute(new String[]{finalItem.url});
							return;
						}
						// For the known bad URL the details are shown at once with empty stats.
						this.showTrackInfo(finalItem, ShoutcastStats.empty());
						return;
					}
					this.pendingItem = finalItem;
					TrackInfoCallback callback =
							new TrackInfoCallback(finalItem);
					// Asset items are opened from the app's assets, under the playlist folder when
					// one is set. Example: folder "f" and url "a.mp3" give "f/a.mp3".
					if (finalItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.pendingTask = task;
						try {
							String url = finalItem.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(
										new ShowTrackInfoErrorRunnable(finalItem));
							}
							return;
						}
					}
					UrlInfoTask task = new UrlInfoTask(callback);
					this.pendingTask = task;
					task.execute(new String[]{finalItem.url});
					return;
				}
				// With no item to describe, the progress dialog is removed.
				if (this.handler != null) {
					this.handler.post(new NoItemRunnable());
				}

			}

		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound groups passed by setRingtoneWithPermission, and a grant
	 * runs the request for the stored track. The pending fields are reset afterwards in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as when the request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists depend on the manager. EXPANDED status triggers a new
		// expansion, and SAVED triggers a load with a one-day limit.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio107706_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(86400000L);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read only while the info dialog is showing; otherwise the last stored
	 * value is saved again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View v = this.trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// Binding is requested once, and the START intent with the player type doubles as the bind
		// intent.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent =
					new Intent("com.fenvanix.japanese.audio.action.START", null, this,
							AudioService.class);
			intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when missing, so repeated onStart calls do
		// not register it twice; onStop unregisters the receivers and nulls them.
		if (this.audioReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.fenvanix.japanese.broadcast.STATE_CHANGED");
			broadcastFilter.
					addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			broadcastFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
			}

		}

		if (this.ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			broadcastFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, broadcastFilter);
			}

		}


		if (this.playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction(
					"com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction(
					"com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction(
					"com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, broadcastFilter);
			}

		}

		// Brings the controls up to date in case the service is already connected.
		this.refreshPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The expanded playlist is written to its file when the manager is not busy, so a later
		// launch can load it instead of expanding again.
		if (this.playlistExpandable && !Radio107706_PlaylistManager.isBusy(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinds even when only a bind request is outstanding, then resets both flags so that
		// onStart binds again.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping these references makes the next refresh look the views up again and rewrite the
		// title.
		this.trackTitleText = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means there is no background colour; the accent colour is applied either way.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks the track as current, hands our playlist to the service and asks it to play that
	 * index. When the adapter has no item there or the service is missing, only the cursor moves.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setCachingEnabled(false);
			Intent playIntent =
					new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
			playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);
			this.trackTitleText = null;
			// If the service is not bound, the play intent is also used to bind, and
			// onServiceConnected then refreshes the controls.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(playIntent, this.serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlayerState();
		}
	}

	/**
	 * Asks the manager to expand the resource arrays into a full playlist. A base playlist with
	 * this activity's order and id goes into the manager's static holder, and the intent carries
	 * the array ids, the file name and save-after-expanding. The result comes back as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING status.
	 */
	private void refreshPlaylist() {
		Intent intent =
				new Intent("com.fenvanix.japanese.Radio107706.PlaylistManager.action.EXPAND", null,
						this.getApplicationContext(), Radio107706_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.basePath = "Radio107706/radio_playlist_480839_504518_107706";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = this.getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio107706_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio107706_track_files
		);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio107706_track_titles
		);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio107706_track_descriptions
		);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio107706_track_types
		);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.FILENAME",
				"Radio107706_playlist.json"
		);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
		);
		this.startService(intent);
		// Shows refresh progress now, or marks it for when the menu is built.
		this.updateRefreshItem();
	}

	/**
	 * Stores the context-menu group (1 ringtone, 2 notification, 3 alarm) in
	 * pendingRequestCode and the track index in pendingTrackIndex. onActivityResult reads
	 * them back in that order, and -1 in either means nothing is pending.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemId;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						switch (n) {
							case DialogInterface.BUTTON_NEGATIVE:
								Radio107706.this.pendingRequestCode = -1;
								Radio107706.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system write-settings page for this package; its
								// result comes back to onActivityResult with request code 50.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.fenvanix.japanese"));
								Radio107706.this.startActivityForResult(intent, 50);
								return;
							}
							default:
								Radio107706.this.pendingRequestCode = -1;
								Radio107706.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Radio107706.this.pendingRequestCode = -1;
						Radio107706.this.pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Stores the first fully visible row (0 when none is) under "listIndex", plus the playback
	 * state name and the current track, in the per-activity preferences; updateTrackList reads
	 * listIndex back.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int completelyVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisiblePos == -1) {
				completelyVisiblePos = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", completelyVisiblePos);
					if (this.playlist != null) {
						editor.
								putString("playerState", this.playlist.playbackState.name());
						editor.
								putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the activity
					// moves on.
					editor.commit();
				}

			}

		}
	}

	/**
	 * The playlist reaches the manager through its static holder, and the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.fenvanix.japanese.Radio107706.PlaylistManager.action.SAVE", null, this,
						Radio107706_PlaylistManager.class);
		intent.putExtra(
				"com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107706_playlist.json"
		);
		Radio107706_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused, and type 1 is
	 * also refused when hasTelephony() is false.
	 */
	private void setRingtoneFromItem(final int index, final int type) {
		String state = Environment.getExternalStorageState();
		// Any storage state other than mounted ends with a toast naming the sound type.
		if ("mounted".equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isStream()) {
						Toast
								.makeText(
										this,
										this.getString(
												R.string.unable_to_set_live_stream,
												this.getRingtoneTypeName(type)
										), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast
								.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG)
								.show();

						return;
					}

					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type; SetRingtoneReceiver listens for RINGTONE_SET and ERROR
					// broadcasts.
					Intent intent =
							new Intent(this, SetRingtoneService.class);
					intent
							.putExtra(
									"com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM",
									item);
					intent
							.putExtra(
									"com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
					intent.putExtra(
							"com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE",
							type);
					this.startService(intent);

					return;
				}
				else {
					Toast
							.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}

			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}

		}
		else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							this.getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Same storage as requestWriteSettingsPermission: group in pendingRequestCode, track
	 * index in pendingTrackIndex. The group number doubles as the storage-permission request
	 * code, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemId;
		// Without storage permission the request stays pending. A rationale dialog asks first when
		// the platform says to; otherwise the system prompt appears at once, and
		// onRequestPermissionsResult finishes the job.
		if (ContextCompat
				.checkSelfPermission(
						this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {

				this.showPermissionDialog(this.getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int n) {
								switch (n) {
									case DialogInterface.BUTTON_NEGATIVE:
										Radio107706.this.pendingRequestCode = -1;
										Radio107706.this.pendingTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio107706.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												Radio107706.this.pendingRequestCode);
										return;
									default:
										Radio107706.this.pendingRequestCode = -1;
										Radio107706.this.pendingTrackIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								Radio107706.this.pendingRequestCode = -1;
								Radio107706.this.pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// With the permission already held, the request runs now for the stored track: group 1
		// maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
		switch (requestCode) {
			case 1:
				this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Sets the order on our playlist and on the service's playlist (possibly the same object),
	 * saves it as PLAYLIST_MODE for getDefaultPlaylistMode, and toasts the message when it is
	 * non-empty.
	 */
	private void setShuffleMode(Playlist.Order order, String message) {
		if (this.playlist != null) {
			this.playlist.order = order;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Works like setShuffleMode for repeat: the service is told through setRepeatMode, our
	 * playlist's field is set directly, and the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Looks up time_current on first use; a missing view is ignored.
	 */
	private void setTimeText(String timeText) {
		if (this.timeText == null) {
			this.timeText = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeText != null) {
			this.timeText.setText(timeText);
		}

	}

	/**
	 * statusText records the text even when the view is missing, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitleText(String titleText) {
		this.statusText = titleText;
		if (this.trackTitleText == null) {
			this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleText != null) {
			this.trackTitleText.setText(titleText);
		}

	}

	/**
	 * The same listener serves both buttons, which report BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clears the pending fetch, then on the handler removes the progress dialog, fills the
	 * trackInfo fields and shows dialog 2. Stream items get the statistics text and a blank
	 * artist, album and year.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats trackInfo) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Radio107706.this.removeDialog(3);
					String stats;
					// The shared empty stats value counts as no stats. With stats, a non-empty
					// stats description goes under the title after a blank line, giving "Title",
					// separator, separator, "Desc".
					if (trackInfo != null && trackInfo != ShoutcastStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String title;
						if (trackInfo.getDescription().length() > 0) {
							title =
									audioItem.title + lineSeparator + lineSeparator + trackInfo.getDescription();
						}
						else {
							title = audioItem.title;
						}

						Radio107706.this.trackInfoTitle = title;
						// Five lines: online or offline, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						stats = Radio107706.this.getString(trackInfo.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator + Radio107706
								.this
								.getString(R.string.metadata_current_listeners,
										new Object[]{trackInfo.currentListeners, trackInfo
												.uniqueListeners}) + lineSeparator + Radio107706
								.this
								.getString(R.string.metadata_peak_listeners,
										new Object[]{trackInfo.peakListeners}) + lineSeparator +
								Radio107706.this.getString(R.string.metadata_max_listeners,
										new Object[]{trackInfo.maxListeners}) + lineSeparator +
								Radio107706.this.getString(R.string.metadata_bitrate,
										new Object[]{trackInfo.bitrate});
					} else {
						Radio107706.this.trackInfoTitle = audioItem.title;
						stats = "";
					}

					Radio107706.this.trackInfoShoutcast = stats;
					Radio107706.this.trackInfoArtist = audioItem.type.isStream() ? "" : audioItem.artist;
					Radio107706.this.trackInfoAlbum = audioItem.type.isStream() ? "" : audioItem.album;
					Radio107706.this.trackInfoYear = audioItem.type.isStream() ? "" : audioItem.year;
					Radio107706.this.trackInfoDescription = audioItem.description;
					Radio107706.this.trackInfoScrollY = 0;
					Radio107706.this.showingTrackInfo = true;
					Radio107706.this.showDialog(2);
					Radio107706.this.isNewHtml(audioItem.url);
				}
			});
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(toastText);
				this.toast.show();
			}

		}
	}

	/**
	 * A colour of -1 takes the toolbar colour from the theme, and if the theme attribute resolves
	 * to 0 the previous defaultColor stays. activeColor becomes the theme's alternate tint of that
	 * colour. The play, pause and stop icons and the title and time texts are tinted with
	 * defaultColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeRes));
				this.defaultColor = color;
			}
		}
		else {
			this.defaultColor = color;
		}
		this.activeColor = this.defaultColor;
		int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.activeColor = ThemeUtils.getToolbarTintAlt(
					ThemeUtils.getThemeStyle(this, themeRes), this.defaultColor);
		}
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.defaultColor);
		}
		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.defaultColor);
		}
		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hands the given playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		// When the service holds a playlist that does not match ours but is the same playlist as
		// the new one, the new one's current index is set to the track the service is really
		// playing. That is the service's own index if its item equals the current item, or else a
		// lookup by item and then by URL. Example: index 4 holds another item and the current item
		// sits at 2 in the new list, so the index becomes 2. A service playlist that is neither is
		// left untouched.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkLoaded();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOf(current.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state.
				playlist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Stopping the blink forces the time text visible.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.timeText != null) {
			this.blinkTimer.stop();
			this.timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts toggling the time text through blinkTimer; it is used while our playlist is paused.
	 */
	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Zeroes the seek bar and the time text, looking up the seek bar if it is missing.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/**
	 * The pause button is shown only when playing is requested and the service holds our playlist;
	 * otherwise the play button is shown. Example: while the service plays a different playlist,
	 * true becomes false and play is shown.
	 */
	private void updatePlayControls(boolean isPlayingPlaylist) {
		if (isPlayingPlaylist && this.isPlayingPlaylist()) {
			isPlayingPlaylist = true;
		}
		else {
			isPlayingPlaylist = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton
					.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * With the menu item present, the progress view is expanded now and nothing stays pending;
	 * otherwise progressActive is set so that onCreateOptionsMenu expands it later.
	 */
	private void updateRefreshItem() {
		boolean activeState = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			activeState = false;
		}

		this.progressActive = activeState;
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved
	 * listIndex, and runs the pending autoplay when the service is connected.
	 */
	private void updateTrackList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this
						.playlist, R.layout.audio_list_row_radio107706));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.playlist != null && this.audioService != null) {
				boolean playlistMatches;
				// Here an explicit track plays only when the service is stopped, or paused on a
				// different playlist; the track is consumed either way.
				if (this.autoPlayTrack >= 0) {
					playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() &&
							!playlistMatches) {
						this.playTrackAt(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				}
				else {
					if (this.autoPlayPending) {
						playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
						if (this.audioService.isStopped() || this.audioService.isPaused() &&
								!playlistMatches) {
							this.playTrackAt(0);
						}
					}
					else {
						// Nothing was requested, so the flags are left as they are.
						return;
					}
				}

				this.autoPlayPending = false;
			}

		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist
	 * with repeat OFF and the default order, sync it to the service and rebuild the list. LOADED
	 * also saves the playlist and refreshes the controls, while EXPANDED hides the refresh
	 * progress. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING status hides the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistLoaded =
					"com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_LOADED"
							.equals(action);
			boolean updateService = false;
			if (playlistLoaded) {
				// Whether to push the new playlist is decided before the field is replaced: the
				// service must have no playlist, or the same one as our old field.
				if (Radio107706.this.audioService != null &&
						(Radio107706.this.audioService.getPlaylist() == null ||
								Radio107706.this.audioService.getPlaylist()
										.isSameAs(Radio107706.this.playlist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Order order = Radio107706.this.getDefaultPlaylistMode();
				Playlist loaded = Radio107706_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					Radio107706.this.playlist = loaded;
					Radio107706.this.playlist.repeatMode = repeatMode;
					Radio107706.this.playlist.order = order;
					Radio107706.this.syncServicePlaylist(Radio107706.this.playlist);
					Radio107706.this.updateTrackList();
					// Saving right after the load writes the adopted playlist back to its file
					// with the new order and repeat settings.
					Radio107706.this.savePlaylist();
					if (updateService) {
						Radio107706.this.audioService.setPlaylist(Radio107706.this.playlist);
						Radio107706.this.audioService.playerType = 3;
					}

					Radio107706.this.refreshPlayerState();
					if (Radio107706.this.audioService != null && Radio107706.this.isPlayingPlaylist()
							&& Radio107706.this.audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						Radio107706.this.startBlinking();
					}
				}
				return;
			}
			if ("com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Radio107706.this.refreshPlaylist();
				return;
			}
			if ("com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (Radio107706.this.audioService != null &&
						(Radio107706.this.audioService.getPlaylist() == null ||
								Radio107706.this.audioService.getPlaylist()
										.isSameAs(Radio107706.this.playlist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Order order = Radio107706.this.getDefaultPlaylistMode();
				Playlist loaded = Radio107706_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					Radio107706.this.playlist = loaded;
					Radio107706.this.playlist.repeatMode = repeatMode;
					Radio107706.this.playlist.order = order;
					Radio107706.this.syncServicePlaylist(Radio107706.this.playlist);
					Radio107706.this.updateTrackList();
					if (updateService) {
						Radio107706.this.audioService.setPlaylist(Radio107706.this.playlist);
						Radio107706.this.audioService.playerType = 3;
					}
				}

				Radio107706.this.hideRefreshProgress();
				return;
			}
			// This condition reduces to the action being ERROR.
			if (!"com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.fenvanix.japanese.Radio107706.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusExtra = intent
						.getStringExtra(
								"com.fenvanix.japanese.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// The status extra holds a PlaylistStatus name, and valueOf throws for any
					// other text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio107706.this.hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds our playlist. STATE_CHANGED updates the
	 * buttons, blink and progress and redraws the list; POSITION_CHANGED moves the seek bar and
	 * time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio107706.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.fenvanix.japanese.extra.STATE");
				intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing resets progress and shows pause. Stopped resets progress and
					// clears the title unless it is the no_track placeholder, Playing restarts the
					// poll, and Paused shows play and starts the blink.
					case Preparing:
						if (Radio107706.this.audioService != null) {
							Radio107706.this
									.setTrackTitleText(
											Radio107706.this.audioService
													.getNowPlayingText());
						}

						Radio107706.this.updatePlayControls(true);
						Radio107706.this.stopBlinking();

						if (Radio107706.this.seekBar != null) {
							Radio107706.this.seekBar.setProgress(0);
						}

						Radio107706.this.setTimeText("0:00");
						break;
					case Stopped:
						Radio107706.this.resetProgress();
						Radio107706.this.updatePlayControls(false);
						Radio107706.this.stopBlinking();

						if (Radio107706.this.statusText != null &&
								!Radio107706.this.statusText
										.equals(Radio107706.this.getString(R.string.no_track))) {
							Radio107706.this.setTrackTitleText("");
						}
						break;
					case Playing:
						Radio107706.this.refreshPlayerState();
						Radio107706.this.updatePlayControls(true);
						Radio107706.this.stopBlinking();
						break;
					case Paused:
						Radio107706.this.updatePlayControls(false);
						Radio107706.this.startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Radio107706.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio107706.this.seekBar != null) {
					int n = intent
							.getIntExtra(
									"com.fenvanix.japanese.extra.SEEK_POSITION",
									0);
					Radio107706.this.seekBar.setProgress(n);
					Radio107706.this.setTimeText(TimeFormatter.format(n));
					return;
				}
				int n = intent
						.getIntExtra(
								"com.fenvanix.japanese.extra.SEEK_POSITION",
								0);
				Radio107706.this.setTimeText(TimeFormatter.format(n));
				return;
			}
			if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text is replaced by ""
				// while the service is stopped and the title is not the placeholder.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Radio107706.this.audioService != null &&
							Radio107706.this.audioService.getState() ==
									AudioService.PlaybackState.Stopped &&
							Radio107706.this.statusText != null &&
							!Radio107706.this.statusText
									.equals(Radio107706.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = Radio107706.this.getString(R.string.no_track);
				}
				Radio107706.this.setTrackTitleText(nowPlayingText);
				return;
			}
			// The condition reduces to the action being ERROR; a null message leaves the title as
			// it is.
			if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.fenvanix.japanese.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio107706.this.setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Carries the item through the stream metadata fetch to showTrackInfo.
	 */
	private class MetadataResolveCallback implements StreamInfoListener {
		private final AudioItem item;

		MetadataResolveCallback(AudioItem audioItem) {
			this.item = audioItem;
		}

		@Override
		public void onStreamInfoReceived(ShoutcastStats trackInfo) {
			Radio107706.this.showTrackInfo(this.item, trackInfo);
		}
	}

	/**
	 * Rebuilds the item with the artist, album and year read from the file; a year of 0 or less
	 * becomes "", so 1999 gives "1999" and 0 gives "". On error the original item is shown with
	 * empty stats.
	 */
	private class TrackInfoCallback implements TrackInfoListener {
		private final AudioItem item;

		TrackInfoCallback(AudioItem audioItem) {
			this.item = audioItem;
		}

		@Override
		public void onTrackInfoReceived(String artist, String title, String album, int year) {
			Radio107706.this.showTrackInfo(new AudioItem(this.item.title, this.item.url, this.item.description,
					artist, album, year > 0 ? String.valueOf(year) : "", this.item.type), ShoutcastStats.empty());
		}

		@Override
		public void onError() {
			Radio107706.this.showTrackInfo(this.item, ShoutcastStats.empty());
		}
	}

	/**
	 * Posted when the asset descriptor cannot be opened, so the details still appear with empty
	 * stats.
	 */
	private class ShowTrackInfoErrorRunnable implements Runnable {
		private final AudioItem item;

		ShowTrackInfoErrorRunnable(AudioItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			Radio107706.this.showTrackInfo(this.item, ShoutcastStats.empty());
		}
	}

	/**
	 * Removes dialog 3 when there is no pending item to describe.
	 */
	private class NoItemRunnable implements Runnable {
		@Override
		public void run() {
			Radio107706.this.removeDialog(3);
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background, and owner must be assigned
	 * before execute. The result is a Boolean that tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio107706 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refresh = false;
			if (this.owner.playlist != null && this.owner.audioCacheService != null) {
				// Both settings are read once per run. A file counts as present only when
				// CacheSettings.isCachingAllowed() is true, the entry has a path and the file
				// exists.
				boolean networkableWifi = CacheSettings.isCachingAllowed();
				boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					boolean isPlaying = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service is on another playlist, AudioItem.empty() is compared
					// against each item instead of the service's current item.
					if (isPlaying) {
						currentItem = this.owner.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					for (int i = 0, size = this.owner.playlist.size(); i < size && !this.isCancelled(); ++i) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean currentItemMatches = item.isSameAs(currentItem);
							if (this.owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
								// Pinned entries lose their downloaded mark when the file is
								// missing. Unpinned DOWNLOADED entries are marked as downloaded
								// again or reset to NONE.
								if (cacheItem.pinned) {
									boolean fileExists = networkableWifi && this.owner.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!fileExists) {
										this.owner.audioCacheService.setDownloaded(url, false);
										refresh = true;
									}

								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = networkableWifi && this.owner.audioCacheService != null &&
												cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
												new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
										if (fileExists) {
											this.owner.audioCacheService.setDownloaded(url, true);
										}
										else {
											this.owner.audioCacheService.setState(url,
													CacheItem.CacheState.NONE);
										}

										refresh = true;
									}

								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, QUEUED downloadable non-stream items
								// are downloaded. PLAYING or STREAMING entries that are not the
								// service's current track become STOPPED.
								if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isStream()) {
										this.owner.audioCacheService.downloadIfMissing(item.url);
									}

								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !currentItemMatches)) {
									this.owner.audioCacheService
											.setState(url, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// The current track gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused.
							if (isPlaying && currentItemMatches) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.audioCacheService.setState(url,
												CacheItem.CacheState.STREAMING);
									}
									else {
										this.owner.audioCacheService.setState(url,
												CacheItem.CacheState.PLAYING);
									}

									refresh = true;
								}
								else if (this.owner.audioService.isPaused()) {
									this.owner.audioCacheService.setState(url,
											CacheItem.CacheState.PAUSED);
									refresh = true;
								}

							}

						}
					}

				}
				else {
					// Without the service only the file checks run, and continue skips items that
					// need no change.
					for (int i = 0, size = this.owner.playlist.size(); i < size && !this.isCancelled(); ++i) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (this.owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = networkableWifi && this.owner.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (fileExists) {
										continue;
									}
									this.owner.audioCacheService.setDownloaded(url, false);

								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean fileExists = networkableWifi && this.owner.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (fileExists) {
										this.owner.audioCacheService.setDownloaded(url, true);
									}
									else {
										this.owner.audioCacheService.setState(url,
												CacheItem.CacheState.NONE);
									}

								}

								refresh = true;
							}

						}
					}

				}

			}
			else if (this.owner.playlist != null) {
				AudioCacheService service = this.owner.audioCacheService;
			}

			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list when the task was not cancelled and an
		 * entry changed.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean requiresRefresh = (Boolean) o;
			if (!this.isCancelled() && requiresRefresh && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}

		}
	}

}
