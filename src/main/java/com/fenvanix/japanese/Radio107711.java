/*
 * Drives a radio-station screen: it builds or requests a playlist of tracks, shows it in a
 * RecyclerView, and sends play, pause, stop and skip requests as intents to a bound AudioService,
 * whose broadcasts then update the title, time, seek bar and play/pause buttons. The playlist
 * comes either straight from bundled resource arrays or, when expansion is needed, from
 * Radio107711_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts install it through
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop undoes each of them, so service broadcasts reach the screen only between those two calls.
 * Per-track context-menu actions show track info in dialogs, share text, manage the audio cache,
 * or set a ringtone, notification or alarm sound. Setting a sound runs a chain of write-settings
 * and storage permission steps that carries its state in pendingRequestCode and pendingTrackIndex.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so taps and long presses on list rows come back into onItemClick and
 * populateItemContextMenu.
 */
public class Radio107711 extends AndromoActivity
                            implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
	protected boolean isDetailActivity() { return false; }
    @Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio107711_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() 
    { return "Radio"; }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always yields "radio_event": "Radio".toLowerCase() gives "radio" and the suffix is appended
     * to it.
     */
    private static String getAnalyticsEventName()
    {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Runs the sound-setting step for request codes 1, 2 and 3 (ringtone, notification, alarm)
     * once WRITE_EXTERNAL_STORAGE is held. The code and track index are stored first because the
     * answer may arrive later, in onRequestPermissionsResult or through the rationale dialog, and
     * those paths read the stored fields rather than these arguments.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
	{
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(
								this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The permission is requested from the dialog if OK is clicked.
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							// The rationale dialog uses this one listener for both of its buttons,
							// so the button constant decides. Only OK goes on to the system
							// permission request; Cancel, or any other button value, drops the
							// pending request.
							switch (button)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The stored code is passed so onRequestPermissionsResult can
									// tell which sound type was asked for.
									ActivityCompat.requestPermissions(Radio107711.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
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
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog with back or an outside touch counts as a
							// refusal and clears the pending request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});

			}

			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										requestCode);
			}

		}

		else
		{
			// The permission is already held, so the sound is set at once. A code outside 1 to 3
			// does nothing here but still clears the pending state below.
			switch (requestCode)
			{
				case 1:
				{
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared so a later onActivityResult or permission callback does not repeat this
			// request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor)
    {
        // -1 means no vibrant colour was found; the music controls then keep their background.
        // applyToolbarTheme also treats -1 as a request to take the colour from the theme.
        if (vibrantColor != -1)
        {
            toolbarSwatchColor = vibrantColor;
            LinearLayout listControls = (LinearLayout) findViewById(R.id.music_controls);
            if (listControls != null)
            {
                listControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(lightVibrantColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107711_activity_title);

		// The controls start as a ViewStub that is swapped for the radio layout; setting NO_ID
		// lets the inflated view keep its own id instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) { stub.setVisibility(View.GONE);}
		}

		// Each button is looked up once and reused, and wired only when the layout contains it, so
		// a layout lacking one of them still works.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

        // Set up the view of the playlist. The actual playlist gets set later in the
        // PlaylistManagerReceiver when it receives an "event" that the playlist has
        // been loaded.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when only the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker, so the station id is read once per instance.
        if (stationId == -1)
        {
            stationId = StationInfo.getStationId(this);
        }

		// Becomes true when a track-info fetch was in flight when the state was saved; it later
		// forces a zero max age on the playlist load.
		boolean isGettingTrackItem = false;
		if (savedInstanceState != null)
		{
            // Restores the dialog, status and refresh state written by onSaveInstanceState; each
            // key here matches one written there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				isGettingTrackItem = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Re-applies the last status line so the title survives a rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshNeedsStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh launch that did not come from the notification;
        // rotations and notification taps leave playback as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle this activity decides how to get the playlist; while the
		// manager is busy, its broadcast will deliver the result instead.
		if (!Radio107711_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.needsExpansion(this, R.array.Radio107711_track_types, R.array.Radio107711_track_files);

			if (playlistExpandable)
			{
                // Show the "refresh" icon.
                refreshVisible = true;
				// The max age is in milliseconds: 86400000 is 24 × 60 × 60 × 1000, so a saved
				// playlist up to one day old is accepted. While a track-info dialog is being
				// restored, zero is passed instead.
				loadPlaylist(showingTrackInfo || isGettingTrackItem ? 0L : 86400000L);
			}

            else
			{
				// Playlist built directly from the bundled track resources.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same base path, order rule, repeat mode OFF and class-name id as
				// expandPlaylist, so both routes build playlists with the same identity settings.
				expander.basePath = "Radio107711/radio_playlist_480839_504518_107711";
				Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this, R.array.Radio107711_track_files, R.array.Radio107711_track_titles,
                                R.array.Radio107711_track_descriptions, R.array.Radio107711_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();

				// Here the playlist is ready at once, so the view is filled without waiting for a
				// manager broadcast.
				playlist = resourceExpander.build();

				updatePlaylistView();
			}
		}

		else
		{
			// The playlist manager is still busy with this playlist.

			if (savedInstanceState == null)
            {
				// Only a fresh start recomputes these flags; after a rotation the values saved in
				// the bundle are kept.
				playlistExpandable =
                        Playlist.needsExpansion(this, R.array.Radio107711_track_types, R.array.Radio107711_track_files);
                // Show the "refresh" icon.
                refreshVisible = playlistExpandable;
			}

            // While the manager is expanding, the refresh item's action view is expanded; if the
            // menu item does not exist yet, refreshNeedsStart makes onCreateOptionsMenu do it
            // later.
            if (Radio107711_PlaylistManager.isExpanding(this))
			{
				stopRefreshAnimation();
			}

		}

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) { displayRotation =  display.getRotation(); }

        // -1 makes applyToolbarTheme take the toolbar colour from the theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with the share icon or removed from the
        // menu entirely.
        if (shareMenuVisible)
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

        // The refresh item is kept only while refreshing is possible. Keeping its reference lets
        // the expand and collapse helpers act on it, and an expansion asked for before the menu
        // existed is replayed now.
        if (refreshVisible)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshNeedsStart) { stopRefreshAnimation(); }
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each case that handles the item leaves processed true; false hands the item on to the
        // superclass.
        boolean processed = true;

		Playlist.Order order;
		Playlist.RepeatMode repeat;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// No current-track position is shown on this screen, so this item only shows a
				// message.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
            case R.id.refresh:
            {
                // The list position and playback state are stored before expansion replaces the
                // playlist.
                savePlaybackState();

				// Expand all the audio files in the assets folder.
				// This will override the saved playlist.

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.share:
			{
				// The share text is picked in order: the service's now-playing text plus the
				// current item's shareable URL; else the local playlist's current item; else the
				// station name. For example, now-playing "Song" with shareable URL U gives the
				// listening_to text for "Song", a space, then U.
				String nowPlaying = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a track title.
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				// Falls back to the station name when none of the sources above produced text.
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to,
									StationInfo.getStationName(this, stationId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);

				break;
			}
			case R.id.shuffle_mode_off:
			{
				// The shuffle items change the mode without a message (null) and leave processed
				// false, so the superclass also receives the item.
				order = Playlist.Order.SEQUENTIAL;
				setShuffleMode(order, null);
				processed = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				order = Playlist.Order.SHUFFLE;
				setShuffleMode(order, null);
				processed = false;
				break;
			}
			case R.id.stop:
			{
                // The stop request goes to the service as an intent aimed at its own class, so it
                // is delivered through startService rather than a direct method call.
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }

				break;
			}
			default:
			{
				processed = false;
				break;
			}
		}

		if (!processed)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) { return; }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given the current playlist before the play intent, and the intent
                // carries the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist it moves the track itself; otherwise only
            // the local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles the order: SEQUENTIAL switches to SHUFFLE, and any other order switches back
            // to SEQUENTIAL, each with a toast.
            if (getPlaylistMode() == Playlist.Order.SEQUENTIAL)
            {
                setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist the cycle starts from
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when requestWriteSettingsPermission opens the write-settings
        // screen. If the user granted the permission there, the chain goes on to the storage step
        // with the stored code and index; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds to the audio service and registers the local broadcast receivers.
     */

	@Override
	protected void onStart()
	{
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// The two flags keep repeated onStart calls from binding twice; onStop clears both after
		// unbinding.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The bind intent carries the START action and player type 3, the same player type
			// that the play intents use.
			Intent intent =
                    new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so registrations stay paired across start/stop cycles.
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
				localBroadcastManager.registerReceiver(
								audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter =
					new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(
								setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter =
							new IntentFilter("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
								playlistManagerReceiver, playlistManagerFilter);
			}
		}

         // Brings the controls up to date at once when the service is already bound; otherwise
         // onServiceConnected does it once the connection arrives.
         refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle saveOutState)
    {
        super.onSaveInstanceState(saveOutState);

		// Present only while a track-info fetch is running; onCreate then treats the info dialog
		// as pending and loads the playlist with a zero max age.
		if (pendingTrackItem != null)
		{
			saveOutState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

        saveOutState.putString("LastBad7Html",lastBadHtml);
        saveOutState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset of the info dialog is read here so onPrepareDialog can scroll
        // back to it after the rotation.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                saveOutState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveOutState.putString("TrackInfoTitle", trackInfoTitle);
        saveOutState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveOutState.putString("TrackInfoArtist", trackInfoArtist);
        saveOutState.putString("TrackInfoYear", trackInfoYear);
        saveOutState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveOutState.putString("TrackInfoDescription", trackInfoDescription);

		saveOutState.putBoolean("StartProgressWhenActionReady", refreshNeedsStart);
		saveOutState.putBoolean("NeedRefreshAction", refreshVisible);
		saveOutState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		saveOutState.putString("StatusText",statusText);
    }

    /**
     * Saves the list position and the playback state.
     */

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and playback state so updatePlaylistView can scroll back
        // to the same row.
        savePlaybackState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it when the activity
        // instance is being retained across a configuration change.
        retainingInstance = false;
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

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On returning from the background an expandable playlist follows the manager's recorded
		// status: EXPANDED is expanded again and SAVED is reloaded with a one-day max age. Any
		// other status leaves the current playlist in place.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio107711_PlaylistManager.readStatus(this);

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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Prepare/adjust a dialog before it is shown.
     *
     * @param id The dialog's ID.
     * @param dialog A reference to the dialog.
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the inflated track-info view from the trackInfo fields each time it is shown,
        // returning early when the dialog is not marked as showing or its view was never created.
        if (id == DIALOG_TRACK_INFO)
        {
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or null title shows the track_has_no_title text rather than a blank
                // line.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist, album, year, stream stats and description each have a heading, a divider and
            // a text view; a null or empty value hides all three, so no empty section is left in
            // the dialog.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0)
            {
                if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                if (artistDivider != null) { artistDivider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            else
            {
                if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                if (artistDivider != null) { artistDivider.setVisibility(View.VISIBLE); }

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
            {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumDivider != null) { albumDivider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            else
            {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumDivider != null) { albumDivider.setVisibility(View.VISIBLE); }

                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0)
            {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearDivider != null) { yearDivider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            else
            {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearDivider != null) { yearDivider.setVisibility(View.VISIBLE); }

                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
            {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            else
            {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.VISIBLE); }

                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0)
            {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionDivider != null) { descriptionDivider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            else
            {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionDivider != null) { descriptionDivider.setVisibility(View.VISIBLE); }

                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the dialog's views are laid out; a
					// scrollTo issued before layout has no content height to move within.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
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

        }

        else if (id == DIALOG_GETTING_INFO)
        {
					// Reads the item chosen in onContextItemSelected, or the one restored from the
					// saved state after a rotation.
					final AudioItem item = pendingTrackItem;
					if (item != null)
					{
						// Three possibilities: a live stream, an audio file bundled in the
						// assets, or an audio file located on the web.

						if (item.type.isStream())
						{
							// lastBadHtml holds a URL to skip; a stream whose URL equals it, or a
							// null URL, is shown at once with empty stats instead of starting a
							// fetch.
							if (isNewHtml(item.url))
							{
								pendingTrackItem = item;

								StreamInfoListener callback =
											new StreamInfoListener()
								{
									@Override
									public void onStreamInfoReceived(ShoutcastStats stats)
									{
										showTrackInfo(item, stats);
									}
								};

								// The running task is kept so cancelling the progress dialog or
								// destroying the activity can cancel it.
								StreamInfoTask streamTask = new StreamInfoTask(callback);
								currentInfoTask = streamTask;
								streamTask.execute(item.url);
								return;
							}

							showTrackInfo(item, ShoutcastStats.empty());
							return;
						}

						// An audio file.

						pendingTrackItem = item;

						TrackInfoListener callback =
									new TrackInfoListener()
						{
							@Override
							public void onTrackInfoReceived(String artist, String title, String album, int year)
							{
								// The item's fields are final, so the fetched tags go into a copy of it.
								showTrackInfo(new AudioItem(item.title, item.url, item.description,
										artist, album, year > 0 ? String.valueOf(year) : "", item.type), ShoutcastStats.empty());
							}

							@Override
							public void onError()
							{
								showTrackInfo(item, ShoutcastStats.empty());
							}
						};

						// Bundled assets are read through a file descriptor. For example, folder
						// "music" and url "a.mp3" open "music/a.mp3"; a null or empty folder
						// leaves the url itself as the asset name.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							currentInfoTask = assetTask;

							try
							{
								String assetName = item.url;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder))
								{
									assetName = audioFolder + "/" + assetName;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(assetName);
								assetTask.execute(descriptor);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								currentInfoTask = null;
								pendingTrackItem = null;

								// The info task is not going to run. Close the progress dialog.

								if (uiHandler != null)
								{
									// The removal is posted so it runs after this prepare call
									// returns, when the progress dialog is already on screen.
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);
										}
									});
								}
							}
							return;
						}

						// Any other non-stream item is treated as a web file, and its tags are
						// fetched from the URL.
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						currentInfoTask = urlTask;
						urlTask.execute(item.url);
					}

					else
					{
						// Nothing to get info for, so close the progress dialog.

						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_INFO);
								}
							});
						}
					}

				}

		}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog by OK or by cancelling clears the flag, so a
                                // later rotation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                .create();
            }
            break;

			case DIALOG_GETTING_INFO:
			{
				// The fetch reports no progress, so the dialog spins indeterminately until
				// showTrackInfo or an error removes it.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Abort the task that is still getting the track info.

								if (currentInfoTask != null)
								{
									// Clearing the item as well stops onSaveInstanceState from
									// storing it, so a rotation does not restart the abandoned
									// fetch.
									currentInfoTask.cancel(true);
									currentInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_INFO);

								}
							}
						});
			}
			break;

			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;

        }

        return dialog;

    }

    /**
     * Called when an item in a playlist is clicked. Just tell the AudioService to
     * play the track.
     *
     * @param itemIndex Playlist index of the item clicked.
     */

    @Override
    public void onItemClick(int itemIndex)
    {
        // A negative index means no row was hit and is ignored.
        if (itemIndex < 0) { return; }
		playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * RecyclerView callback to adjust to the content of the context menu
     * associated with an item in the recycler view.
     *
     * @param menu The context menu.
     * @param itemIndex The index of the item that as at the touch point.
     */

    @Override
    public void populateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Every entry uses the track index as its menu item id so onContextItemSelected can find
        // the track again; the group id says which action was chosen.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) { return; }

        AudioItem playlistItem = playlist.getItem(itemIndex);

        if (playlistItem != null)
        {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		// A ringtone also needs a phone service; hasPhoneService counts a missing TelephonyManager
		// as having one.
		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundAllowed)
		{
			menu.add(MENU_GROUP_NOTIFICATIONS, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundAllowed)
		{
			menu.add(MENU_GROUP_ALARMS, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
    }

	/**
	 * Activity callback for when a context menu for an item was clicked.
	 *
	 * @param item The menu item that was clicked.
	 * @return If true, the menu is consumed/dismissed. Else, continue to be processed.
	 */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 marks an item without one, which goes straight
        // to the superclass.
        int id = item.getItemId();

        if (id == -1) { return super.onContextItemSelected(item); }

        int groupId = item.getGroupId();

        // Track info is fetched while DIALOG_GETTING_INFO is prepared, which reads
        // pendingTrackItem.
        if (groupId == MENU_GROUP_TRACK_INFO)
        {
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null)
				{
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}

			return true;
        }

        Intent intent;

        switch (groupId)
        {

	        // Each sound type first needs the write-settings permission; when it is held the
	        // storage step runs, otherwise the settings screen is requested first. Codes 1, 2 and
	        // 3 select ringtone, notification and alarm in requestStoragePermission and
	        // onRequestPermissionsResult.
	        case MENU_GROUP_RINGTONE:
			{
				if (ringtoneAllowed == true)
				{
					if (canWriteSettings() == true)
					{
						requestStoragePermission(1, id);
					}

					else
					{
						requestWriteSettingsPermission(1, id);
					}
				}

				return true;
			}

			case MENU_GROUP_NOTIFICATIONS:
			{
				if (notificationSoundAllowed == true)
				{
					if (canWriteSettings() == true)
					{
						requestStoragePermission(2, id);
					}

					else
					{
						requestWriteSettingsPermission(2, id);
					}
				}

				return true;
			}

			case MENU_GROUP_ALARMS:
			{
				if (alarmSoundAllowed == true)
				{
					if (canWriteSettings() == true)
					{
						requestStoragePermission(3, id);
					}

					else
					{
						requestWriteSettingsPermission(3, id);
					}
				}

				return true;
			}

			case MENU_GROUP_SHARE:
			{
				if (shareAllowed == true)
				{
					intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							String nowPlaying = getNowPlayingText(audioItem);
							// getNowPlayingText returns an empty string for an item with neither
							// title nor URL; the station name is shared then.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to,
										StationInfo.getStationName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}

						else
						{
							Toast.makeText(this,R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
						}
					}

					else
					{
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				return true;
			}

			// Download the track and play it when done.

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						// Two fresh request codes keep the play and load PendingIntents apart;
						// with flags 0, getService returns an existing PendingIntent whose intent
						// and request code match, keeping that one's old extras.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX",
								Radio107711_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
						}

						// A PendingIntent that loads the saved playlist file travels inside the
						// play intent's extras, next to the playlist id and manager prefix.
						Intent loadIntent = Radio107711_PlaylistManager.createLoadIntent(this,
								"Radio107711_playlist.json");
						playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound the download is requested directly;
						// otherwise a DOWNLOAD intent carries the URL, the auto-play flag and the
						// pending play intent.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url, false, true, pendingPlay);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}

				return true;
			}

			// Download the track.

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						// Bound: a direct downloadIfMissing call. Unbound: the same request goes
						// as a DOWNLOAD intent with auto-play off.
						if (audioCacheService != null)
						{
							audioCacheService.downloadIfMissing(audioItem.url);
							return true;
						}

						intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
						startService(intent);
					}
				}

				return true;
			}

			// Cancel the download.

			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}

				return true;
			}

			// Play the track.

			case 14:
			case 15:
			{
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause the track if it is the current one.

			case 16:
			{
				// Acts only when the service holds this playlist and the chosen row is its current
				// track, so pausing any other row does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				return true;
			}

			// Stop the track if it is the current one.

			case 17:
			{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;
			}

			// Remove the track from the cache, stopping it first if it is playing.

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// The playing track is first cleared from the service, then its cache progress
					// is reset to zero; any other track only has its progress reset, which needs
					// the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						audioService.clearCurrentTrack();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItem(id).url, 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItem(id).url, 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			}

			// Delete the downloaded file.

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Bound: a direct deleteCached call. Unbound: a DELETE intent with the
							// URL goes to AudioCacheService.
							audioCacheService.deleteCached(audioItem.url);
							return true;
						}

						intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}

				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running info task and the time blinker are stopped and the service reference dropped
        // before the superclass tears the activity down.
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingTrackItem = null;
        if (timeBlinker != null) { timeBlinker.stop(); }
        audioService = null;

        super.onDestroy();
    }

	@Override
	protected void onStop()
	{
		super.onStop();

		// The expandable playlist is saved through the manager unless a save is already running.
		if (playlistExpandable && !Radio107711_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
							audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
							setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
							playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again on next use; refreshPlaybackUi re-sets the title only
		// while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh item's action view and clears refreshNeedsStart.
		startRefreshAnimation();
	}

    /**
	 * @return Whether the app may change system settings such as the ringtone.
	 */

    private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install time, so true is
		// returned there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		else
		{
			return true;
		}
	}

    /**
	 * A ringtone cannot be set on a device that does not have a phone service.
	 */

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only an explicit PHONE_TYPE_NONE returns false; a null TelephonyManager counts as having
		// a phone service.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The order goes to the local playlist, to the service's playlist and to the audio
	 * preferences, so getPlaylistMode hands it to later playlists too; commit writes the
	 * preference synchronously.
	 */
	private void setShuffleMode(Playlist.Order order, String message)
	{
		if (playlist != null)
		{
			playlist.order = order;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.order = order;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode and the local playlist field is set directly; the
	 * choice is stored under REPEAT_MODE, while playlists built in this class start with OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Holds the shuffle and repeat settings; it is a separate file from getPreferences, which
     * holds the list position and playback state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.fenvanix.japanese.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the local playlist's order is used, then the
     * service's, then SEQUENTIAL. A stored name that is not an Order constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.Order getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.Order order = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;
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
    public void onBackPressed() { super.onBackPressed(); }
    @Override
    protected void onUserLeaveHint() {}

    /****************
     * PERMISSIONS *
     ****************/

    @Override
    public void onRequestPermissionsResult(int requestCode,
										String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound requests, and the track comes from pendingTrackIndex stored
		// before the request. An empty grantResults array counts as denied. The pending state is
		// cleared for every code, including those handed to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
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
     * Asks for the write-settings special permission: OK opens the system screen for this package
     * with request code 50, and onActivityResult resumes the chain with the stored code and index.
     */
    private void requestWriteSettingsPermission(int permissionId, int trackIndex)
	{
        pendingRequestCode = permissionId;
        pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent manageIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.fenvanix.japanese");
							manageIntent.setData(uri);
							startActivityForResult(manageIntent, 50);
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
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * Radio107711_PlaylistManager.setLastPlaylist before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent =
				new Intent("com.fenvanix.japanese.Radio107711.PlaylistManager.action.SAVE", null, this,
						Radio107711_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107711_playlist.json");
		Radio107711_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState can store it and
	 * the Stopped handling can compare it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
		if (trackTitleView != null) { trackTitleView.setText(title); }
	}

	/**
	 * Collapses the refresh item's action view and clears the deferred flag; called when an
	 * expansion ends or fails and from onStop.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); }
		refreshNeedsStart = false;
	}
	/**
	 * Expands the refresh item's action view when the menu item exists; otherwise sets
	 * refreshNeedsStart so onCreateOptionsMenu expands it once the item is created.
	 */
	private void stopRefreshAnimation()
	{
		boolean needsStart;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needsStart = false;
		}
		else { needsStart = true; }

		refreshNeedsStart = needsStart;
	}

	/**
	 * Hands the manager a playlist built from the shared identity settings only, then asks it to
	 * expand from the four resource arrays and save to the JSON file; the EXPANDED broadcast
	 * delivers the result.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107711.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio107711_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.basePath = "Radio107711/radio_playlist_480839_504518_107711";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio107711_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio107711_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio107711_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio107711_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio107711_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107711_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		stopRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later ones, then scrolls
	 * to the listIndex stored by savePlaybackState (0 when none).
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio107711));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a playlist and a bound service; when either is missing the flags
		// stay set and onServiceConnected handles them instead.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts if the service is stopped, or
				// paused on a different playlist. Paused on this same playlist: no auto-play, so
				// the paused track is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The requested index is consumed once, whether or not it played.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a requested track, index 0 is played only on a fresh launch.
				if (!autoPlayPending) { return; }

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void savePlaybackState()
    {
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 from findFirstCompletelyVisibleItemPosition (no row fully visible, or an empty
			// list) is stored as 0.
			if (first == -1) { first = 0; }

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex",first);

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

	private void loadPlaylist(long expirationTime)
    {
		Intent intent =
					new Intent("com.fenvanix.japanese.Radio107711.PlaylistManager.action.LOAD", null, this,
							Radio107711_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME","Radio107711_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(intent);

		// If the playlist file is loaded, the PlaylistManagerReceiver will do
		// the actual work.
	}

	/**
	 * False for null and for the URL recorded in lastBadHtml; any other URL counts as new.
	 */
	private boolean isNewHtml(String newHtml)
	{
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	/**
	 * True only with the cache service bound, a non-empty name, and a file present at the path the
	 * service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Clears the task and pending item first, so the progress dialog's cancel listener finds
	 * nothing to cancel, then swaps dialogs on uiHandler's thread, which is the thread that
	 * created this activity.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
	{
		currentInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					fillTrackInfo(item, stats);
					// A newly fetched item always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Copies a fetched item and its stream stats into the fields the info dialog shows. Artist,
	 * album and year come from the item, or are empty for a stream; an empty or missing value
	 * hides its section.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastStats stats)
	{
		String shoutcastText;
		// The check is by reference, so stats counts as empty only when it is the very object
		// ShoutcastStats.empty() returns.
		if (stats != null && stats != ShoutcastStats.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream description is appended below the title: title T with description
			// D gives T, two line separators, then D.
			trackInfoTitle = stats.getDescription().length() > 0
					? item.title + lineSeparator + lineSeparator + stats.getDescription() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Streams have no file tags, so their artist, album and year are blanked and those
		// sections hide.
		trackInfoArtist = item.type.isStream() ? "" : item.artist;
		trackInfoAlbum = item.type.isStream() ? "" : item.album;
		trackInfoYear = item.type.isStream() ? "" : item.year;
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the share text. For example, title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)". A web URI is appended after a space. Without a title the URI alone is used, and the
	 * non-empty result is wrapped in the listening_to string; otherwise it is empty.
	 */
	private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            // Another example: title "Song", artist "B", year "2001" and no album give "Song (B,
            // 2001)"; a year alone gives "Song (2001)".
            if (item.title != null && item.title.length() > 0)
            {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                text = item.title;

                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += item.album;
                        if (hasArtist)
                        {
                            text += ", " + item.artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += item.artist;
                        if (hasYear)
                        {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += item.year;
                    }
                    text += ")";
                }

                if (item.hasShareableUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.url;
                }
            }

            else if (item.url != null && item.url.length() > 0)
            {
                // With no title, the URL alone is used, whether or not it counts as shareable.
                text = item.url;
            }

        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }
    /**
     * The pause button shows only while this activity's playlist is playing; otherwise the play
     * button shows, so one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean onTop = (isPlaying && isPlayingPlaylist()?  true : false);

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (onTop) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (onTop) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

	/**
	 * Does nothing unless the service is bound and playing this playlist.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack() == true)
			{
				// The title is taken from the service only when trackTitleView was cleared (after
				// onStop or playTrack), so a title set by a broadcast is not overwritten here.
				if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }

				int position = audioService.getPosition();
				// A position of -1 means none is known and shows 0:00.
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

					if (audioService.isPlaying() == true && currentTimeView != null)
					{
						// Schedules progressUpdater one second later; it then reposts itself while
						// playback continues.
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * -1 means take the colour from the theme attribute; if the theme does not resolve, the
	 * previous colour stays. The accent colour defaults to the toolbar colour and becomes the
	 * theme's alternate tint when the theme resolves. Icons and texts in the controls are tinted
	 * with the toolbar colour.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{

		if (toolbarColor == -1)
		{
			int themeArrayRef = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (themeArrayRef != 0)
			{
				this.toolbarColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeArrayRef));
			}
		}
		else
		{
			this.toolbarColor = toolbarColor;
		}

		this.toolbarAccentColor = this.toolbarColor;

		int themeArrayRef = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeArrayRef != 0)
		{
			this.toolbarAccentColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, themeArrayRef),
					this.toolbarColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(this.toolbarColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.toolbarColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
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
	 * Gate for the service-driven UI: true only when the service is bound, a playlist exists, and
	 * the service's playlist isSameAs it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * One click listener serves both buttons; callers tell them apart by the button constant.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		alertDialog.show();
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone service for a ringtone; each failing check shows its own toast. SetRingtoneService
	 * does the work with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSystemSound(int itemIndex, int soundType)
	{
        String state = Environment.getExternalStorageState();
        boolean externalWritable = (Environment.MEDIA_MOUNTED.equals(state));

        if (externalWritable)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex)?
                                                        playlist.getItem(itemIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        Toast.makeText(this,getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }

                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        Intent intent = new Intent(this,SetRingtoneService.class);
                        intent.putExtra(
                                "com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER",
                                                                playlist.folder);
                        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE",
                                                                    soundType);
                            startService(intent);
                    }

                }

                else
                {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int alarmSoundType)
	{
		int displayNameRes = 0;

		switch (alarmSoundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				displayNameRes = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				displayNameRes = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				displayNameRes = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + alarmSoundType);
			}
		}

		return getString(displayNameRes);
	}

	/**
	 * The item is read from the adapter, so nothing is sent when the adapter is not set yet or the
	 * service is not bound, though the playlist's current index still moves.
	 */
	private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null? (AudioItem) adapter.getItem(itemIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
			playTrackIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", itemIndex);
			startService(playTrackIntent);

	        // Clearing the view makes the next refreshPlaybackUi take the new title from the
	        // service.
	        trackTitleView = null;

	        // If the service is not bound yet, it is bound with the same intent;
	        // onServiceConnected then refreshes the UI, so refreshPlaybackUi is skipped here.
	        if (!serviceBound)
	        {
	            serviceBindRequested = true;
	            bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	            return;
	        }

	        refreshPlaybackUi();
		}
    }

	/**
	 * Brings the audio service's playlist in line with a newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist does not match but isSameAs the new one, the current index
		// is carried over. The service's saved index is kept if it still points at the service's
		// current item; otherwise that item is looked up in the new playlist by item, then by URL.
		// For example, saved index 4 pointing at X while Y plays becomes Y's index in the new
		// list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkLoaded();
				// matches compares with the playlist field; both callers pass that same field as
				// newPlaylist.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A different playlist is playing.
						return;
					}

					int savedIndex = servicePlaylist.getCurrentIndex();
					if (savedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							savedIndex = newPlaylist.indexOf(currentItem);
							if (savedIndex == -1)
							{
								savedIndex = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							savedIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(savedIndex))
					{
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}

				// Carry over the current player state.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist, which then simply receives this one.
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

			if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action)) {}

			else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Registered in onStart for the service's state, now-playing text, position, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this playlist, so events
            // from another playlist do not change this screen.
            if (!isPlayingPlaylist()) { return; }

            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
            {
                String nameOfState = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

                // The STATE extra holds the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(nameOfState))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, resets the seek bar and time to zero,
                        // and stops the blinker so the time stays visible.
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title, except when it already shows the
                        // no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes the title and time and restarts the per-second updater
                        // through refreshPlaybackUi.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused starts the time blinker; the next Preparing, Playing or Stopped
                        // state stops it and makes the time visible again.
                        if (timeBlinker != null) { timeBlinker.start(); }
                        break;
                    }

                    default: break;
                }

                // The adapter is notified after every state change, so the rows are redrawn with
                // the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }

            }

            else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra drives the seek bar when one exists, and the time text in
                // both branches.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            }

            else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                            intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, an incoming text blanks the title unless it already shows
                    // no_track, matching the Stopped case above.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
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
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	/**
	 * LOADED and EXPANDED both install the manager's last playlist with repeat OFF and the saved
	 * order, sync it into the service and redraw the list; LOADED also saves it back and refreshes
	 * the controls, while EXPANDED ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean currentIsPlaying = false;

				// Decided before the playlist field is replaced: the service counts as on this
				// playlist if it has none or has the old one.
				if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)))
				{
					currentIsPlaying = true;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlaylistMode();

				Playlist loadedPlaylist = Radio107711_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;

					syncServicePlaylist(playlist);

					updatePlaylistView();
					// Saved again so the manager's file holds the order and repeat mode set here.
					savePlaylist();

					if (currentIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null) { timeBlinker.start(); }
					}

				}

			}

			else if ("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no saved playlist until it gets expanded.

				expandPlaylist();
			}

			else if ("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentIsPlaying = false;

				if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)))
				{
					currentIsPlaying = true;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlaylistMode();

				Playlist loadedPlaylist = Radio107711_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					if (currentIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}

				startRefreshAnimation();
			}

			else if ("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}

			else if ("com.fenvanix.japanese.Radio107711.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					// Only an expansion error changes the UI, by collapsing the refresh view; load
					// and save errors leave the screen as it is.
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							startRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}

				}

			}

		}

	}

    /**
     * Reconciles the cache service's per-URL state with the playlist on a background thread and
     * redraws the list in onPostExecute when anything changed; it reads the owning activity
     * through its activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio107711 activity;

        @Override
        protected final Object doInBackground(Object args[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean anyChanges = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean useCache = CacheSettings.isCachingAllowed();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, pinned and downloaded entries are checked against the
                // files on disk, queued ones are started when auto-download is on, stale PLAYING
                // or STREAMING states become STOPPED, and the current track gets PLAYING,
                // STREAMING or PAUSED from the service.
                if (activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem loadedItem = playingPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        boolean isCurrent = audioItem.isSameAs(loadedItem);

                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A pinned entry loses its downloaded mark when caching is off or its
                            // file is gone.
                            if (cacheItem.pinned) {
                                if (!(useCache && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED entry is confirmed when caching is on and
                                // its file exists, else reset to NONE; either way it counts as a
                                // change.
                                if (useCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are started only when auto-download is on and the
                            // item is a downloadable non-stream.
                            if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                    activity.audioCacheService.downloadIfMissing(audioItem.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                // Only the current track of the playing playlist may stay PLAYING
                                // or STREAMING; every other such entry becomes STOPPED.
                                activity.audioCacheService.setState(url,
                                        CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }

                        if (playingPlaylist && isCurrent) {
                            CacheItem.CacheState nextState;

                            if (activity.audioService.isPlaying()) {
                                nextState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                // A current track that is neither playing nor paused keeps
                                // whatever cache state it had.
                                if (!activity.audioService.isPaused()) continue;
                                nextState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setState(url, nextState);
                            anyChanges = true;
                        }
                    }
                } else {
                    // Without the player only the pinned and downloaded checks run; queued and
                    // playing states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String url = audioItem.url;
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.pinned) {
                                if (useCache && activity.isCachedFileAvailable(cacheItem.filePath)) continue;
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (useCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanges = true;
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object boolVar)
        {
            Boolean result = (Boolean) boolVar;

            // A cancelled task or a missing list skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Group ids identify the chosen action in onContextItemSelected, while the item id carries the
     * track index.
     */
    private static final int MENU_GROUP_RINGTONE = Menu.FIRST;
    private static final int MENU_GROUP_NOTIFICATIONS = Menu.FIRST+1;
    private static final int MENU_GROUP_ALARMS = Menu.FIRST+2;
    private static final int MENU_GROUP_SHARE = Menu.FIRST+3;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Background colour for the music controls, taken from the toolbar image's vibrant swatch.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle; saved across rotation and compared with no_track when the
     * player stops.
     */
    private String statusText;

    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved on rotation and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the info dialog, filled by fillTrackInfo and saved across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and saved so a
     * rotation resumes the fetch.
     */
    AudioItem pendingTrackItem;

    /**
     * The fetch behind the progress dialog, kept so it can be cancelled.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Stream URL that isNewHtml rejects, so its stats are not fetched; saved and restored across
     * rotation.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must come from Radio107711_PlaylistManager rather than straight from
     * resources; it also enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh launch; cleared once updatePlaylistView or onServiceConnected has
     * had the chance to auto-play.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh view should be expanded but the menu item did not exist yet.
     */
    private boolean refreshNeedsStart;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item in the menu.
     */
    private boolean refreshVisible;
    private CacheSyncTask cacheTask;
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheLoader infoLoader;

    /**
     * -1 until onCreate reads the station id; used for the station-name share fallback.
     */
    int stationId = -1;

    // Request code and track index of a pending ringtone/notification/alarm request.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

	private Toast toast = null;
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    /**
     * These flags gate the context-menu entries; populateItemContextMenu and onContextItemSelected
     * both check them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the time blinker: each tick shows the time when true and hides it when false, then
     * flips the flag.
     */
    private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity on its thread, so every runnable posted to it runs on that thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none; consumed after one use.
	 */
	private int autoPlayTrack = -1;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /********************************
    * START: AUDIO SERVICE LIFECYCLE
    ********************************/

    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so a second bind is not requested before the connection
     * arrives.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service, which is read here and kept in
            // audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null) { timeBlinker.start(); }
            }

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSameAs ours replaces the local object, so
				// both sides share one instance and its current index; a missing or empty one
				// receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
				}

				// A requested track wins over the generic auto-play, and both flags are consumed.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					// Same rule as updatePlaylistView: index 0 plays if the service is stopped, or
					// paused on another playlist.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}

			}

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) { serviceBound = false; }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Radio107711_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /******************************
    * END: AUDIO SERVICE LIFECYCLE
    ******************************/

    // Blinks the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(timeBlinkVisible?
                            View.VISIBLE : View.INVISIBLE); timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // With a seek bar it reposts itself on the seek bar, without one on
                // currentTimeView; in both cases it stops once the service is no longer playing.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // The -1 position is also written to the seek bar in this branch while the
                        // time shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static boolean enabledFlag() { return enabled; }

}
