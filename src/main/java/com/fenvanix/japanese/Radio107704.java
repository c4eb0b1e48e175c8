/*
 * Runs one radio station's screen: it lists the station's tracks, drives the bound AudioService
 * with play, pause, stop, previous, next, shuffle and repeat, and shows track info in dialogs.
 * Without remote playlist entries the list is built straight from resource arrays; with them,
 * Radio107704_PlaylistManager is started with LOAD, EXPAND and SAVE intents, and its results come
 * back as local broadcasts read through getCurrentPlaylist. The field playlist and the service's
 * playlist are matched by id: a screen list is handed to the service, or the service's object is
 * adopted. onStart binds and registers both receivers and onStop undoes each, so broadcasts reach
 * only a started screen.
 */
package com.fenvanix.japanese;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen of station 107704, in the form of Radio107707's. Its track info goes through its own
 * helpers: Radio107704$15 (stream stats), $16 (file tags), $17 (asset not readable: title and
 * description only) and $18 (nothing to look up: a toast).
 */
@SuppressWarnings("deprecation")
public class Radio107704 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener{

	/** Receives broadcasts from classes that we are interested in. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results by action: a loaded or expanded list replaces this
		 * screen's, PLAYLIST_NOT_LOADED starts an expand through refreshPlaylist, and ERROR may
		 * stop the refresh animation. PLAYLIST_SAVED is in the filter but matches no branch, so it
		 * changes nothing here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoPlay is decided against the playlist held before this load replaces it.
				boolean autoPlay = false;

				// A null service leaves autoPlay false, and that is what keeps the audioService
				// calls inside the autoPlay branch below from running without a service.
				if (audioService != null)
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
						autoPlay = true;

				// getCurrentPlaylist is the manager's static hand-off; when it gives null, the
				// screen keeps the list it already has and nothing else in this branch runs.
				Playlist loaded = Radio107704_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					// Repeat goes back to OFF on each load, and the order is taken again from
					// getPlaylistMode, so a PLAYLIST_MODE preference wins over the order that was
					// stored in the file.
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.order = getPlaylistMode();

					// Runs before the adapter update and the save, so the new list already carries
					// the service's current index and playback state when it is shown and stored.
					// When the service holds a list with another id, syncServicePlaylist returns
					// early and the service keeps it.
					syncServicePlaylist(playlist);

					updateListAdapter();
					// Writes the loaded list back through the manager's SAVE action, so the file
					// now holds the reset repeat mode and the current order and index.
					savePlaylist();

					// This branch does not start playback; it only installs the list and the
					// player type 3 on the service, which syncServicePlaylist has usually done
					// already.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// If the service is already paused on this list, the time text blinks as it
					// would after a Paused broadcast.
					if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else
				if ("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
					refreshPlaylist();
				else
					if ("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// As PLAYLIST_LOADED, but not saved; the refresh animation stops either way.
						boolean autoPlay = false;

						if (audioService != null)
							if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
								autoPlay = true;

						Playlist loaded = Radio107704_PlaylistManager.getCurrentPlaylist();

						if (loaded != null)
						{
							playlist = loaded;
							playlist.repeatMode = Playlist.RepeatMode.OFF;
							playlist.order = getPlaylistMode();

							syncServicePlaylist(playlist);

							// No savePlaylist here: refreshPlaylist, which starts the expand,
							// already asks the manager with SAVE_AFTER_EXPANDING.
							updateListAdapter();

							if (autoPlay)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						stopRefreshAnimation();
					}
					else
						if ("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.ERROR".equals(action))
						{
							// Only a failed expand ends the refresh animation.
							String statusText = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");

							// The STATUS extra carries a PlaylistStatus name; valueOf throws
							// IllegalArgumentException for a name outside the enum, so the manager
							// must send one of its constants.
							if ((statusText != null) && (PlaylistStatus.valueOf(statusText) == PlaylistStatus.ERROR_EXPANDING))
								stopRefreshAnimation();
						}
		}
	}

	/** Receives broadcasts from classes that we are interested in. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors the service's broadcasts in the controls: state, position, now-playing text and
		 * errors. TRACK_CHANGED is registered in onStart but has no branch here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored.
			if (!isPlaylistActive())
				return;

			if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be a PlaybackState name; a missing extra makes valueOf
				// throw, and so does an unknown name.
				String playbackState = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					// Preparing already counts as playing for the buttons: pause is shown,
					// blinking stops and the time starts again at 0:00 before any sound.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					// resetProgress looks the seek bar up again if onStop cleared it, then zeroes
					// it and the time text.
					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();

						// A title already reading no_track is kept; any other title is blanked
						// when playback stops.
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

				// recyclerView is set in onCreate, so it exists here; every row is rebound after
				// each state change.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else
				if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra is read as whole seconds, 0 when missing, and drives both
					// the seek bar and the time text.
					int seconds = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);

					if (seekBar != null)
						seekBar.setProgress(seconds);

					setCurrentTimeText(TimeFormatter.format(seconds));
				}
				else
					if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String text = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");

						// A real text is blanked while the service is stopped, unless the title
						// already reads no-track.
						if ((text == null) || (text.length() == 0))
							text = getString(R.string.no_track);
						else
							if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
									&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
								text = "";

						// Example: the service is Stopped and the title reads a track name, so an
						// incoming track name is turned into "" and the title goes blank.
						setTrackTitle(text);
					}
					else
						if ("com.fenvanix.japanese.broadcast.ERROR".equals(action))
						{
							// A null message leaves the title as it was; any message replaces it
							// and also becomes statusText.
							String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

							if (errorMessage != null)
								setTrackTitle(errorMessage);
						}
		}
	}

	/** Checks whether the parent activity can be reached. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Index of the station whose name is used in the share text. */
	int stationIndex = -1;

