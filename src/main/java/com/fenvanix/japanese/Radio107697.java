/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with AudioCacheService handling downloads and cache state. The playlist is built
 * straight from resource arrays, or, when it needs expansion, is loaded or expanded by the
 * Radio107697_PlaylistManager service, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The service binding and all three receivers are set up in onStart and
 * torn down in onStop. In between, AudioServiceReceiver keeps the title, time text, seek bar and
 * play/pause buttons in step with the service. A track-info dialog fetches metadata through
 * background tasks. A ringtone flow walks through the write-settings screen and the storage
 * permission before starting SetRingtoneService. Transient UI state is kept in the instance
 * bundle, and the list position in the activity's preferences.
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
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio107697 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids. onCreateDialog builds each dialog once, and onPrepareDialog refills it
	 * every time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. The item id of each entry holds the playlist position, and
	 * onContextItemSelected switches on the group to pick the action. populateItemContextMenu adds
	 * only the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_ONLY_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int PLAY_ONLY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int CLEAR_CACHE_GROUP = 18;
	private static final int DELETE_DOWNLOAD_GROUP = 19;

	/**
	 * -1 until onCreate resolves it through StationInfo; the station name is the fallback share
	 * text.
	 */
	int stationId = -1;

	/**
	 * Pending ringtone request, kept across the settings screen or permission dialog. The type is
	 * 1, 2 or 3 (ringtone, notification, alarm, as mapped in checkRingtonePermission) and doubles
	 * as the permission request code. -1 in either field means no request.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Null until the playback connection reports the service, and dropped in onDestroy; every use
	 * is null-checked or sits behind isPlayingPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * serviceBinding is set before bindService so that onStart does not bind twice while a
	 * connection is pending. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the context menu entries and their handlers; the ringtone entry also needs
	 * hasPhone().
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Inflated in onCreateDialog and reused by every later onPrepareDialog; onSaveInstanceState
	 * reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * One toast, reused by showToast, so a new message replaces the one on screen instead of
	 * queueing after it.
	 */
	private Toast toast = null;

	private static boolean initialized = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True while the track info dialog is open. It is cleared by OK or cancel and saved in the
	 * bundle so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a stream url by isNewHtml; a url equal to it skips the network lookup. It is
	 * read from and written to the bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It is set before showing the progress dialog and
	 * cleared when the result is shown, the fetch is cancelled or fails, or the activity is
	 * destroyed.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task, kept so that the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction keeps the refresh menu item; playlistExpandable selects the
	 * manager-service path for loading and saving the playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Start track 0 on first connect. This holds only for a fresh launch that did not come from
	 * the notification.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	private MenuItem refreshItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean blinkOn = false;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks touch
	 * views on that thread.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;

	private int rotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra, or -1; it is consumed by the first autoplay
	 * check that sees it.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Placeholder colors until applyToolbarColor takes them from the toolbar theme or from
	 * onToolbarSwatchReady.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;

	private int toolbarColor;

	private CacheLoader cacheLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop so a pass over the cache does not outlive the visible
	 * activity.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Last text put in the title view by setTrackTitle; it is saved in the bundle and compared
	 * with the no_track string when the service stops.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reconciles this activity's playlist with the one the service already holds, then runs any
	 * pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updateControls();

			// Resume the blinking time display if the service is paused on this playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist is given ours, so later transport commands act on it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// When both describe the same playlist, the service's instance is adopted, so
					// the list shows the service's current index and state rather than a separate
					// copy.
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setCachingEnabled(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the intent is played whatever the service is doing, and
				// it also clears autoPlayFirst so track 0 does not start afterwards.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					// Track 0 starts only if the service is stopped, or paused on some other
					// playlist; a paused session of this playlist is left to be resumed.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};


	/**
	 * Second binding, to the cache service; the download, cancel and delete context actions use it
	 * when it is connected and fall back to service intents otherwise.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;

			// Merges the shared cache file first, then selects this activity's own cache file, in
			// that order.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Radio107697_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Builds the control area and list, restores saved state, reads the autoplay extras, and then
	 * either builds the playlist at once or leaves it to the playlist manager service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107697_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// View.NO_ID as the inflated id lets the inflated root keep the id given in its own
			// layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View infView = stub.inflate();
			if (infView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and reused; updatePlayPauseButtons repeats the lookup if
		// a field is still null.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so a station id already set is kept.
		if (stationId == -1)
		{
			stationId = StationInfo.getStationId(this);
		}

		boolean savedTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress at save time resumes when the managed progress dialog
			// is restored. Its flag suppresses the cache-age refresh below.
			if (gettingTrackInfo != null)
			{
				savedTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// The spinner request and the menu flags are restored so the refresh action and its
			// animation come back after rotation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean isNotificationIntent = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isNotificationIntent = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true; a launch carrying
		// "fromNotification" or any recreation gives false.
		autoPlayFirst = (savedInstanceState == null) && !isNotificationIntent;

		// While the manager is already loading, no new request is made here; its PLAYLIST_LOADED
		// or PLAYLIST_EXPANDED broadcast fills the list later.
		if (!Radio107697_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107697_track_types, R.array.Radio107697_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A normal start asks the manager for a saved playlist no older than 86400000 ms
				// (24 hours). When the track info dialog is showing or being fetched, 0 is passed
				// instead.
				boolean refresh = (!showingTrackInfo && !savedTrackInfo);
				loadPlaylist(refresh ? 86400000L : 0L);
			}
			else
			{
				// Static playlist built straight from the resource arrays. The class name is its
				// id, the same id expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.basePath = "Radio107697/radio_playlist_480839_504518_107697";
				Playlist.PlaylistExpander resourceExpander = expander
						.withResources(this, R.array.Radio107697_track_files, R.array.Radio107697_track_titles, R.array.Radio107697_track_descriptions, R.array.Radio107697_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getPlaylistOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are recomputed; after recreation the restored values are
			// kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107697_track_types, R.array.Radio107697_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner covers an expansion already under way; PLAYLIST_EXPANDED or
			// ERROR_EXPANDING stops it.
			if (Radio107697_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Context context = Radio107697.this;
		AdHelper.loadInto(context, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}


	/**
	 * Writes the list position, the playlist's playback state and its current index to this
	 * activity's private preferences; refreshList reads "listIndex" back.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, when no row is fully visible, is stored as 0 so the later scroll stays
			// in range.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Shows the current playlist, restores the saved scroll position and then applies pending
	 * autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as its item-click and context-menu
		// listener; later calls only swap the playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107697));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restores the row saved by saveListState, or row 0 if none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay here fires only if the service is stopped, or paused on a different playlist.
		// autoPlayTrack is used up either way. autoPlayFirst is kept, because of the early return,
		// when neither is set.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}


	/**
	 * Applies the order to both the local and the service playlist and stores its name under
	 * "PLAYLIST_MODE", where getPlaylistOrder reads it first.
	 */
	private void setOrder(Playlist.Order order, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.order = order;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.order = order;
		}

		SharedPreferences appPrefs = getPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}


	/**
	 * A fixed preferences file name, so the order and repeat settings are kept in one file
	 * whatever activity writes them.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * A stored name wins. Without one, the order comes from the local playlist, then the service,
	 * then SEQUENTIAL. Example: nothing stored, no playlist and no service gives SEQUENTIAL, which
	 * is what onCreate gets on a first run.
	 */
	private Playlist.Order getPlaylistOrder()
	{
		String orderName = getPrefs().getString("PLAYLIST_MODE", null);
		// Order.valueOf throws IllegalArgumentException if the stored name is not a constant of
		// the enum.
		Playlist.Order order = (orderName != null) ? Playlist.Order.valueOf(orderName) : null;

		if (order == null)
		{
			if (playlist != null)
			{
				return playlist.order;
			}
			if (audioService != null)
			{
				return audioService.getOrder();
			}
			order = Playlist.Order.SEQUENTIAL;
		}

		return order;
	}


	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Each entry is added with the row position as its item id, which onContextItemSelected reads
	 * back. Invalid positions produce an empty menu.
	 */
	@Override
	public void populateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, since setRingtone refuses TYPE_RINGTONE
			// without one.
			if (ringtoneAllowed && hasPhone())
			{
				menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Builds the share text for one item from its title, album, artist, year and shareable url,
	 * and wraps it in the listening_to string.
	 */
	private String getListeningText(AudioItem item)
	{
		String listeningTo = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann,
				// 1999)". The same tags with album "Hits" give "Song (Hits, Ann, 1999)".
				if (haveAlbum || haveArtist || haveYear)
				{
					listeningTo = title;
					listeningTo += " (";
					if (haveAlbum)
					{
						listeningTo += album;
						if (haveArtist)
						{
							listeningTo += ", ";
							listeningTo += artist;
						}

						if (haveYear)
						{
							listeningTo += ", ";
							listeningTo += year;
						}
					}
					else if (haveArtist)
					{
						listeningTo += artist;

						if (haveYear)
						{
							listeningTo += ", ";
							listeningTo += year;
						}
					}
					else if (haveYear)
					{
						listeningTo += year;
					}
					listeningTo += ")";
				}
				else
				{
					listeningTo = title;
				}

				// A shareable url is added after a space; an item with no title falls to the
				// branch below and uses its url alone.
				if (item.hasShareableUrl())
				{
					String url = item.url;

					if (listeningTo.length() > 0)
					{
						listeningTo += " ";
					}
					listeningTo += url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					listeningTo = item.url;
				}
			}
		}

		// A built text goes through the listening_to format string; with none, the result is empty.
		return (listeningTo.length() > 0) ? getString(R.string.listening_to, listeningTo) : "";
	}


	/**
	 * Inflates the options menu, then removes the share and refresh items when they are not
	 * wanted.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, share is forced onto the toolbar as an action with the share icon.
		if (shareVisible == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keeping refreshItem lets startRefreshAnimation expand it; a start requested earlier is
		// honored now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * DIALOG_TRACK_INFO copies the saved trackInfo fields into the reused view.
	 * DIALOG_GETTING_TRACK_INFO starts the fetch for gettingTrackInfo, so every show of the
	 * progress dialog, including its restore after recreation, starts a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each optional section below (artist, album, year, stream stats, description)
				// shows its heading, divider and text only when its value is non-empty. Otherwise
				// all three are hidden, so a reused dialog shows nothing from a previous track.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View separator = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Missing heading or divider views are skipped one by one, so a layout without
					// them still works.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					separator = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the new text has been
							// laid out; scrolling earlier would clamp to the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;


			// Streams go to StreamInfoTask with their url. Assets are opened as file descriptors
			// for AssetInfoTask, and other files go to UrlInfoTask. Each result ends in
			// showTrackInfo or an error toast.
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null)
				{
					if (audioItem.type.isStream())
					{
						String currentHtml = audioItem.url;

						// A url equal to lastBadHtml, or a null url, skips the lookup and shows
						// the dialog with empty stats.
						if (isNewHtml(currentHtml))
						{
							gettingTrackInfo = audioItem;
							final AudioItem finalAudioItem = audioItem;
							StreamInfoListener trackInfoTaskCallback = new StreamInfoListener()
							{
								@Override
								public void onStreamInfoReceived(ShoutcastStats stats)
								{
									// No stats at all means the lookup failed.
									if (stats == ShoutcastStats.empty()) onError();
									else showTrackInfo(finalAudioItem, stats);
								}


								void onError()
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);

												showToast(getString(R.string.error_getting_track_info, finalAudioItem.title));

												gettingTrackInfo = null;
											}
										});
									}
								}
							};

							StreamInfoTask task = new StreamInfoTask(trackInfoTaskCallback);
							trackInfoTask = task;
							task.execute(currentHtml);
						}
						else
						{
							// No task is started here, so the dialog opens with only the item's
							// own title and description.
							showTrackInfo(audioItem, ShoutcastStats.empty());
						}
					}
					else
					{
						// File metadata path: the tags are stored in the trackInfo fields and then
						// shown with empty stream stats.
						gettingTrackInfo = audioItem;
						final AudioItem finalAudioItem = audioItem;
						final TrackInfoListener trackInfoTaskCallback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoReceived(String artist, String title, String album, int year)
							{
								// Tags are stored only while the fetch is still wanted; after a
								// cancel or onDestroy has cleared gettingTrackInfo, an error toast
								// is posted instead.
								if (gettingTrackInfo != null)
								{
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									// Example: year 0 or below becomes an empty string, which
									// onPrepareDialog hides; 1999 becomes "1999".
									trackInfoYear = (year > 0) ? String.valueOf(year) : "";
									showTrackInfo(finalAudioItem, ShoutcastStats.empty());
								}
								else
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);

												showToast(getString(R.string.error_getting_track_info, finalAudioItem.title));
											}
										});
									}
								}
							}


							// A file that cannot be read takes the same path, with no tags.
							@Override
							public void onError()
							{
								onTrackInfoReceived(null, null, null, 0);
							}
						};

						// An asset's path is its url, prefixed with the playlist folder when there
						// is one.
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(trackInfoTaskCallback);
							trackInfoTask = task;
							try
							{
								String url = audioItem.url;
								String folder = (playlist != null) ? playlist.folder : null;
								// Example: folder "music" and url "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String assetPath = (folder == null || "".equals(folder)) ? url : folder + "/" + url;
								AssetFileDescriptor afd = getAssets().openFd(assetPath);

								task.execute(afd);
							}
							catch (IOException e)
							{
								// The fetch state is cleared before the error toast is posted, so
								// no later callback treats the fetch as still running.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											showToast(getString(R.string.error_getting_track_info, finalAudioItem.title));
										}
									});
								}
							}
						}
						else
						{
							// Any other file is passed to UrlInfoTask by its url.
							UrlInfoTask task = new UrlInfoTask(trackInfoTaskCallback);
							trackInfoTask = task;
							task.execute(audioItem.url);
						}
					}
				}
				else
				{
					// Reached when the dialog is shown with no item set; the dialog is removed and
					// a generic error is shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								showToast(getString(R.string.unknown_error_getting_track_info));
							}
						});
					}
				}
		}
	}


	/**
	 * True for a non-null url that differs from lastBadHtml. While lastBadHtml is null, any
	 * non-null url counts as new.
	 */
	private boolean isNewHtml(String currentHtml)
	{
		return (currentHtml != null && !currentHtml.equals(lastBadHtml));
	}


	/**
	 * Builds "radio_event" by lowercasing "Radio" and appending "_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_" + "event";
	}


	/**
	 * Final step of a fetch. It may be called from a task callback, so the fields are cleared at
	 * once and all dialog work is posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats stats)
	{
		// Clearing these first means the progress dialog's cancel listener finds no task left to
		// cancel.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					if (stats != null && stats != ShoutcastStats.empty())
					{
						String newLine = System.getProperty("line.separator");

						// Example: title "Station" and stats description "Jazz" give "Station", a
						// blank line, then "Jazz" as the dialog title.
						if (stats.getDescription().length() > 0)
						{
							trackInfoTitle = audioItem.title + newLine + newLine + stats.getDescription();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate, each from a format string.
						shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// For a stream, artist, album and year are cleared so that values from a
					// previously shown track do not reappear; a file's come from its tags.
					if (audioItem.type.isStream())
					{
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoDescription = audioItem.description;

					// A new track's dialog opens at the top; only a restored dialog reuses a saved
					// scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.url);
				}
			});
		}
	}


	/**
	 * Builds each managed dialog once; its content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and back both clear the flag, so a closed dialog is not
								// counted as open in the saved state.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;


			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				// Backing out of the progress dialog cancels the running fetch and removes the
				// dialog, so the next show builds a new one.
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = gettingTrackInfoDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		// The item id carries the playlist position, set in populateItemContextMenu. The group id
		// selects the action.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// gettingTrackInfo must be set before showDialog, because onPrepareDialog reads it
				// to choose and start the fetch.
				case TRACK_INFO_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							gettingTrackInfo = audioItem;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					handled = true;
					break;


				// Only downloadable, non-stream items apply. The cache service gets a pending play
				// intent that it can fire once the download allows playback.
				case DOWNLOAD_AND_PLAY_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
						{
							// The play intent and the load intent each get their own code from
							// RequestCodeGenerator.next(). Pending intents with equal intents and the
							// same request code would otherwise be shared.
							int requestCode = RequestCodeGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// The play intent carries the track index, player type 3, the playlist
							// id, the manager's action prefix and the title, if any.
							Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107697_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
							}
							// A pending load intent for the saved playlist file travels with the
							// play intent.
							Intent loadIntent = Radio107697_PlaylistManager.createLoadIntent(this, "Radio107697_playlist.json");
							playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with autoplay on and the
								// pending intent attached.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
									intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					handled = true;
					break;


				// Downloads without playing, either through the bound service or with a DOWNLOAD
				// intent that has autoplay off.
				case DOWNLOAD_ONLY_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadIfMissing(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;


				// Cancelling needs a bound cache service; with none, the item is only marked
				// handled.
				case CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					handled = true;
					break;


				// Deletes the cached file, by direct call or by a DELETE intent to the cache
				// service.
				case DELETE_DOWNLOAD_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;


				// Resets the item's cache progress to 0 and redraws the list when something
				// changed.
				case CLEAR_CACHE_GROUP:
					if (audioService != null && playlist != null)
					{
						boolean updated = false;

						// If the item is the service's current track, the service's current track
						// is cleared before its progress is reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							audioService.clearCurrentTrack();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItem(position).url, 0);
							}
							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItem(position).url, 0);
							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;


				// Both play groups start the chosen track through playTrack.
				case PLAY_GROUP:
				case PLAY_ONLY_GROUP:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;


				// Pause and stop act only on the service's current track of this playlist, and are
				// sent to the service as intents.
				case PAUSE_GROUP:
					if (audioService != null && playlist != null)
					{
						boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (isSameAsServicePlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							String action = audioService.getPauseAction();
							Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;


				case STOP_GROUP:
					if (audioService != null && playlist != null)
					{
						boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (isSameAsServicePlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							String action = audioService.getStopAction();
							Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;


				// Ringtone, notification and alarm follow the same two steps: write-settings
				// access first, then the storage permission, with 1, 2 or 3 as the pending type.
				case RINGTONE_GROUP:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							checkRingtonePermission(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
					}
					handled = true;
					break;


				case NOTIFICATION_SOUND_GROUP:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							checkRingtonePermission(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
					}
					handled = true;
					break;


				case ALARM_SOUND_GROUP:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							checkRingtonePermission(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
					}
					handled = true;
					break;


				// Shares the item's listening text as plain text through a chooser-less
				// ACTION_SEND.
				case SHARE_GROUP:
					if (shareAllowed)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String listeningTo = getListeningText(audioItem);

								// An item with no title and no url gives empty text, so the
								// station name is shared instead.
								if (listeningTo.length() == 0)
								{
									listeningTo = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
			}
		}

		// Any group not handled here, or a position of -1, is passed to the base class.
		if (!handled)
		{
			if (super.onContextItemSelected(item))
			{
				handled = true;
			}
		}

		return handled;
	}


	/**
	 * Items that only change settings still pass through to super: handled stays false for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		int id = item.getItemId();

		switch (id)
		{
			// This entry always shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;


			case R.id.refresh:
			{
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;


			// Both shuffle items set the order without a toast and then leave the item to super.
			case R.id.shuffle_mode_on:
			{
				setOrder(Playlist.Order.SHUFFLE, null);
				handled = false;
			}
			break;


			case R.id.shuffle_mode_off:
			{
				setOrder(Playlist.Order.SEQUENTIAL, null);
				handled = false;
			}
			break;


			// With no playlist, the repeat items go to super without any change.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
			}
			break;


			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
			}
			break;


			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
			}
			break;


			// Share text priority: the service's now-playing text plus url, then the local
			// playlist's current item, then the station name.
			case R.id.share:
			{
				String listeningTo = "";

				// Now-playing text equal to the no_track string is ignored, so the placeholder is
				// never shared.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}
						listeningTo += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the service has no current track and the local playlist has a
					// current index.
					AudioItem currentItem = playlist.getCurrentItem();
					listeningTo = getListeningText(currentItem);
				}

				// An empty result falls back to the station name.
				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
			}
			break;


			// Sends the service's stop action when it is bound; otherwise the item is still
			// counted as handled.
			case R.id.stop:
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;


			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}

		return handled;
	}


	/**
	 * Applies the mode to the service and the local playlist, stores its name under "REPEAT_MODE"
	 * and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences appPrefs = getPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	/**
	 * The list position is saved on every pause so refreshList can restore it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListState();

		retainingInstance = false;
	}


	/**
	 * An expandable playlist is refreshed on return, following the manager's status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		PlaylistStatus status;
		// Example: EXPANDED starts a new expansion; SAVED loads the file with the 86400000 ms
		// maximum age; any other status leaves the list as it is.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			status = Radio107697_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	/**
	 * Binds to the playback service and registers the three receivers. These are undone in the
	 * same order in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 3; onServiceConnected finishes
		// the setup.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Receivers use LocalBroadcastManager, so they see only broadcasts sent within this
		// process. The null checks keep each one from being registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}


	/**
	 * Saves the playlist, cancels background work, unbinds and unregisters, so nothing calls back
	 * into a stopped activity.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is saving or expanding.
		if (playlistExpandable && !Radio107697_PlaylistManager.isSavingOrExpanding(this))
		{
			saveCurrentPlaylist();
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the next updateControls or broadcast looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	/**
	 * Saves the track-info, status and refresh state under keys read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		// The key "LastBad7Html" must match onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog, so a restored dialog reopens at the same
		// position.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * Looks the time view up once and caches it.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}


	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it sets
	 * startProgressWhenReady, so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation()
	{
		boolean signalWhenReady = true;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);

			signalWhenReady = false;
		}

		startProgressWhenReady = signalWhenReady;
	}


	/**
	 * Collapses the spinner and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}


	/**
	 * Asks the manager to load the saved playlist file, passing a maximum age. The result comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107697.PlaylistManager.action.LOAD", null, this, Radio107697_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107697_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Asks the manager to write the current playlist to the playlist file.
	 */
	private void saveCurrentPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107697.PlaylistManager.action.SAVE", null, this, Radio107697_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107697_playlist.json");
		// The playlist is handed over through the manager's static setter before the service
		// starts, so the service can read it.
		Radio107697_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Asks the manager to build the playlist from the resource arrays and save it afterwards, and
	 * starts the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107697_PlaylistManager.class);

		// The base playlist gets the same path, id and stored order as the one built in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.basePath = "Radio107697/radio_playlist_480839_504518_107697";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio107697_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107697_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107697_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107697_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107697_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107697_playlist.json");
		// SAVE_AFTER_EXPANDING is true, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}


	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}


	/**
	 * Refreshes title, time and buttons, but only while the service is playing this playlist.
	 */
	private void updateControls()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is rewritten only after trackTitleView has been reset to null, as
				// playTrack and onStop do.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTime("0:00");
				}

				// While playing, progressRunnable is scheduled after 1000 ms and reschedules
				// itself from then on.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Selects the track locally and then has the service play it. If the adapter has no item
	 * there, or no service is bound, only the local index changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;

		// The item comes from the adapter at the same position, so adapter and playlist must share
		// indices.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);

			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Resetting the cached title view makes the next updateControls write the new track's
			// title.
			trackTitleView = null;

			// Without a binding, the play intent is also used to bind; otherwise the controls are
			// refreshed at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}


	/**
	 * Transport buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// Play resumes at the local playlist's current index, or 0 with no playlist.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service when it plays this playlist. Otherwise they
				// move the local index and redraw the list; with no playlist they show a toast.
				if (isPlayingPlaylist())
				{
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by getPlaylistOrder, and
				// shows the new state in a toast.
				if (getPlaylistOrder() == Playlist.Order.SEQUENTIAL)
				{
					setOrder(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setOrder(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
		return getString(R.string.Radio107697_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * Cancels the info fetch, stops blinking and drops the service reference before the base class
	 * is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// With this cleared, a late onTrackInfoReceived takes its error-toast branch rather than
		// storing tags.
		gettingTrackInfo = null;

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		audioService = null;

		super.onDestroy();
	}


	// A color of -1 means the color is taken from the toolbar theme.
	private void applyToolbarColor(int toolbarTextColor)
	{
		// When no theme resolves (id 0), iconColor keeps its previous value.
		if (toolbarTextColor == -1)
		{
			int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				toolbarTextColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeRes));
				iconColor = toolbarTextColor;
			}
		}
		else
		{
			iconColor = toolbarTextColor;
		}

		// The accent defaults to iconColor and is replaced by the theme's alternate tint when a
		// theme resolves.
		accentColor = iconColor;
		int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			accentColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, themeRes), iconColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(iconColor);
		}

		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null)
		{
			timeTextView.setTextColor(iconColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean show = (isPlaying && isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}


	/**
	 * After the settings screen, a granted write permission continues to the storage permission;
	 * otherwise the pending request is dropped. super is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must still be set, since a cancel in between resets them to
				// -1.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Write-settings access needs an explicit grant from API 23 on; earlier versions always report
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}


	/**
	 * Assumes a phone when no TelephonyManager is available; otherwise any phone type other than
	 * NONE counts.
	 */
	private boolean hasPhone()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}


	/**
	 * Records the request, then asks whether to open the system write-settings screen; negative,
	 * other buttons and cancel all clear the pending request.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// Request permission by launching a system screen.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvanix.japanese"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};


		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};


		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}


	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	 * True only when the service holds a playlist that isSameAs the local one.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}


	/**
	 * Request codes 1, 2 and 3 are the ringtone types passed by checkRingtonePermission; a grant
	 * sets the pending track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;


			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;


			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;


			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// The pending request is cleared whatever the result, including for codes handled by
		// super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Sets the ringtone at once if storage write access is granted. Otherwise it asks, with a
	 * rationale dialog first if the system says one is due.
	 */
	private void checkRingtonePermission(int ringtoneType, final int trackIndex)
	{
		int type = ringtoneType;
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The dialog's OK requests the permission using pendingRingtoneType as the request
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio107697.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};


				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};


				showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			}
			else
			{
				// The type doubles as the request code, so onRequestPermissionsResult can pick the
				// ringtone kind from it.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Example: type 2 calls setRingtone with TYPE_NOTIFICATION; values outside 1 to 3 do
			// nothing.
			switch (type)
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

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Loads the ad into the content ad layout again once the delayed load fires.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		Context context = Radio107697.this;
		AdHelper.loadInto(context, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Checks storage, playlist, index, track type and phone, then hands the item to
	 * SetRingtoneService; each failed check shows a toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; any other state gives the no-storage message.
		mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);

		if (mExternalStorageWriteable)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isStream())
					{
						String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						// Notification and alarm sounds work without a phone radio; a phone
						// ringtone does not.
						if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
		}
	}


	/**
	 * Updates seek bar and time text once per second while playing; it stops rescheduling once the
	 * service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The seek bar is used as the posting view when present; otherwise the time
					// text view is.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Radio107697.this.progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(Radio107697.this.progressRunnable, 1000);
					}
				}
			}
		}
	};


	/**
	 * Toggles the time text's visibility on each tick, so paused playback shows a blinking time.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});


	/**
	 * A swatch index of -1 leaves the control background unchanged; the text colors are updated
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerSwatchIndex, int toolbarTextColor)
	{
		if (headerSwatchIndex != -1)
		{
			toolbarColor = headerSwatchIndex;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(toolbarTextColor);
	}


	/**
	 * Reconciles cache entries with the playlist on a background thread. It returns true when any
	 * entry changed, so the list is redrawn once.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Two passes: with a service bound it also updates playing and paused states; without one
		 * it only checks files on disk.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if (playlist != null && audioCacheService != null)
			{
				boolean cachingAllowed = CacheSettings.isCachingAllowed();
				boolean autodownloadOnPlaylistAdvance = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();

					for (int index = 0; index < size && !isCancelled(); ++index)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (audioCacheService.contains(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);

								// A pinned entry whose file is missing is unpinned. When
								// isCachingAllowed() returns false, the file check is skipped
								// and the file counts as missing.
								if (cacheItem.pinned)
								{
									boolean fileExists = cachingAllowed;
									if (fileExists)
									{
										if (audioCacheService != null &&
												cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.filePath)).exists())
										{
											fileExists = true;
										}
										else
										{
											fileExists = false;
										}
									}

									if (!fileExists)
									{
										audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else
								{
									// A DOWNLOADED entry keeps that state only if its file exists;
									// otherwise it becomes NONE. Either way the pass counts as an
									// update.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = cachingAllowed;
										if (fileExists)
										{
											if (audioCacheService != null &&
													cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
													new File(audioCacheService.getFilePath(cacheItem.filePath)).exists())
											{
												fileExists = true;
											}
											else
											{
												fileExists = false;
											}
										}

										if (fileExists)
										{
											audioCacheService.setDownloaded(url, true);
										}
										else
										{
											audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}

										updated = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are fetched only when auto-download is on; rows
								// left PLAYING or STREAMING that are no longer current go back to
								// STOPPED.
								if (autodownloadOnPlaylistAdvance && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isStream())
									{
										audioCacheService.downloadIfMissing(audioItem.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// If the playlist is changed or advances,
									// then reset this file to stopped.
									if (!isPlayingPlaylist || !isCurrentItem)
									{
										audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current item of the playing playlist is marked STREAMING or
							// PLAYING, or PAUSED, to match the service.
							if (isPlayingPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									AudioCacheService service = audioCacheService;
									CacheItem.CacheState newState = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									service.setState(url, newState);
									updated = true;
								}
								else if (audioService.isPaused())
								{
									AudioCacheService service = audioCacheService;
									CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
									service.setState(url, newState);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service there is no current item, so only the pinned and
					// DOWNLOADED checks run.
					int size = playlist.size();

					for (int index = 0; index < size && !isCancelled(); ++index)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (audioCacheService.contains(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);

								if (cacheItem.pinned)
								{
									boolean fileExists = cachingAllowed;
									if (fileExists)
									{
										if (audioCacheService != null &&
												cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.filePath)).exists())
										{
											fileExists = true;
										}
										else
										{
											fileExists = false;
										}
									}

									// Pinned entries whose file exists, and entries in other
									// states, are skipped with continue, so they do not count as
									// updated.
									if (!fileExists)
									{
										audioCacheService.setDownloaded(url, false);
									}
									else
									{
										continue;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = cachingAllowed;
										if (fileExists)
										{
											if (audioCacheService != null &&
													cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
													new File(audioCacheService.getFilePath(cacheItem.filePath)).exists())
											{
												fileExists = true;
											}
											else
											{
												fileExists = false;
											}
										}

										if (fileExists)
										{
											audioCacheService.setDownloaded(url, true);
										}
										else
										{
											audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
									}
									else
									{
										continue;
									}
								}

								updated = true;
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}


		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object updatedResult)
		{
			Boolean updated = (Boolean)updatedResult;

			if (!isCancelled() && updated)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Handles playback broadcasts from the service and mirrors them in the controls and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				// The service player is not playing the current playlist.
				return;
			}

			// PlaybackState.valueOf throws if the STATE extra is missing or unknown.
			if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
				intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show pause and stop the blink; Stopped and Paused show
				// play, and only Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// The seek bar is looked up again here because onStop drops it.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped service clears the title unless the title is already the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateControls();

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list so the row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
			{
				// Example: a SEEK_POSITION of 0, or a missing extra, resets the time text to the
				// formatted value for 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While stopped, real text is blanked unless the
				// title already shows no_track.
				String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.japanese.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

				// Errors with a message replace the title text; a null message is ignored.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	/**
	 * Records the text in statusText for the bundle and the no_track checks, then writes it to the
	 * view, looking the view up if needed.
	 */
	private void setTrackTitle(String nowPlayingText)
	{
		statusText = nowPlayingText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(nowPlayingText);
		}
	}


	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkLoaded();

				// The index logic runs only when the service playlist does not match the
				// activity's playlist field, which both receiver callers have already set to
				// newPlaylist. A service playlist that is not the same as the new one is left
				// alone, and the method returns without handing over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// If the service's index no longer points at its current item, the item is
					// searched for in the new playlist, first by item and then by url. Example:
					// current item at url u, at index 4 in the new list, gives index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes on the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Applies manager results: a loaded or expanded playlist replaces the local one, a missing
	 * file triggers expansion, and errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds the old one, and then implies that audioService is non-null
				// below.
				boolean playlistAlreadyPlaying = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						playlistAlreadyPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlaylistOrder();

				// The manager's playlist takes repeat OFF and the stored order before it is synced
				// and shown.
				Playlist loadedPlaylist = Radio107697_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncServicePlaylist(playlist);

					refreshList();

					// The loaded playlist is saved back through the manager.
					saveCurrentPlaylist();

					if (playlistAlreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateControls();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED minus the save, since expansion already saved. The
				// spinner stops even if no playlist came back.
				boolean playlistAlreadyPlaying = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						playlistAlreadyPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlaylistOrder();

				Playlist loadedPlaylist = Radio107697_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncServicePlaylist(playlist);

					refreshList();

					if (playlistAlreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.japanese.Radio107697.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// PlaylistStatus.valueOf throws for an unknown name; only an expansion error
					// changes the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
