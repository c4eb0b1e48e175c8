/*
 * Runs a radio screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, with track-info dialogs, sharing, ringtone setting and cache actions per row.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Radio107708_PlaylistManager to load or expand it. onStart binds the audio service and registers
 * local broadcast receivers, and onStop undoes both. The service connection, the receivers and
 * refreshPlaylistView all reconcile the activity's playlist with the one the service holds, and
 * they share the one-shot autoPlayTrack and startPlayback flags. permissionType and
 * permissionIndex carry a pending ringtone request across the system permission and settings
 * screens.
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

import com.fenvanix.japanese.Playlist.AdvanceReason;
import com.fenvanix.japanese.Playlist.Order;
import com.fenvanix.japanese.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Radio107708 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * True from the bindService call until onStop, and not cleared when the connection arrives;
	 * together with serviceBound it keeps onStart from binding a second time.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy, so every use checks it
	 * for null first.
	 */
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on each onStart; the intents built here pass the literal
	 * player type 3 to the service instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track whose details the progress dialog (id 3) is fetching. It is saved with the instance
	 * state so the lookup restarts after recreation, and it is cleared when the lookup ends or is
	 * cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Vertical scroll of the track-info dialog. onSaveInstanceState captures it from the live
	 * view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	private Playlist playlist;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible; it is cleared by OK or
	 * cancel and saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Text for the sections of the track-info dialog; a null or empty value hides that section.
	 * showTrackInfo fills them, and they are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True when Playlist.needsExpansion says the resource arrays must be expanded by the playlist
	 * manager. It gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0. It is set only on a fresh launch that did not come from a
	 * notification, and is cleared by whichever of onServiceConnected or refreshPlaylistView first
	 * sees both a playlist and a service.
	 */
	private boolean startPlayback;
	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * -1 until onCreate resolves it through StationInfo; used to name the station in share text.
	 */
	int stationId = -1;
	/**
	 * Last text given to setTrackTitle. It is kept even when the view is missing, so it survives
	 * recreation and the receivers can compare it with the no_track placeholder.
	 */
	private String statusText;

	/**
	 * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item of the current menu, or null when there is none; show and hide refresh use
	 * it to expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Restored from the saved state; differsFromLastHtml compares stream URLs against it before
	 * querying stream stats.
	 */
	volatile String lastBadHtml;

	private CacheLoader loadingTask;
	private CacheSyncTask cacheTask;

	/**
	 * Background color from the toolbar swatch, applied to the music controls.
	 */
	private int toolbarColor;
	/**
	 * Initial color only; applyToolbarColors overwrites it with the theme or swatch color and then
	 * tints the controls with it.
	 */
	private int textColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * Obtained in onCreate, so it must exist before onStart registers receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A non-null receiver means it is registered; onStop unregisters each one and sets it back to
	 * null so the next onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected LinearLayoutManager layoutManager;
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private boolean showProgress;
	/**
	 * Visibility the blink tick applies next; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so it posts to the thread that built the activity; dialog work
	 * from task callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever path
	 * plays it sets it back to -1 so it runs once.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;

	private AudioCacheService cacheService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Tracks the cache connection; cacheService itself is still null-checked at every use.
	 */
	private boolean cacheBound;
	private int permissionType = -1;  // -1 = no pending permission request
	/**
	 * Index of the track whose ringtone request is waiting on a permission; -1 when none is
	 * pending.
	 */
	private int permissionIndex = -1;
	/**
	 * Lookup that is currently running for pendingTrack. The progress dialog's cancel and
	 * onDestroy cancel it, and showTrackInfo drops it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Kept so that repeated messages from showToast replace the text of one toast instead of
	 * stacking new ones.
	 */
	private Toast toast = null;

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		// Adopts the service, then merges playlists. If the service already holds an equivalent
		// non-empty playlist, the activity takes the service's instance so both see one current
		// index and state. If the service has none, it gets the activity's playlist. If the
		// service holds a different non-empty playlist, that playlist is left alone. Afterwards a
		// pending autoPlayTrack wins over startPlayback.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to AudioService, cast the IBinder to get the service instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Shows the current title, time and play/pause state straight away, in case the
			// service is already playing this playlist.
			refreshPlaybackUi();

			if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if(playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList != null && serviceList.size() != 0)
				{
					// Replaces the activity's instance and the adapter's data with the service's,
					// so row highlighting follows what the service advances.
					if(playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
				}

				// An explicit track from the intent is played unconditionally, and startPlayback
				// is dropped so track 0 does not start as well.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					startPlayback = false;
					return;
				}

				// Starts track 0 only if the service is stopped, or is paused on some other
				// playlist. A paused session of this same playlist is left paused.
				if(startPlayback)
				{
					boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !nowPlaying))
					{
						playTrack(0);
					}
					startPlayback = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		// Stores the cache service, merges the shared "audio_cache.dat" and then makes this
		// screen's own cache file the selected one.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to AudioCacheService, cast the IBinder to get the service
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.mergeCache("audio_cache.dat");
			cacheService.selectCache("Radio107708_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Forgets the loading task as well, since it works through the lost service.
			loadingTask = null;
		}
	};

	// Toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Skips the tick when the time view has not been found yet; each tick shows or hides
			// it and flips the flag, which makes the time blink.
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time display once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				// Uses the seek bar as the posting view when it exists. Either branch reposts
				// itself after one second only while the service is playing, so the ticking stops
				// on its own after a pause or stop.
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position; the display then shows "0:00".
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(Radio107708.this.progressUpdater, 1000L);
					return;
				}

				// Path without a seek bar: only the time text is updated, and the time view
				// carries the repost.
				int position = audioService.getPosition();
				if(position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if(audioService.isPlaying())
					timeCurrentView.postDelayed(Radio107708.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Binds the audio service, registers the three local receivers and refreshes the playback
	 * controls. onStop reverses each step, so this runs again on every return to the foreground.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Skips binding when a bind is already in flight or done, which would otherwise register
		// audioConnection twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The START action together with the player-type extra 3 is what the service receives
			// when it is created by this bind.
			Intent intent = new Intent("com.fenvanix.japanese.audio.action.START", null, Radio107708.this, AudioService.class);
			intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Registers the receiver for playback state, position, now-playing text, track changes and
		// errors.
		if(this.audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Registers the receiver for results from SetRingtoneService.
		if(this.ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Registers the receiver for load, save and expand results from this screen's playlist
		// manager.
		if(this.playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves everything needed to rebuild the dialogs and menu state after recreation. The keys
	 * must match the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keeps an in-progress lookup alive across recreation; onCreate restores it and
		// onPrepareDialog for id 3 starts the lookup again.
		if(pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reads the scroll position from the live dialog view, because only the view knows where
		// the user scrolled.
		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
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

		// Saved under a different key name; it records that the refresh spinner must be shown once
		// the menu item exists.
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets up the controls and the list, restores saved state and reads the launch intent. It then
	 * picks how the playlist arrives: built synchronously from resources, or through the playlist
	 * manager when the list needs expansion or a load is already running.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio107708_activity_title);

		// Inflates the radio control bar into the stub. With an inflated id of NO_ID the inflated
		// root keeps its own layout id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons can only be found after the stub is inflated; their clicks go to onClick.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(stationId == -1)
		{
			stationId = StationInfo.getStationId(this);
		}

		// A local value that is also true when only a lookup was pending. It decides whether the
		// playlist load may accept an older saved file.
		boolean showingTrackInfo = false;

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay only on a first launch; a launch from the notification or a recreation must not
		// restart playback.
		startPlayback = (savedInstanceState == null && !fromNotification);

		// With no load already running, the playlist is built here or a load is requested. When a
		// load is running, for example across recreation, its broadcast will deliver the playlist
		// and only the flags are recomputed.
		if(!Radio107708_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107708_track_types, R.array.Radio107708_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Asks for a saved playlist up to 24 hours old, or passes 0 when a track-info
				// dialog was open or pending. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reports the
				// outcome.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 /* 24 hours*/ : 0);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// under the fixed base path and shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio107708.this);
				expander.basePath = "Radio107708/radio_playlist_480839_504518_107708";
				final Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Radio107708_track_files, R.array.Radio107708_track_titles,
						R.array.Radio107708_track_descriptions, R.array.Radio107708_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.order = getShuffleMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.id = this.getClass().getName();
				playlist = tracks.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// The flags are recomputed only on a fresh launch, because after recreation they come
			// from the saved state.
			if(savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107708_track_types, R.array.Radio107708_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the refresh spinner again if an expansion is still running.
			if(Radio107708_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume buttons should adjust music volume, not ringtone volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the colors from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Returns true only for non-null text that is not equal to lastBadHtml, so a null URL yields
	 * false and the stream query is skipped.
	 */
	private boolean differsFromLastHtml(String text)
	{
		if((text != null) && !text.equals(this.lastBadHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * Creates the managed dialogs: id 3 is an indeterminate "getting track info" progress dialog,
	 * and id 2 is the track-info dialog. onPrepareDialog fills or starts them each time they are
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;

		switch(id)
		{
			case 3:
			{
				final ProgressDialog progress = new ProgressDialog(Radio107708.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the running lookup and forgets the
						// track so no result dialog opens; nothing happens when no task is
						// running.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				dialog = progress;
				break;
			}

			case 2:
			{
				// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);

				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Radio107708.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio107708.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For id 2, copies the trackInfo fields into the dialog. For id 3, starts the lookup whose
	 * result showTrackInfo turns into dialog 2.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				// Each optional section shows its heading, divider and text when the value is
				// non-empty, and hides all three with GONE otherwise.
				if(this.showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						// An empty or null title falls back to the track_has_no_title text.
						if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
							titleText.setText(this.trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading), artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if(artistLine != null)
							artistLine.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading), albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if(albumLine != null)
							albumLine.setVisibility(View.GONE);
						if(albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading), yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if(yearLine != null)
							yearLine.setVisibility(View.GONE);
						if(yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading), shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null)
						{
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading), descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Delay scrolling to after layout takes place
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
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
					}
					else
					{
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}

				break;
			}

			// Chooses a lookup by track kind. A stream queries stream stats unless its URL equals
			// lastBadHtml, which shows empty stats right away. An asset is read through an
			// AssetInfoTask, and any other file through a UrlInfoTask; errors also fall back to
			// empty stats.
			case 3:
			{
				final AudioItem track = pendingTrack;
				if(track != null)
				{
					if(track.type.isStream())
					{
						if(differsFromLastHtml(track.url))
						{
							pendingTrack = track;
							StreamInfoListener callback = new StreamInfoListener()
							{
								@Override
								public void onStreamInfoReceived(ShoutcastStats info)
								{
									ShoutcastStats stats = info;

									// A null stats result is replaced by ShoutcastStats.empty(),
									// which showTrackInfo treats as "no stream data".
									showTrackInfo(track, stats != null ? stats : ShoutcastStats.empty());
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(track.url);
						}
						else
						{
							showTrackInfo(track, ShoutcastStats.empty());
						}
					}
					else
					{
						pendingTrack = track;
						TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoReceived(String artist, String title, String album, int year)
							{
								// Builds a copy of the track with the metadata that was found; a
								// year of 0 or less becomes an empty string.
								showTrackInfo(new AudioItem(track.title, track.url, track.description, artist, album,
										year > 0 ? String.valueOf(year) : "", track.type), ShoutcastStats.empty());
							}

							@Override
							public void onError()
							{
								showTrackInfo(track, ShoutcastStats.empty());
							}
						};

						if(track.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String assetName = track.url;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is relative to the playlist folder: folder
								// "music" with URL "a.mp3" opens "music/a.mp3", while a null or
								// empty folder opens "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;

								AssetFileDescriptor fd = getAssets().openFd(path);
								assetTask.execute(fd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the lookup state is cleared and
								// removal of the progress dialog is posted so it happens after
								// this preparation returns.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrack = null;

								// Dismiss the progress dialog on the UI thread
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}

								return;
							}
						}
						else
						{
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.execute(track.url);
						}

					}
				}
				else
				{
					// With no pending track, for example after a restore without one, the progress
					// dialog has nothing to wait for and is removed.
					if(handler != null)
					{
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
				break;
			}
		}

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items from the
	 * current flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show distinct "share" action, or move the item to the overflow menu
		if(this.showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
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

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if(this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.showProgress)
				showRefreshAction();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the list scroll position and playback state in preferences whenever the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * For an expandable playlist coming back from the background, refreshes the ad and acts on the
	 * manager's status: EXPANDED starts a new expansion, and SAVED loads the saved file if it is
	 * under 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(this.playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio107708_PlaylistManager.getStatus(Radio107708.this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000 /* 24 hours */);
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds the
	 * audio service and unregisters all receivers. It mirrors onStart so that onStart can set
	 * everything up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(this.playlistExpandable && !Radio107708_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds while a bind is still in flight too, because bindService has already registered
		// the connection.
		if(serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drops the cached view references so they are looked up again; refreshPlaybackUi relies
		// on a null title view to reload the title.
		trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any lookup so its callback cannot open a dialog on a destroyed activity, and stops
	 * the blink timer.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		if(blinker != null)
			blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles share, refresh, stop and the shuffle and repeat modes. Items left unhandled go to
	 * the superclass, and handled items return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch(item.getItemId())
		{
			case R.id.share:
			{
				String shareText = "";

				// Prefers the service's now-playing text, skipping the no_track placeholder, plus
				// the current item's URL when it is shareable. With text "Song A" and shareable
				// URL U the result is listening_to("Song A") followed by " U".
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String track = audioService.getNowPlayingText();
					if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, track);

					AudioItem nowPlaying = audioService.getCurrentItem();
					if(nowPlaying != null && nowPlaying.hasShareableUrl())
					{
						if(shareText.length() > 0)
							shareText += " ";
						shareText += nowPlaying.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}

				// With no track details at all, the share text names the station.
				if(shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationInfo.getStationName(this, this.stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(Radio107708.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.stop:
			{
				Intent intent = null;

				if(audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// Saves the scroll position first, because the expansion replaces the list data, and
			// then starts a new expansion with its spinner.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			}

			// Stores the chosen order, then leaves handled false so that the superclass also
			// processes the item.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
			{
				Order order;
				if(item.getItemId() == R.id.shuffle_mode_on)
					order = Order.SHUFFLE;
				else
					order = Order.SEQUENTIAL;

				setShuffleMode(order, null);

				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
			{
				// Without a playlist the repeat items are passed on to the superclass.
				if(playlist == null)
				{
					handled = false;
					break;
				}

				RepeatMode repeat = RepeatMode.OFF;
				if(item.getItemId() == R.id.repeat_mode_single)
					repeat = RepeatMode.ONE_TRACK;
				else if(item.getItemId() == R.id.repeat_mode_all)
					repeat = RepeatMode.ALL_TRACKS;

				setRepeatMode(repeat, null);

				break;
			}

			default:
				handled = false;
				break;
		}

		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
				return false;
		}
		return true;
	}

	/**
	 * Play hands the activity's playlist to the service and plays its selected index, or 0 without
	 * a playlist. Prev and next go through the service only while it plays this playlist, and
	 * otherwise only move the list selection. The two indicators cycle shuffle and repeat modes.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			final int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// Outside active playback, previous and next only move the playlist's selection
				// and redraw the list; nothing starts playing.
				if(isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio107708.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio107708.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Order shuffleMode = getShuffleMode();

				if(shuffleMode == Order.SEQUENTIAL)
					setShuffleMode(Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch(repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The menu item id carries the track index and the group id selects the action. Groups 1 to 3
	 * set a ringtone, notification or alarm sound, 4 shares, 6 opens track info, 11 to 13 and 19
	 * drive the cache, 14 and 15 play, 16 pauses, 17 stops and 18 resets progress. Handled groups
	 * return true even when their option is turned off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();
		if(index != -1)
		{
			switch(item.getGroupId())
			{
				case 1:
				{
					if(showRingtoneOption)
					{
						// On Android M and later, writing the setting needs the write-settings
						// grant first. The request stores type and index and resumes in
						// onActivityResult.
						if(canWriteSettings())
							setRingtoneWithPermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;
				}

				case 2:
				{
					if(showNotificationOption)
					{
						if(canWriteSettings())
							setRingtoneWithPermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;
				}

				case 3:
				{
					if(showAlarmOption)
					{
						if(canWriteSettings())
							setRingtoneWithPermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;
				}

				case 4:
				{
					if(showShareOption)
					{
						Intent intent = null;

						if(playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if(track != null)
							{
								String shareText = describeTrack(track);
								// A track with neither title nor URL falls back to sharing the
								// station name.
								if(shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(Radio107708.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(Radio107708.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						if(intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				}

				case 6:
				{
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if(track != null)
						{
							pendingTrack = track;
							showDialog(3);
						}
					}
					break;
				}

				case 11:
				{
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						// Caches a downloadable, non-stream track and then plays it. The
						// PendingIntent carries the index, player type, playlist id, manager
						// prefix and title. It also carries a nested PendingIntent that reloads
						// "Radio107708_playlist.json", so the service can get the playlist back
						// even when this activity is gone.
						if(track != null && track.isDownloadable() && !track.type.isStream())
						{
							// Each PendingIntent gets its own request code. Intents that differ
							// only in extras would otherwise resolve to the same PendingIntent and
							// overwrite each other's extras.
							int requestCode = RequestCodeGenerator.next();

							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent intent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
							intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
							if(currentPlaylist != null)
								intent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", currentPlaylist.id);
							intent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107708_PlaylistManager.getPrefix());
							if(title != null && !title.isEmpty())
								intent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
							Intent loadIntent = Radio107708_PlaylistManager.buildLoadIntent(this, "Radio107708_playlist.json");
							intent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

							PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
							if(pending != null)
							{
								// Cache track, if necessary, and play it when done.
								if(cacheService != null)
								{
									// Calls the cache service directly when it is bound; otherwise
									// the same request goes out as a DOWNLOAD intent with the
									// autoplay extras.
									cacheService.download(track.url, /*force = */false, /*play = */true, pending);
								}
								else
								{
									Intent cacheIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
									cacheIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pending);
									startService(cacheIntent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								return true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

								return true;
							}
						}
					}
					break;
				}

				case 12:
				{
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if(track != null && track.isDownloadable() && !track.type.isStream())
						{
							// Starts the download without playing it, either directly or through a
							// DOWNLOAD intent with AUTOPLAY set to false.
							if(cacheService != null)
							{
								cacheService.downloadIfMissing(track.url);
							}
							else
							{
								Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
								intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
								startService(intent);
							}

							return true;
						}
					}

					break;
				}

				case 13:
				{
					// Cancelling needs the bound cache service; without it the item is passed on
					// to the default true result.
					if(playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(index);
						if(track != null)
						{
							cacheService.cancelDownload(track.url);
							return true;
						}
					}

					break;
				}

				case 14:
				case 15:
				{
					playTrack(index);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();

					break;
				}

				case 16:
				{
					if(audioService != null && playlist != null)
					{
						boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
						// Pauses only when the row is the current track of the playlist the
						// service is playing; any other row leaves playback alone.
						if(nowPlaying && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}

				case 17:
				{
					if(audioService != null && playlist != null)
					{
						boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
						if(nowPlaying && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}

				case 18:
				{
					if(audioService != null && playlist != null)
					{
						boolean reset = false;

						// For the row that is playing now, clears the service's current track and
						// zeroes its saved progress. For any other row, only zeroes the progress,
						// which needs the cache service. The list is redrawn only if something was
						// reset.
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							audioService.clearCurrentTrack();

							if(cacheService != null)
								cacheService.setProgress(playlist.getItem(index).url, 0);

							reset = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getItem(index).url, 0);
							reset = true;
						}

						if(reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}

					break;
				}

				case 19:
				{
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if(track != null)
						{
							if(cacheService != null)
							{
								// Deletes the cached file directly when the cache service is
								// bound, or through a DELETE intent.
								cacheService.deleteCached(track.url);
							}
							else
							{
								Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
								startService(intent);
							}

							return true;
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Plays the tapped row; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position < 0)
			return;

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu with the track index as each item id. The track-info item
	 * appears only when the track exists, and the ringtone option only on devices with telephony.
	 */
	@Override
	public void populateItemContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);
			if(track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(showRingtoneOption && hasPhone())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(showNotificationOption)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmOption)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(showShareOption)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The request code is the pending ringtone type (1 ringtone, 2 notification, 3 alarm), and the
	 * storage grant resumes setRingtone for the remembered index. The pending request is forgotten
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionType = -1;
		permissionIndex = -1;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the grant is now present,
	 * the remembered request continues and may still ask for storage permission; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(permissionType != -1 && permissionIndex != -1)
					setRingtoneWithPermission(permissionType, permissionIndex);
			}
			else
			{
				permissionType = -1;
				permissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second stage of setting a sound: it needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
	 * dialog or the system request is shown and onRequestPermissionsResult finishes the work. With
	 * it, the sound is set at once and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		this.permissionType = type;
		this.permissionIndex = index;

		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the ringtone type as the request code so the result
										// callback knows which kind of sound to set.
										ActivityCompat.requestPermissions(Radio107708.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionType);
										break;

									default:
										permissionType = -1;
										permissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionType = -1;
								permissionIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// We already have permission to write to external storage,
			// so set ringtone with existing permission
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset permission knowledge as we're done w/ it right now
			permissionType = -1;
			permissionIndex = -1;
		}

	}

	/**
	 * OK and Cancel share one click listener, which branches on the button pressed; dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks for consent and opens the system write-settings screen for this package with request
	 * code 50; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		this.permissionType = type;
		this.permissionIndex = index;

		// Show a user consent dialog and open the system settings if consent is given.
		// onActivityResult checks for the permission and continues to set the ringtone.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent grant = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								grant.setData(Uri.parse("package:com.fenvanix.japanese"));
								startActivityForResult(grant, 50);
								break;

							default:
								permissionType = -1;
								permissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionType = -1;
						permissionIndex = -1;
					}
				});
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? android.provider.Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
	 * counts as a phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Seeds the manager with a playlist built from the expander settings alone, then sends the
	 * four resource array ids and the file name so the service can expand them. With
	 * SAVE_AFTER_EXPANDING the manager also writes the result, and PLAYLIST_EXPANDED hides the
	 * spinner again.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107708.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio107708_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.basePath = "Radio107708/radio_playlist_480839_504518_107708";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio107708_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107708_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107708_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107708_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107708_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107708_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * maxAge is in milliseconds and bounds how old the saved file may be. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107708.PlaylistManager.action.LOAD", null,
				/*context = */Radio107708.this, Radio107708_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107708_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * request, so the service has something to write.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107708.PlaylistManager.action.SAVE", null,
				Radio107708.this, Radio107708_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107708_playlist.json");
		Radio107708_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called from lookup callbacks, so the lookup state is cleared at once while the dialog work
	 * is posted to the handler. The posted code removes the progress dialog, fills the trackInfo
	 * fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastStats stats)
	{
		trackInfoTask = null;
		pendingTrack = null;

		// Run on UI thread so the dialog can be shown
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Real stats are told apart from the ShoutcastStats.empty() value by
					// reference. A stream description is appended to the title after a blank line,
					// so title "T" with description "D" becomes "T", an empty line, then "D".
					if(stats != null && stats != ShoutcastStats.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = stats.getDescription().length() > 0 ? track.title + lineSeparator + lineSeparator + stats.getDescription() : track.title;
						trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, stats.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					// Streams have no artist, album or year, so those sections stay hidden.
					trackInfoArtist = track.type.isStream() ? "" : track.artist;
					trackInfoAlbum = track.type.isStream() ? "" : track.album;
					trackInfoYear = track.type.isStream() ? "" : track.year;
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					Radio107708.this.showingTrackInfo = true;
					showDialog(2);

					differsFromLastHtml(track.url);
				}
			});
		}
	}

	/**
	 * Builds the share line for one track: the title plus the non-empty album, artist and year in
	 * parentheses, then the URL if it is shareable. Title "Song" with only artist "Band" gives
	 * listening_to("Song (Band)"). Without a title the bare URL is used, and a null track or one
	 * with no title and no URL gives "".
	 */
	private String describeTrack(AudioItem track)
	{
		String trackTitle = "";

		if(track != null)
		{
			String name = track.title;
			if(name != null && name.length() > 0)
			{
				trackTitle = "";

				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear)
				{
					trackTitle = track.title + " (";
					if(hasAlbum)
					{
						trackTitle += album;
						if(hasArtist)
							trackTitle += (", " + artist);
						if(hasYear)
							trackTitle += (", " + year);
					}
					else if(hasArtist)
					{
						trackTitle += artist;
						if(hasYear)
							trackTitle += (", " + year);
					}
					else if(hasYear)
					{
						trackTitle += year;
					}

					trackTitle += ")";
				}
				else
				{
					trackTitle = track.title;
				}

				if(track.hasShareableUrl())
				{
					if(trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += track.url;
				}
			}
			else
			{
				String location = track.url;
				if(location != null && location.length() > 0)
					trackTitle = track.url;
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Looks the time view up lazily, because onStop and recreation leave it unset.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Records the text before touching the view, so statusText stays current even while the view
	 * is missing.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * and current index. refreshPlaylistView reads the row back.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(visibleIndex == -1)
				visibleIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", visibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shared preferences file holding the saved shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.japanese.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * @return true when the audio service is playing this activity's playlist.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the cache
	 * path exists.
	 */
	private boolean cachedFileExists(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	/**
	 * Stopping also forces the time view visible, so a blink never leaves it hidden; nothing
	 * happens while the view is unknown.
	 */
	private void stopBlinking()
	{
		if(blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Selects the index first, so the list shows the choice even when nothing plays. It plays only
	 * when the adapter has an item at that index and the service exists. If the service is no
	 * longer bound, it binds again with the same play intent and leaves the UI refresh to
	 * onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view reference makes refreshPlaybackUi reload the title from the
			// service.
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Updates the controls only while the service plays this playlist. The title is set from the
	 * service only when the title view is unknown, and a playing service starts the one-second
	 * progress updates.
	 */
	private void refreshPlaybackUi()
	{
		if(audioService != null && isPlaybackActive())
		{
			if(audioService.hasCurrentTrack())
			{
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if(audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands the new playlist to the audio service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Fits the new playlist to the service. When the service holds the same playlist as a
		// different instance, the current track is found again: the service's index is kept if it
		// still points at the item being played; otherwise the item, or failing that its URL, is
		// searched in the new list. A different playlist in the service returns early and is not
		// replaced.
		if(audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.checkLoaded();
				if(!serviceList.matches(playlist))
				{
					if(!serviceList.isSameAs(newPlaylist))
						return;

					int playIndex = serviceList.getCurrentIndex();
					if(playIndex == -1 || !AudioItem.areSame(serviceList.getItem(playIndex), audioService.getCurrentItem()))
					{
						AudioItem streamTrack = audioService.getCurrentItem();
						if(streamTrack != null)
						{
							playIndex = newPlaylist.indexOf(streamTrack);
							if(playIndex == -1)
								playIndex = newPlaylist.indexOf(streamTrack.url);
						}
						else
						{
							playIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(playIndex))
						newPlaylist.setCurrentIndex(playIndex);
				}
				// Copies the service's playback state so the rows show the right state at once.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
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
	 * Drops every broadcast unless the service is playing this playlist, then updates the title,
	 * time, buttons and blinking for each playback state and redraws the list so the row states
	 * follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts if we're not playing this playlist
			if(!isPlaybackActive())
				return;

			if("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
				intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState)
				{
					case Preparing:
					{
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						stopBlinking();

						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					// On stop, the title is cleared unless it already shows the no_track
					// placeholder.
					case Stopped:
					{
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					case Playing:
					{
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						startBlinking();

						break;
					}

					default:
						break;
				}

				// Redraws the rows after every state change so the current-row indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int index = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					seekBar.setProgress(index);
					setTimeText(TimeFormatter.format(index));
				}
				else
				{
					int index = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(index));
				}
			}
			else if("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows the no_track placeholder. Text that arrives while the service
				// is stopped is replaced by blank, unless the title already shows the placeholder.
				String text = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";

				setTrackTitle(text);
			}
			else if("com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.fenvanix.japanese.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text and leave the buttons as they are.
				String errorText = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
				if(errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}


	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, with repeat forced OFF and the saved shuffle order. A playlist that could not be
	 * loaded starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the swap: the service should take the new list only if it has
				// none or holds the old one.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				final RepeatMode repeat = RepeatMode.OFF;
				final Order order = getShuffleMode();

				final Playlist newPlaylist = Radio107708_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;

					syncServicePlaylist(playlist);

					// Update the UI now.
					refreshPlaylistView();
					// Writes the playlist back, since repeat mode and order were just changed on
					// it.
					savePlaylist();

					// Then set the audio service's new playlist.
					if(playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// A service paused on this playlist makes the time blink again after the
					// reload.
					if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeat = RepeatMode.OFF;
				Order order = getShuffleMode();

				Playlist newPlaylist = Radio107708_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					// Same adoption as after a load, but without a save, because the expand
					// request already asked the manager to save.
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Then set the audio service's new playlist.
					if(playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.fenvanix.japanese.Radio107708.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Checks that external storage is mounted, that the index names a track, that the track is not
	 * a live stream, and that a device without telephony is not getting a ringtone. It then hands
	 * the item, its folder and the RingtoneManager type to SetRingtoneService. Each failed check
	 * shows a toast and stops.
	 */
	private void setRingtone(int index, final int type)
	{
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast toast = Toast.makeText(Radio107708.this, message, Toast.LENGTH_LONG);
			if(toast != null)
				toast.show();

			return;
		}

		if(playlist != null)
		{
			AudioItem track = null;
			if(playlist.isValidIndex(index))
				track = playlist.getItem(index);

			if(track == null)
			{
				Toast.makeText(Radio107708.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				return;
			}
			else if(track.type.isStream())
			{
				String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				Toast toast = Toast.makeText(Radio107708.this, message, Toast.LENGTH_LONG);
				if(toast != null)
					toast.show();

				return;
			}
			else if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(Radio107708.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				return;
			}

			final Intent intent = new Intent(Radio107708.this, SetRingtoneService.class);
			intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
		{
			Toast.makeText(Radio107708.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ignores null or empty text and reuses a single toast, so quick toggles show only the latest
	 * message.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the text color comes from the toolbar theme, if one resolves; any other value is
	 * used as the text color directly. The accent is then derived from the theme. Play, pause and
	 * stop are tinted with the text color, as are the title and time text.
	 */
	private void applyToolbarColors(int customWindowColor)
	{
		int appliedWindowColor = customWindowColor;

		if(customWindowColor == -1)
		{
			int themeId = ThemeUtils.resolveToolbarTheme(Radio107708.this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				appliedWindowColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(Radio107708.this, themeId));
				textColor = appliedWindowColor;
			}
		}
		else
		{
			textColor = customWindowColor;
		}

		toolbarAccentColor = textColor;

		int themeId = ThemeUtils.resolveToolbarTheme(Radio107708.this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			toolbarAccentColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(Radio107708.this, themeId), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if(title != null)
			title.setTextColor(textColor);

		TextView time = (TextView) findViewById(R.id.time_current);
		if(time != null)
			time.setTextColor(textColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if(stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the service and the activity's playlist, then stores it under
	 * REPEAT_MODE in the audio preferences. The toast appears only when text is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String postfixText)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(postfixText != null && postfixText.length() > 0)
			showToast(postfixText);
	}

	/**
	 * Sets the order on the activity's playlist and on the service's playlist, which may be the
	 * same object, and stores it under PLAYLIST_MODE, where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Order shuffleMode, String postfixText)
	{
		if(playlist != null)
			playlist.order = shuffleMode;

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if(serviceList != null)
			serviceList.order = shuffleMode;

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(postfixText != null && postfixText.length() > 0)
			showToast(postfixText);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{ return getString(R.string.Radio107708_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics()
	{ return "Radio"; }

	/**
	 * Parent screen class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Collapses the refresh spinner and clears any request to show it later.
	 */
	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		this.showProgress = false;
	}

	/**
	 * Expands the spinner when the menu item exists. Otherwise it records showProgress so
	 * onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction()
	{
		boolean showProgress = true;

		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}

		this.showProgress = showProgress;
	}

	/**
	 * The pause button shows only while playing this screen's playlist, and the play button
	 * otherwise, so the two are never visible together.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		show = show && isPlaybackActive();

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Brings the cache service's state for each track in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be assigned before execute, because doInBackground reads everything through it.
		 */
		Radio107708 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean updated = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				// For each track with a cache entry, the entry is checked against the disk. A
				// pinned entry whose file is missing, or with caching disallowed, is marked not
				// downloaded. A DOWNLOADED entry is confirmed or reset to NONE. With auto-download
				// on, queued tracks start downloading, and PLAYING or STREAMING entries that are
				// not the current track become STOPPED.
				boolean useCache = CacheSettings.isCachingAllowed();
				boolean queue = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean nowPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in so that
					// no row counts as playing.
					AudioItem nowPlayingItem = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for(int index = 0; index < size; index++)
					{
						if(isCancelled()) break;

						AudioItem item = activity.playlist.getItem(index);
						if(item != null)
						{
							String uri = item.url;
							boolean playing = item.isSameAs(nowPlayingItem);

							CacheItem cacheItem;
							CacheItem.CacheState state;
							if(activity.cacheService.contains(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.pinned)
								{
									boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.filePath);
									if(!cachedFileExists)
									{
										activity.cacheService.setDownloaded(uri, /*downloaded = */false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.filePath);
									if(cachedFileExists)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								state = cacheItem.state;

								if(queue && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isStream())
										activity.cacheService.downloadIfMissing(item.url);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!nowPlaying || !playing))
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The row the service is playing gets STREAMING or PLAYING while it
							// plays, or PAUSED while paused.
							if(nowPlaying)
							{
								if(playing)
								{
									if(activity.audioService.isPlaying())
									{
										state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
										activity.cacheService.setState(uri, state);
										updated = true;
									}
									else if(activity.audioService.isPaused())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the disk checks run, because no row can be
					// marked as playing.
					int size = activity.playlist.size();
					for(int index = 0; index < size; index++)
					{
						if(isCancelled()) break;

						AudioItem item = activity.playlist.getItem(index);
						if(item != null)
						{
							String uri = item.url;

							CacheItem cacheItem;
							if(activity.cacheService.contains(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.pinned)
								{
									boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.filePath);
									if(!cachedFileExists)
									{
										activity.cacheService.setDownloaded(uri, /*downloaded = */false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.filePath);
									if(cachedFileExists)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

							}
						}
					}
				}

			}
			else if(activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.cacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Redraws the list only when an entry changed and the task was not cancelled.
			final Boolean updated = (Boolean) result;
			if(!isCancelled() && updated && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Creates the adapter or swaps the playlist into the existing one, and restores the scroll row
	 * saved by savePlaylistState. Once both a playlist and the service exist, it consumes a
	 * pending autoPlayTrack or startPlayback; unlike onServiceConnected, it plays the requested
	 * track only if the service is stopped or paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Radio107708.this, this, this, playlist, R.layout.audio_list_row_radio107708));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restore list position
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start the requested track if the service is stopped, or paused on another playlist
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !nowPlaying))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if(!startPlayback)
				{
					return;
				}

				boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !nowPlaying))
				{
					playTrack(0);
				}
			}

			startPlayback = false;
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{ return false; }

	/**
	 * A swap color of -1 leaves the control bar background unchanged; the text color is still
	 * applied, and -1 there means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if(color != -1)
		{
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * The saved PLAYLIST_MODE wins. Without one, the order comes from the activity's playlist,
	 * then from the service, then defaults to SEQUENTIAL.
	 */
	private Playlist.Order getShuffleMode()
	{
		String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Order order = savedOrder != null ? Order.valueOf(savedOrder) : null;
		if(order == null)
		{
			if(playlist != null)
			{
				order = playlist.order;
			}
			else if(audioService != null)
			{
				order = audioService.getOrder();
			}
			else
				order = Order.SEQUENTIAL;
		}
		return order;
	}

}