	/**
	 * The last text given to setTrackTitle; it survives recreation through the saved state and is
	 * compared with no_track to decide whether a stop blanks the title.
	 */
	private String statusText;

	/**
	 * Null until onServiceConnected and again after onDestroy; uses either test it or go through
	 * isPlaylistActive, which does.
	 */
	private AudioService audioService;

	/**
	 * Non-null only between onStart and onStop, which is how each receiver is registered once and
	 * unregistered once.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/** If <code>true</code>, we bound to the audio playback service. */
	private boolean serviceBound;

	/** If <code>true</code>, we are in the process of binding to the audio playback service. */
	private boolean serviceStarting;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/** The view used to show track info. */
	private View trackInfoView;

	/** Scroll position of the track info view. */
	int trackInfoScrollY;

	/**
	 * These track info fields are what refreshTrackInfoView shows; onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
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

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/** The refresh menu item, showing progress while the playlist is expanded. */
	private MenuItem refreshMenuItem;

	/** If <code>true</code>, the refresh action is starting up. */
	private boolean startProgressWhenReady;

	/** If <code>true</code>, we need a refresh action. */
	private boolean needRefreshAction;

	/** If <code>true</code>, the track info is shown. */
	boolean showingTrackInfo;

	/**
	 * The screen's list. After onServiceConnected it may be the very object the service plays, so
	 * order and index changes made here reach the service too.
	 */
	private Playlist playlist;

	/**
	 * Views found lazily by their helpers; onStop sets seekBar and trackTitleView to null so they
	 * are looked up again.
	 */
	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * One toast reused by showToast, so a new message replaces the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/** Color for the tint for icons and text. */
	private int primaryColor = 0xdfffffff;

	/** If <code>true</code>, it is ok to share this audio item. */
	private boolean shareAllowed = true;

	/** If <code>true</code>, the share action is shown in the menu. */
	private boolean shareVisible = true;

	/** The track index to play immediately once the playlist is available. */
	private int autoPlayTrack = -1;

	private boolean timeBlinkOn = false;
	/**
	 * Created on the thread that builds the activity, the main thread; showTrackInfo and the
	 * lookup paths post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107704_activity_title);
	}

	/**
	 * Play and transport buttons talk to the service through startService intents built from the
	 * service's own action names and class.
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
				// The service gets this screen's list and player type before the play intent, so
				// the index below refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio107704.this, audioService.getClass());
				// The current index of this list, or 0 without a list, e.g. index 4 plays the
				// fifth track.
				playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
				startService(playIntent);
			}
		}
		else
			if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Radio107704.this, audioService.getClass()));
			}
			else
				if (id == R.id.stop)
				{
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, Radio107704.this, audioService.getClass()));
				}
				else
					if (id == R.id.prev)
					{
						// While the service plays this list it moves itself; otherwise only the
						// local index moves and the rows are redrawn, with nothing played.
						if (isPlaylistActive())
							startService(new Intent(audioService.getPreviousAction(), null, Radio107704.this, audioService.getClass()));
						else
							if (playlist != null)
							{
								// At the first track previous returns false unless repeat is
								// ALL_TRACKS; the result is not used, so the index simply stays.
								playlist.previous();
								recyclerView.getAdapter().notifyDataSetChanged();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else
						if (id == R.id.next)
						{
							if (isPlaylistActive())
								startService(new Intent(audioService.getNextAction(), null, Radio107704.this, audioService.getClass()));
							else
								if (playlist != null)
								{
									playlist.next(Playlist.AdvanceReason.MANUAL);
									recyclerView.getAdapter().notifyDataSetChanged();
								}
								else
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						else
							if (id == R.id.indicator_shuffle)
							{
								// getPlaylistMode reads the stored preference first, so the toggle
								// flips whatever order was last saved.
								if (getPlaylistMode() == Playlist.Order.SEQUENTIAL)
									setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								else
									setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							}
							else
								if (id == R.id.indicator_repeat)
								{
									// The cycle advances from the playlist's current mode, OFF without a playlist.
									Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

									// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
									// ALL_TRACKS back to OFF, with a toast for each.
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
	 * A negative index is ignored; any other goes to playTrackAt, which plays only when the
	 * adapter has an item there.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
			return;

		playTrackAt(trackIndex);
	}

	/**
	 * The menu entries carry the track index as their item id so onContextItemSelected knows the
	 * row; info is offered for any valid track, share only while shareAllowed.
	 */
	@Override
	public void populateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem selectedItem = playlist.getItem(trackIndex);

		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Share is added even when the header fell back to the generic title.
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

	/**
	 * A selection reaching group 4 or 6 is consumed even when nothing could be done, except a
	 * share whose intent was never built still returns true after the break.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id (4, 6) the action.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 4:
				if (shareAllowed)
				{
					Intent intentShare = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);

						if (track != null)
						{
							String shareText = describeItem(track);

							// describeItem returns "" when the track has neither title nor url,
							// and then the station name goes into the share text instead.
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
						return true;
					}
				}

				break;

			case 6:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);

					if (track != null)
					{
						trackInfoItem = track;
						// Shows the progress dialog; onPrepareDialog for id 3 starts the lookup
						// for trackInfoItem.
						showDialog(3);
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the controls, list and state in a fixed order: views first, then the saved state and
	 * launch intent, and only then the playlist, whose adapter and auto-play need recyclerView and
	 * the flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107704_activity_title);

		// Inflate the playback controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id given in radio_controls instead of
			// assigning one.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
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

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the station index as unset, so a value already there is kept.
		if (stationIndex == -1)
			stationIndex = StationInfo.getStationId(this);

		boolean savedShowingInfo = false;

		if (savedInstanceState != null)
		{
			savedShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A lookup that was running at save time counts as showing info, so the load below
			// asks for max age 0.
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

			// The restored status text goes straight onto the title view.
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
			// -1, the default, means the launch asked for no particular track.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only for a fresh start.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// While the manager is already loading, no second load starts; the flags are then computed
		// only on a fresh start and restored from the bundle otherwise.
		if (!Radio107704_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107704_track_types, R.array.Radio107704_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The max age is 24 hours, or 0 when track info is showing or being restored.
				loadPlaylist((showingTrackInfo || savedShowingInfo) ? 0 : 86400000L);
			}
			else
			{
				// A playlist that cannot be expanded is built straight from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// basePath becomes the playlist's folder, which onPrepareDialog puts in front of
				// an asset track's url to open it.
				expander.basePath = "Radio107704/radio_playlist_480839_504518_107704";

				Playlist.PlaylistExpander expanderWithCatalog = expander.withResources(this, R.array.Radio107704_track_files, R.array.Radio107704_track_titles,
						R.array.Radio107704_track_descriptions, R.array.Radio107704_track_types);

				expanderWithCatalog.source = Playlist.PlaylistSource.AUTOMATIC;
				expanderWithCatalog.order = getPlaylistMode();
				expanderWithCatalog.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the id that isSameAs compares, so lists built here, in
				// refreshPlaylist or loaded from the saved file all count as this screen's.
				expanderWithCatalog.id = getClass().getName();
				playlist = expanderWithCatalog.build();

				updateListAdapter();
			}
		}
		else
		{
			// With a saved state, playlistExpandable and needRefreshAction already came from the
			// bundle above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107704_track_types, R.array.Radio107704_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Before the menu exists this only sets startProgressWhenReady, which
			// onCreateOptionsMenu acts on later.
			if (Radio107704_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		/* Force the volume buttons to Music stream */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows the track info, dialog 3 the progress while it is looked up.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// The view is kept in a field so refreshTrackInfoView can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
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

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// cancel(true) interrupts the lookup; clearing trackInfoItem keeps
						// onSaveInstanceState from recording a lookup in progress, and
						// removeDialog makes the next showDialog(3) build a fresh dialog.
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

	/**
	 * Share is pinned to the toolbar or removed; refresh is kept only when the list can be
	 * expanded, and a refresh animation requested earlier is started once refreshMenuItem exists.
	 */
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
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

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
	 * The lookup task, the blinker and the service reference are dropped here; unbinding and
	 * unregistering already happened in onStop.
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
	 * Refresh first records the list position and playback state, then starts an expand.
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
				handled = true;
				break;

			// Only a toast; no scroll to the current track happens.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
			{
				String shareText = "";

				// Example: the service plays "Song" with a shareable url, giving the listening_to
				// text for "Song" followed by a space and the url. Without a current service
				// track, the local current item goes through describeItem.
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

				// With nothing else to say, the share text names the station found by
				// stationIndex.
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
					startService(new Intent(audioService.getStopAction(), null, Radio107704.this, audioService.getClass()));

				handled = true;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(menuItem);

		return true;
	}

	/**
	 * Storing the list position and playback state on every pause lets updateListAdapter scroll
	 * back to the same rows later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
	}

	/**
	 * Dialog 2 is refilled from the fields on each show; dialog 3 starts one of four lookups for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
			refreshTrackInfoView(this);
		else
			if (id == 3)
			{
				final AudioItem item = trackInfoItem;

				if (item != null)
				{
					// Streams use StreamInfoTask unless their url is lastBadHtml, whose stats page
					// failed before; that one shows empty stats at once.
					if (item.type.isStream())
					{
						if (hasNewHtml(item.url))
						{
							trackInfoItem = item;

							StreamInfoTask streamTask = new StreamInfoTask(new Radio107704$15(this, item));

							infoTask = streamTask;
							streamTask.execute(new String[]{ item.url });
							return;
						}

						// ShoutcastStats.empty() makes setTrackInfo leave the stats summary blank
						// and show only title and description.
						showTrackInfo(item, ShoutcastStats.empty());
						return;
					}

					trackInfoItem = item;

					Radio107704$16 listener = new Radio107704$16(this, item);

					// Asset tracks are read from an AssetFileDescriptor; other files go to
					// UrlInfoTask with their url.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						infoTask = assetTask;

						try
						{
							String filename = item.url;
							String folder = (playlist != null ? playlist.folder : null);
							String filePath;

							// Example: folder "Radio107704/radio_playlist_480839_504518_107704"
							// and url "a.mp3" give
							// "Radio107704/radio_playlist_480839_504518_107704/a.mp3"; a null or
							// empty folder leaves the url alone.
							if ((folder == null) || "".equals(folder))
								filePath = filename;
							else
								filePath = folder + '/' + filename;

							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							// When openFd throws, no task runs, the state is cleared and the
							// fallback is posted to run after this callback.
							handler.post(new Radio107704$17(this, item));
							return;
						}
					}

					// Not a stream and not an asset, so the track is looked up through its url.
					UrlInfoTask urlTask = new UrlInfoTask(listener);

					infoTask = urlTask;
					urlTask.execute(new String[]{ item.url });
				}
				else
					// With no item to look up: the progress dialog closes with a toast.
					handler.post(new Radio107704$18(this));
			}
	}

	/**
	 * Only expandable lists react: an EXPANDED status starts another expand, a SAVED one a load
	 * with a 24-hour max age; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio107704_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else
				if (status == PlaylistStatus.SAVED)
					loadPlaylist(86400000L);
		}
	}

	/**
	 * Each key here must match the one onCreate reads; the scroll position is stored only while
	 * the info dialog is showing.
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

	@Override
	protected void onStart()
	{
		super.onStart();

		// Bind to the audio service, creating it if it is not running. serviceStarting stops a
		// second bind while the first is still connecting.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			// The bind intent carries the START action and player type 3 for the service.
			Intent audioIntent = new Intent("com.fenvanix.japanese.audio.action.START", null, Radio107704.this, AudioService.class);

			audioIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and set back to null in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107704.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Before the service connects audioService is null and this returns at once;
		// onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	/**
	 * Saving, unbinding and unregistering each undo what onStart and onCreate set up, so a later
	 * onStart can repeat them.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skip the save if the manager is already saving or expanding.
		if (playlistExpandable && !Radio107704_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Unbinds even while the bind is still connecting, since bindService was already called.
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

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setTrackTitle and resetProgress look these views up again after a restart;
		// refreshPlaybackUi also uses the null title view to reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor)
	{
		// -1 means no swatch colour, so the controls keep their background; the text colour still
		// goes to applyToolbarColor, where -1 falls back to the theme.
		if (swatchColor != -1)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}

		applyToolbarColor(swatchBodyTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** -1 takes the primary colour from the toolbar theme, and any other value is used as it is. */
	private void applyToolbarColor(int toolbarTitleColor)
	{
		// Example: -1 with a toolbar theme style resolves the theme's colour; a style of 0 keeps
		// primaryColor unchanged.
		if (toolbarTitleColor == -1)
		{
			int style = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

			if (style != 0)
				primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, style));
		}
		else
			primaryColor = toolbarTitleColor;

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
	 * Runs only while the service plays this list, and updates title, time, the one-second
	 * position updates and the buttons.
	 */
	private void refreshPlaybackUi()
	{
		if ((audioService == null) || !isPlaylistActive())
			return;

		// Without a current track the time shows 0:00 and the buttons still follow isPlaying.
		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int currentPosition = audioService.getPosition();

			// A position of -1 shows as 0:00.
			setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

			// progressUpdater reschedules itself while playing.
			if (audioService.isPlaying() && (timeCurrentView != null))
				timeCurrentView.postDelayed(progressUpdater, 1000);
		}
		else
			setCurrentTimeText("0:00");

		updatePlayPauseVisibility(audioService.isPlaying());
	}

	private void updatePlayPauseVisibility(boolean showPause)
	{
		// Pause is offered only for this screen's list; for any other list the play button shows.
		showPause = showPause && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/** The saved PLAYLIST_MODE order; else this playlist's, the service's, or sequential. */
	private Playlist.Order getPlaylistMode()
	{
		// Example: no stored mode, no local list and a service in SHUFFLE gives SHUFFLE. A stored
		// name outside the enum makes valueOf throw.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);

		if (savedMode != null)
			return Playlist.Order.valueOf(savedMode);

		if (playlist != null)
			return playlist.order;

		if (audioService != null)
			return audioService.getOrder();

		return Playlist.Order.SEQUENTIAL;
	}

	/** Applies the order to this playlist and the service's, then stores it under PLAYLIST_MODE. */
	private void setPlaylistMode(Playlist.Order order, String message)
	{
		// Both lists get the order, since they may be separate objects with the same id.
		if (playlist != null)
			playlist.order = order;

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
			servicePlaylist.order = order;

		// The preference file has a fixed name, so the stored order is not kept per station;
		// commit writes it before returning.
		getAudioPreferences().edit().putString("PLAYLIST_MODE", order.name()).commit();

		showToast(message);
	}

	/** Applies the mode to the service and this playlist, then stores it under REPEAT_MODE. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// REPEAT_MODE is written here but not read anywhere in this file; loads reset the mode to
		// OFF.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		getAudioPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();

		showToast(message);
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.japanese.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Returns <code>true</code> if the service is playing this activity's playlist. */
	private boolean isPlaylistActive()
	{
		// Playlist.isSameAs returns false for a null service list, so a service with no list is
		// never active.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Show the text for the current playback position. */
	private void setCurrentTimeText(String text)
	{
		// Looked up once and then reused.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/** Show the text for the current track and remember it as the status text. */
	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the saved state still holds the
		// latest text.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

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
		blinker.start();
	}

	private void stopBlinking()
	{
		// Visibility is set back because a tick may have left the time INVISIBLE.
		if (timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text: the URL without a title; else the title, then artist, album and year
	 * in brackets, then the URL for remote items; passed through the listening_to string, or ""
	 * when there is nothing to describe.
	 */
	private String describeItem(AudioItem item)
	{
		// Example: title "Song", no artist, album "LP", year "1999", no shareable url gives "Song
		// (LP, 1999)", then wrapped by listening_to; only year "1999" gives "Song (1999)".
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
						if (hasAlbum)
						{
							shareText += album;

							if (hasYear)
								shareText += ", " + year;
						}
						else
							shareText += year;

					shareText += ")";
				}

				// The url follows only for items whose hasShareableUrl is true.
				if (item.hasShareableUrl())
				{
					if (shareText.length() > 0)
						shareText += " ";

					shareText += item.url;
				}
			}
		}

		// The empty string lets callers detect that the item had nothing to describe.
		return (shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "");
	}

	/** Start playback of the track at the given index. */
	private void playTrackAt(int trackIndex)
	{
		// The index is set first. Nothing starts when the adapter has no item there or the
		// service is not connected.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The adapter's item is checked rather than the playlist, so a row must exist at the
		// index.
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (listAdapter != null ? (AudioItem) listAdapter.getItem(trackIndex) : null);

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Caching is turned off each time this screen starts a track.
			audioService.setCachingEnabled(false);

			Intent trackIntent = new Intent(audioService.getPlayAction(), null, Radio107704.this, audioService.getClass());

			trackIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);
			startService(trackIntent);
			// Cleared so refreshPlaybackUi sets the title from the service's now-playing text
			// instead of keeping the old one.
			trackTitleView = null;

			// If the service was unbound, bind with the same intent.
			if (!serviceBound)
			{
				// The bind uses the same play intent, and serviceStarting stops onStart from
				// binding again while this is connecting.
				serviceStarting = true;
				bindService(trackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/** Attempt to retrieve the playlist for the first time; maxAge is in milliseconds. */
	private void loadPlaylist(long maxAge)
	{
		// The same file name is used by refreshPlaylist and savePlaylist; the result comes back as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.fenvanix.japanese.Radio107704.PlaylistManager.action.LOAD", null, this, Radio107704_PlaylistManager.class);

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107704_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Hands the service the reloaded playlist, keeping the service's current track and state. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service, or without a list, nothing changes.
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			// Playlist.checkLoaded has an empty body.
			Playlist.checkLoaded();

			// When the service holds a different list object with the same tracks, the new list
			// takes over the service's position: its index while it points at the playing item,
			// else that item searched with indexOf, then by URL.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// Example: the service's index 2 points at the track it is playing, so 2 is kept.
				// If it points elsewhere and the playing track sits at 5 in the new list, 5 is
				// used.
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

				// When no position is found, -1 fails this check and the new list keeps its own
				// index.
				if (newPlaylist.isValidIndex(pos))
					newPlaylist.setCurrentIndex(pos);
			}

			// The new list takes the service's state, so savePlaybackState records what the
			// service is doing.
			newPlaylist.playbackState = audioService.getState();
		}

		// Reached when the service had no list, or a list with the same id as the new one.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/** Called by Radio107704$15 with a stream's stats; the dialogs change on the main thread. */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
	{
		// Clears the lookup at once on the calling thread; the dialog work below is posted.
		resetTrackInfo(this);

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				setTrackInfo(item, stats);
				applyTrackInfo(Radio107704.this);
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	private void setTrackInfo(AudioItem item, ShoutcastStats stats)
	{
		String shoutcast;

		// With real stats, the stream's title follows the item title after a blank line, and a
		// five-line summary lists status, listeners, peak, maximum and bit rate.
		if ((stats != null) && (stats != ShoutcastStats.empty()))
		{
			// System line separators split title, description and the summary lines.
			String separator = System.getProperty("line.separator");

			// Example: item title "Station" and stats description "Jazz" give "Station", two line
			// separators, then "Jazz"; an empty description leaves just the title.
			trackInfoTitle = (stats.getDescription().length() > 0 ? item.title + separator + separator + stats.getDescription() : item.title);

			// An online value of 0 reads as offline, any other as online; the listener counts and
			// bit rate fill the format strings.
			shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else
		{
			// Without stats the info shows only the title and description; artist, album and year
			// are always blank for streams.
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** The lookup has ended: a later cancel or saved state sees none in flight. */
	static void resetTrackInfo(Radio107704 radio)
	{
		radio.infoTask = null;
		radio.trackInfoItem = null;
	}

	/** The fields are new: the dialog shows them from the top. */
	static void applyTrackInfo(Radio107704 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Shows the fields in the track info view while it is showing. Each optional field shows its
	 * heading, divider and text only when it is non-empty.
	 */
	static void refreshTrackInfoView(final Radio107704 radio)
	{
		// Nothing is drawn unless the dialog is marked showing and its view was inflated.
		View view = radio.trackInfoView;

		if (!radio.showingTrackInfo || (view == null))
			return;

		TextView titleView = (TextView) view.findViewById(R.id.title_text);

		// An empty or missing title shows the track_has_no_title text.
		if (titleView != null)
			titleView.setText(((radio.trackInfoTitle == null) || (radio.trackInfoTitle.length() == 0))
					? radio.getString(R.string.track_has_no_title) : radio.trackInfoTitle);

		showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, radio.trackInfoArtist);
		showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, radio.trackInfoAlbum);
		showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, radio.trackInfoYear);
		showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, radio.trackInfoShoutcast);

		// The saved scroll position is reapplied only when a description is shown, and the post
		// runs it after the view has laid out.
		if (showField(view, R.id.description_heading, R.id.description_line, R.id.description_text, radio.trackInfoDescription))
		{
			final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);

			if (scrollView != null)
				scrollView.post(new Runnable()
				{
					@Override
					public void run()
					{
						scrollView.scrollTo(0, radio.trackInfoScrollY);
					}
				});
		}
	}

	/** Shows heading, line and text with the text when it is not empty; hides them otherwise. */
	private static boolean showField(View view, int headingId, int lineId, int textId, String text)
	{
		// Null and empty text both hide the field.
		boolean shown = (text != null) && (text.length() > 0);
		int visibility = (shown ? View.VISIBLE : View.GONE);
		View headingView = view.findViewById(headingId);
		View lineView = view.findViewById(lineId);
		TextView textView = (TextView) view.findViewById(textId);

		if (headingView != null)
			headingView.setVisibility(visibility);

		if (lineView != null)
			lineView.setVisibility(visibility);

		if (textView != null)
		{
			if (shown)
				textView.setText(text);

			textView.setVisibility(visibility);
		}

		// True only when the text view exists and got the text.
		return shown && (textView != null);
	}

	private boolean hasNewHtml(String url)
	{
		// False for the URL whose stats page could not be read last time.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		// -1, when no row is fully visible, is stored as 0; updateListAdapter scrolls back to
		// listIndex.
		int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (topItem == -1)
			topItem = 0;

		// getPreferences is private to this activity, unlike the shared audio preferences file.
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

		editor.putInt("listIndex", topItem);

		if (playlist != null)
		{
			// playerState and currentTrack are written here but not read anywhere in this file.
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// Null or empty messages, as the options menu passes, show nothing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			toast.setText(message);
			toast.show();
		}
	}

	private void startRefreshAnimation()
	{
		// Without the menu item the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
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
		// Also clears a pending start, so a later menu build does not start the animation.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	private void updateListAdapter()
	{
		if (recyclerView == null)
			return;

		// The first call creates the adapter; later calls only swap in the new list.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107704));
		else
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);

		// Scrolls to the row saved by savePlaybackState, 0 when none was saved.
		if (layoutManager != null)
			layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));

		if ((playlist == null) || (audioService == null))
			return;

		// A track from the launch intent wins over the default auto-play. Either one runs only
		// when the service is stopped, or paused on a different playlist, and at most once.
		if (autoPlayTrack >= 0)
		{
			// Example: autoPlayTrack 3 and a stopped service plays track 3; a service already
			// playing leaves it, and the request is still cleared.
			boolean serviceModeEnabled = playlist.isSameAs(audioService.getPlaylist());

			// A paused service holding another list also lets auto-play take over; a paused
			// service on this list does not.
			if (audioService.isStopped() || (audioService.isPaused() && !serviceModeEnabled))
				playTrackAt(autoPlayTrack);

			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else
			if (autoPlayPending)
			{
				boolean serviceModeEnabled = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !serviceModeEnabled))
					playTrackAt(0);

				autoPlayPending = false;
			}
	}

	private void refreshPlaylist()
	{
		// The application context keeps the intent from holding on to this activity.
		Intent intent = new Intent("com.fenvanix.japanese.Radio107704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107704_PlaylistManager.class);
		// This expander gets no tracks, so the list handed over carries only id, folder, order and
		// repeat mode; the track arrays travel as resource ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.basePath = "Radio107704/radio_playlist_480839_504518_107704";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// Set before the intent is sent.
		Radio107704_PlaylistManager.setCurrentPlaylist(expander.build());

		// SAVE_AFTER_EXPANDING asks the manager to store the expanded list under the same file
		// name that loadPlaylist reads.
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107704_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107704_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107704_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107704_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107704_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107704.PlaylistManager.action.SAVE", null, this, Radio107704_PlaylistManager.class);

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107704_playlist.json");
		// The manager saves the list it holds, so this screen's list is set before the intent.
		Radio107704_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the seek bar and time once a second and posts itself again only while the service is
	 * playing.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// After onDestroy the service reference is null and the updates stop.
			if (audioService == null)
				return;

			int currentPosition = audioService.getPosition();

			if (seekBar != null)
				seekBar.setProgress(currentPosition);

			setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

			// Posts on the seek bar, or on the time view when there is no seek bar.
			if (audioService.isPlaying())
				(seekBar != null ? seekBar : timeCurrentView).postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * On connect, the screen and the service agree on one list, then any pending auto-play runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The checks below allow for a null reference from the binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
				startBlinking();

			if ((playlist == null) || (audioService == null))
				return;

			Playlist servicePlaylist = audioService.getPlaylist();

			// A service with a non-empty list of another id keeps it; an empty or missing service
			// list is replaced by this screen's.
			if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
			{
				if (playlist.isSameAs(servicePlaylist))
				{
					// Adopting the service's object makes later order and index changes here
					// affect what the service plays.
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
				// Installed but not played; playback starts only through the auto-play below or a
				// user action.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setCachingEnabled(false);
			}

			// Any pending auto-play runs here when the service connects after the playlist was
			// ready, under the same stopped/paused check as in updateListAdapter.
			boolean serviceModeEnabled = playlist.isSameAs(audioService.getPlaylist());
			// The same rule as in updateListAdapter; the flags are cleared whether or not a track
			// starts.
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

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, while a time view exists.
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
