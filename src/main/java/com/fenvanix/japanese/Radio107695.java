/*
 * Runs a radio screen that lists playlist tracks in a RecyclerView and drives playback through a
 * bound AudioService. The playlist is built from resource arrays, or loaded and expanded by
 * Radio107695_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver;
 * syncServicePlaylist then passes each new playlist to the service. AudioServiceReceiver carries
 * playback state back to the title, the time label and the buttons, but only while the service
 * plays this screen's playlist. Track info is fetched by background tasks that start when the
 * progress dialog is prepared. Ringtone requests wait in two pending fields while permissions are
 * asked.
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
 * Acts as its own click listener for the control buttons, and as the adapter's item-click and
 * context-menu listener. Row taps therefore come back through onItemClick, and long presses come
 * back through populateItemContextMenu and onContextItemSelected.
 */
public class Radio107695 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean verbose = true;

    /**
     * Ids for the managed dialogs. showDialog with one of these ids reaches onCreateDialog once,
     * and onPrepareDialog on every show, until removeDialog discards the cached instance.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Each permission code serves two purposes. It is the pending request type stored in
     * pendingPermissionType, and it is the request code passed to requestPermissions.
     * onRequestPermissionsResult can therefore map a result straight back to a ringtone type.
     * These codes share values with the dialog ids, but the two sets are never compared with each
     * other.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, which onActivityResult matches when that
     * screen returns.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Holds a ringtone request while permission dialogs are open: the PERMISSION_REQUEST_* type
     * and the playlist index. -1 in either field means nothing is pending. Every path that
     * finishes, refuses or cancels a request puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneIndex = -1;
    int stationId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    /**
     * Name of the shared-preferences file that getPrefs opens for REPEAT_MODE and PLAYLIST_MODE.
     * The list position and player state go to getPreferences instead, a separate per-activity
     * file.
     */
    private final static String SETTINGS_FILE_NAME = "com.fenvanix.japanese.AudioActivity";
    /**
     * File name given to the playlist manager for load, save and expand. It must be the same in
     * all three so a saved expansion can be loaded later.
     */
    protected static final String PLAYLIST_FILE_NAME = "Radio107695_playlist.json";
	/**
	 * Cache file names used by cacheConnection. The shared one is merged in first, and then this
	 * screen's own file is selected.
	 */
	protected static final String CACHE_FILE_NAME = "audio_cache.dat";
	protected static final String SAVE_CACHE_FILE_NAME = "Radio107695_cache.dat";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index of a track to start once both a playlist and the service exist. It comes from the
     * launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of onServiceConnected or
     * refreshList runs with both present consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start automatically, once.
     */
    private boolean autoPlayOnStart;
    private MenuItem refreshMenuItem;
    /**
     * refreshing records a request to show the refresh progress before the menu item exists;
     * onCreateOptionsMenu honours it later. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean refreshing;
    private boolean needRefreshAction;
    /**
     * Set while the framework retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set once the audio connection reports the service. serviceBinding is set as
     * soon as bindService is called. onStart checks both to avoid a second bind, and onStop checks
     * both to decide whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * nowPlayingTask is dropped when the cache service disconnects. metadataTask is cancelled and
     * dropped in onStop.
     */
    private CacheLoader nowPlayingTask;
    private CacheSyncTask metadataTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches for the context menu and its handlers. With these starting values,
     * populateItemContextMenu adds only the track-info and share entries. onContextItemSelected
     * checks the same switches again before it acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * button and by cancel, and it is saved so a recreated activity knows to keep the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist is expanded by the playlist manager rather than built from resources.
     * It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Shared checker that isParentReachable asks with this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean timeBlinkVisible = false;
    private TextView trackTitleView;
    /**
     * Handler created with the activity on the main thread. Track-info callbacks post through it,
     * so they can touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. onPrepareDialog reads them, and onSaveInstanceState
     * stores them, so the dialog can be rebuilt with the same text after recreation.
     * trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the track whose info is being fetched, and pendingTask is the running
     * fetch. Both are cleared when the fetch ends or is cancelled. A non-null pendingTrackItem is
     * saved so that a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * URL of the most recent track whose info lookup returned nothing. isNewTrackInfo compares
     * against it so the same lookup is not repeated. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored. The stopped state compares it with the no_track string.
     */
    private String statusText;

    /**
     * Hook called by the base activity to install this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick toggles the time label between visible and invisible, which makes the label blink.
     * It starts when playback is paused. stopBlinking stops it and leaves the label visible, so
     * the blink never leaves the time hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the time label, and the seek bar if one was found, from the service's position. A
     * position of -1 shows "0:00". The runnable posts itself again one second later only while the
     * service is playing, so the loop ends by itself on pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the bound AudioService. It then brings the UI up to date, shares this screen's
     * playlist with the service, and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder hands the service over through serviceRef; get() may yield null,
            // which is why every later use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding is not cleared here. onStop clears both flags together when it
            // unbinds.
            serviceBound = true;

            updatePlaybackUi();

            // The paused state shows no progress updates, so the blinking label stands in for it
            // right after binding.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Decides which playlist instance both sides use. If the service has no tracks, it
            // takes ours. If the service already holds the same playlist, we adopt the service's
            // instance, so the current index and state are shared rather than copied. If it holds
            // a different playlist, it is left untouched, and that different playlist keeps
            // playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                    PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (radioAdapter != null) {
                        radioAdapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track index takes priority over the plain start request, and both
                // flags are cleared once either one is handled. For example, a notification that
                // carries AutoPlayTrack=3 plays track 3, whatever autoPlayOnStart says.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // A start request does not interrupt the service while it is playing, or while
                    // it is paused on this same playlist. Only a stopped service, or one paused on
                    // some other playlist, starts track 0.
                    if (audioService.isStopped() || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the audio cache. It merges the shared cache file into the service, then selects this
     * screen's own file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.mergeCache(CACHE_FILE_NAME);
			audioCacheService.selectCache(SAVE_CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            // A disconnect also drops the now-playing task reference, so that no task outlives the
            // service it worked with.
            nowPlayingTask = null;
        }
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every broadcast this screen listens to is registered through this local manager in
        // onStart, and unregistered in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107695_activity_title);

        // Puts the radio control bar into the music_controls slot. With the inflated id set to
        // NO_ID, the inflated root keeps the id from its own layout instead of taking one from the
        // stub. If inflation yields nothing, the slot is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlView = viewStub.inflate();
            if (controlView == null) {
                viewStub.setVisibility(View.GONE);
            }

        }

        // The buttons are looked up only if they are not yet known, because updatePlayPauseButtons
        // may already have found them. A layout without a button simply leaves that field null,
        // and every use checks for that.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler. Unlike the buttons, this lookup is used without a
        // null check, and later code calls recyclerView.getAdapter directly.
        recyclerView = findViewById(R.id.recycler);
        // Improves performance
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not yet chosen"; the id then comes from StationInfo and is used again to
        // pick the station name for sharing.
        if (stationId == -1) {
            stationId = StationInfo.getStationId(this);
        }

		boolean fromNotification = false;
        // Set when the saved state shows or was fetching track info
        boolean restoringTrackInfo;

        // Restores everything onSaveInstanceState wrote, using the same keys. A saved pending
        // track means a fetch was running, so it is treated like a visible dialog when choosing
        // the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last status text again at once, before the service reconnects with fresher
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // "StartProgressWhenActionReady" carries the refreshing flag, so a refresh started
            // before recreation shows its spinner once the menu is rebuilt.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

		Intent intent = getIntent();
		if (intent != null) {
			// Track index to automatically play when the playlist loads (used by notification)
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the home screen gives no saved state and fromNotification false,
        // so auto-play is set. A rotation, or a notification tap, leaves it off.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // There are three cases. If the manager is idle and the playlist needs expansion, it is
        // loaded from file. If the manager is idle and no expansion is needed, the playlist is
        // built here from resource arrays and shown at once. If the manager is busy loading or
        // expanding, nothing is started, and the playlist arrives later through
        // PlaylistManagerReceiver.
        if (!Radio107695_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio107695_track_types, R.array.Radio107695_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A plain start asks for a saved playlist no older than 86400000 ms, which is 24
                // hours. A recreation that is showing or fetching track info passes 0 instead.
                boolean forceRefresh = (!showingTrackInfo) && (!restoringTrackInfo);
                loadPlaylist(forceRefresh ? 86400000L : 0L);
            }
            else {
                // Built with the same base path, source, order, repeat mode and id as in
                // expandPlaylist. Playlists from either route therefore carry the class name as
                // their id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = "Radio107695/radio_playlist_480839_504518_107695";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio107695_track_files,
                        R.array.Radio107695_track_titles, R.array.Radio107695_track_descriptions,
                        R.array.Radio107695_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The order comes from the saved PLAYLIST_MODE preference when one exists. The
                // repeat mode always starts OFF here.
                resourceExpander.order = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes whether the playlist is
            // expandable. A recreation keeps the flags it restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107695_track_types,
                        R.array.Radio107695_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner. If the menu is not built yet,
            // this just sets refreshing.
            if (Radio107695_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
		}

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to resolve the colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
        // The request code is the ringtone type that was stored when permission was asked. A grant
        // goes on to setAsRingtone with the saved index. A denial, or an empty result from a
        // cancelled request, does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes that do not belong to this screen go to the base class. The pending fields
            // below are still reset.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
	    }

		// Clearing after every result means a later grant cannot reuse an old index.
		pendingPermissionType = -1;
		pendingRingtoneIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework caches each dialog created here until removeDialog is called. The progress
        // dialog is removed after every fetch, so each showDialog rebuilds it and runs
        // onPrepareDialog again.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.audio_track_info, null);
                // Kept so that onPrepareDialog and onSaveInstanceState can reach the dialog's
                // fields and scroll view.
                trackInfoView = view;
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both the OK button and cancel clear the flag, so a later save
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));

                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner interrupts the running fetch and forgets the
                        // pending track. The dialog is removed so the next request creates a fresh
                        // one. A late callback from the cancelled task would find pendingTask
                        // already null.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section has a heading, a rule and a text. All three are shown together when the
            // field is non-empty and hidden together otherwise. For example, a stream with
            // shoutcast stats shows the title, shoutcast and description sections, and hides
            // artist, album and year, because setTrackInfo sets those to "".
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView artistTitle = trackInfoView.findViewById(R.id.title_text);
                    if (artistTitle != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        artistTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistTitleLabel  = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTitleRule  = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistTitleLabel != null) {
                            artistTitleLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistTitleRule != null) {
                            artistTitleRule.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistTitleLabel != null) {
                            artistTitleLabel.setVisibility(View.GONE);
                        }
                        if (artistTitleRule != null) {
                            artistTitleRule.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitleLabel  = trackInfoView.findViewById(R.id.album_heading);
                    View albumTitleRule  = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumTitleLabel != null) {
                            albumTitleLabel.setVisibility(View.VISIBLE);
                        }

                        if (albumTitleRule != null) {
                            albumTitleRule.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumTitleLabel != null) {
                            albumTitleLabel.setVisibility(View.GONE);
                        }
                        if (albumTitleRule != null) {
                            albumTitleRule.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View songYearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View songYearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView songYearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (songYearLabel != null) {
                            songYearLabel.setVisibility(View.VISIBLE);
                        }

                        if (songYearRule != null) {
                            songYearRule.setVisibility(View.VISIBLE);
                        }

                        if (songYearText != null) {
                            songYearText.setText(trackInfoYear);
                            songYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (songYearLabel != null) {
                            songYearLabel.setVisibility(View.GONE);
                        }
                        if (songYearRule != null) {
                            songYearRule.setVisibility(View.GONE);
                        }
                        if (songYearText != null) {
                            songYearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }

                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text. Without the post, scrollTo on an unmeasured view would not
                            // reach the saved offset. The offset is restored only when a
                            // description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                    else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Picks the lookup for the pending track. Streams use StreamInfoTask, unless their URL
            // is the last one that failed. Assets use AssetInfoTask on an opened file descriptor.
            // Other URLs use UrlInfoTask. Every path ends by removing this dialog.
            case PROGRESS_DIALOG: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isStream()) {
                        if (isNewTrackInfo(trackItem.url)) {
                            // The track is stored again so that a save during the fetch keeps it,
                            // even though it is the same reference.
                            pendingTrackItem = trackItem;
                            final StreamInfoListener shoutcastListener = new StreamInfoListener() {
                                @Override
                                public void onStreamInfoReceived(final ShoutcastStats stats) {
                                    // A null or empty result records the URL in lastBadHtml, so the next
                                    // request for the same stream skips the lookup. lastBadHtml is
                                    // volatile because these callbacks may run off the main
                                    // thread.
                                    if (stats == null || stats == ShoutcastStats.empty()) {
                                        lastBadHtml = trackItem.url;
                                    }

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfoDialog(trackItem, stats);
                                            }
                                        });
                                    }
                                }
                            };

                            // pendingTask is stored before execute, so that cancelling the spinner
                            // can reach the task.
                            StreamInfoTask task = new StreamInfoTask(shoutcastListener);
                            pendingTask = task;
                            task.execute(trackItem.url);
                        }
                        else {
                            showTrackInfoDialog(trackItem, ShoutcastStats.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        final TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoReceived(String artist, String title, String album, int year) {
                                // A year of 0 or less becomes an empty string, which hides the
                                // year section. For example, 1999 gives "1999" and 0 gives "".
                                TrackInfo info = new TrackInfo();
                                info.title = title;
                                info.album = album;
                                info.artist = artist;
                                info.year = (year > 0 ? String.valueOf(year) : "");
                                onAssetInfoReady(trackItem.url, info);
                            }

                            @Override
                            public void onError() {
                                onAssetInfoReady(trackItem.url, null);
                            }

                            // Shared by the success and error callbacks. It records a failure in
                            // lastBadHtml, then posts to the main thread. There it removes the
                            // spinner, clears the pending state, and shows either the filled info
                            // dialog or a "no metadata" alert.
                            void onAssetInfoReady(String url, final TrackInfo info) {
                                if (info == null) {
                                    lastBadHtml = trackItem.url;
                                }

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            pendingTask = null;
                                            pendingTrackItem = null;

                                            if (info != null) {
                                                trackInfoTitle = info.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                                // Asset and URL lookups have no shoutcast stats or
                                                // description, so those are blanked. That keeps
                                                // values from an earlier stream out of the dialog.
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = "";
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                            else {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(Radio107695.this);
                                                alert.setTitle(R.string.track_no_info_title);
                                                alert.setMessage(getString(R.string.track_no_metadata_found, trackItem.title));
                                                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });
                                                alert.setIcon(android.R.drawable.ic_dialog_alert);
                                                alert.show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Assets sit under the playlist folder when one is set. For example,
                        // folder "music" and url "a.mp3" open "music/a.mp3". A null or empty
                        // folder opens the url as given.
                        String url = trackItem.url;
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataListener);
                            pendingTask = task;
                            try {
                                String path = url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor. That path clears the pending state and
                                // shows the track_no_metadata_file alert.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);

                                            AlertDialog.Builder alert = new AlertDialog.Builder(Radio107695.this);
                                            alert.setTitle(R.string.track_no_info_title);
                                            alert.setMessage(getString(R.string.track_no_metadata_file, trackItem.title));
                                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });
                                            alert.setIcon(android.R.drawable.ic_dialog_alert);
                                            alert.show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask task = new UrlInfoTask(metadataListener);
                            pendingTask = task;
                            task.execute(trackItem.url);
                        }
                    }
                }
                else {
                    // No pending track, for example after the fetch state was lost. The spinner is
                    // removed and an alert reports the external storage state.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);

                                AlertDialog.Builder alert = new AlertDialog.Builder(Radio107695.this);
                                alert.setTitle(R.string.track_no_info_title);
                                alert.setMessage(getString(R.string.track_no_metadata_path, Environment.getExternalStorageState()));
                                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                alert.setIcon(android.R.drawable.ic_dialog_alert);
                                alert.show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs on the stream callback's thread. It clears the pending state right away, then posts the
     * dialog swap to the main thread. setTrackInfo fills the fields before showDialog, because
     * onPrepareDialog reads them.
     */
    private void showTrackInfoDialog(final AudioItem trackItem, final ShoutcastStats stats) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(trackItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfo(trackItem.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem trackItem, ShoutcastStats stats) {
        String shoutcastText;
        // A stats object counts as real only if it is non-null and is not the shared empty
        // instance. The comparison is by reference.
        if ((stats != null) && (stats != ShoutcastStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // A stream description is appended after a blank line. For example, title "Jazz" with
            // description "Live" gives "Jazz", two line separators, then "Live". An empty
            // description leaves just the title.
            trackInfoTitle = stats.getDescription().length() > 0 ?
                    trackItem.title + lineSeparator + lineSeparator + stats.getDescription() : trackItem.title;
            // Five lines separated by the platform line separator: online/offline (online
            // not 0 means online), current/unique listeners, peak, max, bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        }
        else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year, so those sections are blanked and the dialog
        // hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Colours the control icons and the title and time text. A themeColor of -1 means the colour
     * is resolved from the toolbar theme; if that theme does not resolve, the previous
     * toolbarThemeColor is kept. Any other value is used as given. toolbarTintColor starts as the
     * theme colour and is replaced by the theme's alternate tint when the theme resolves.
     */
    private void applyToolbarTheme(int themeColor) {
        int newColor = themeColor;
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeId));
                toolbarThemeColor = newColor;
            }
        }
        else {
            toolbarThemeColor = newColor;
        }

        toolbarTintColor = toolbarThemeColor;

        int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, themeId), toolbarThemeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        view = findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells whether a URL is worth a lookup. It returns false for null, and for the URL whose last
     * lookup failed.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Starting colours, used until the theme or a toolbar swatch replaces them.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTintColor = -536870913;
    private int toolbarColor;

    /**
     * rgb of -1 means there is no swatch, and the control bar background is left alone. The tint
     * is applied either way, and a tintRgb of -1 makes applyToolbarTheme resolve the colour from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int tintRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(tintRgb);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107695_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The return from the write-settings screen is judged by checking canWriteSettings
			// again, not by resultCode. If the permission is now granted and a request is pending,
			// the flow goes on to the storage step. Otherwise the pending request is dropped.
			case ACTION_MANAGE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingRingtoneIndex != -1)) {
						requestStoragePermissionAndSetRingtone(pendingPermissionType, pendingRingtoneIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingRingtoneIndex = -1;
				}
			}
		}

		// The base class sees every result, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The first step for a ringtone when system settings cannot be written. It stores the request
     * and asks the user. OK opens the system write-settings page for this package, and
     * onActivityResult resumes from there. Any other button, or cancel, drops the request.
     */
    private void requestWriteSettingsPermission(int type, final int itemId) {
        pendingPermissionType = type;
        pendingRingtoneIndex = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.japanese"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The storage step of a ringtone request. If storage is already granted, the sound is set at
     * once and the request is cleared. If not, the user sees a rationale dialog first when the
     * platform asks for one; otherwise the system prompt opens directly. Either way,
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionAndSetRingtone(int type, final int itemId) {
        pendingPermissionType = type;
        pendingRingtoneIndex = itemId;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The pending type doubles as the request code, so the result
								// callback can tell ringtone, notification and alarm apart.
								ActivityCompat.requestPermissions(Radio107695.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingRingtoneIndex = -1;
								break;
							}

							default: {
								pendingPermissionType = -1;
								pendingRingtoneIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRingtoneIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Types other than the three known ones fall through without action, and the pending
			// fields are still cleared.
			switch (type) {
				case PERMISSION_REQUEST_SET_RINGTONE: {
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_SET_NOTIFICATION: {
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_SET_ALARM: {
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingRingtoneIndex = -1;
		}
    }


    /**
     * One listener serves both buttons and tells them apart by the which value. Cancelling with
     * back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is switched off, the share item is taken out of the inflated menu rather
        // than just hidden.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for showRefreshAction and hideRefreshAction. If a refresh
        // started before the menu existed, refreshing is true, and the spinner is shown now.
        // Without the refresh action, the item is removed and the reference is cleared, so the
        // show and hide calls skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // selected decides whether the item counts as handled here. The shuffle cases change the
        // mode but leave it false, so the base class also sees those items and its answer is
        // returned.
        boolean selected = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                selected = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.Order.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            }

            // The scroll position is saved first, so the list can return to it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                selected = true;
                savePlayerState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Share text is chosen in order. First comes the service's now-playing text plus the
            // current item's shareable URL. Next comes this playlist's current item, formatted by
            // getNowPlayingText. Last comes "listening to" with the station name. For example, a
            // stopped service and a playlist with no current index share the station name.
            case R.id.share: {
                selected = true;

                String shareText = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        // A title equal to the no_track string is treated as no title, so it never
                        // ends up in the shared text.
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }

                if (shareText.length() == 0) {
                    String radioName = StationInfo.getStationName(this, stationId);
                    shareText = getString(R.string.listening_to, radioName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            }

            // The stop action is sent as a service intent built from the bound service's own
            // action name and class.
            case R.id.stop: {
                selected = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
        }

        if (!selected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // In every group the menu item id carries the playlist index of the track, as set up by
        // menu.add(group, selectedIndex, ...). The group id selects the action. Groups 1, 2, 3, 4
        // and 6 are the ones added in populateItemContextMenu.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // Groups 1 to 3 first make sure system settings can be written, then ask for
                    // storage. A refusal at either step leaves the sound unchanged.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                        }
                        return true;
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                        }
                        return true;
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(PERMISSION_REQUEST_SET_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                        }
                        return true;
                    }
                    break;
                }

                case 4: {
                    // Shares the pressed row rather than the playing track. An empty text falls
                    // back to the station name. A missing playlist or item shows a toast, and no
                    // share starts.
                    if (shareAllowed) {
                        Intent intent = null;


                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String radioName = StationInfo.getStationName(this, stationId);
                                    shareText = getString(R.string.listening_to, radioName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Only stores the track and opens the spinner. The fetch itself starts in
                // onPrepareDialog for PROGRESS_DIALOG. The item counts as handled even when the
                // playlist or item is missing.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    return true;
                }

                // Downloads a non-stream track and plays it when done. The play request travels
                // inside a PendingIntent, together with a second PendingIntent that reloads
                // PLAYLIST_FILE_NAME, so the service can rebuild the playlist if needed.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if ((track != null) && track.isDownloadable() && (!track.type.isStream())) {
                            // Separate request codes from RequestCodeGenerator.next() keep the play and
                            // load PendingIntents distinct. With a shared code and an equal
                            // intent, PendingIntent.getService would return the existing one with
                            // its old extras.
                            int requestId = RequestCodeGenerator.next();
                            Playlist current = playlist;
                            String title = track.title;

                            // Extras given to the play intent: the track index, player type 3,
                            // this playlist's id, the playlist manager's action prefix, and a
                            // non-empty title when the track has one.
                            Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                            if (current != null) {
                                playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", current.id);
                            }

                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio107695_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio107695_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILE_NAME);
                            int loadRequestId = RequestCodeGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestId, loadIntent, 0);
                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Without one, the same
                                // download is requested by starting AudioCacheService with a
                                // DOWNLOAD intent that carries the URL, the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url, false, true,
                                            pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                                    intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }

                    break;
                }

                // Same download path as group 11, but without autoplay. A bound service uses
                // downloadIfMissing, so a file already in the cache is not fetched again.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if ((track != null) && track.isDownloadable() && (!track.type.isStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfMissing(track.url);
                            }
                            else {
                                Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                                intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }

                    break;
                }

                // Cancelling a download needs the bound cache service. With no binding, the case
                // breaks without any effect.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);

                            return true;
                        }
                    }

                    break;
                }

                case 14:
                case 15: {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                // Pause (16), stop (17) and reset (18) act only when the service holds this same
                // playlist and the pressed row is its current track. Each one first sets player
                // type 3 and turns caching off on the service.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                }

                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                }

                // Resets playback progress to 0 for the pressed track. For the current track it
                // also clears the service's current track. Otherwise it does this only when a
                // cache service is bound. The rows are redrawn afterwards so they show the reset.
                case 18: {
                    boolean sync = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);

                            audioService.clearCurrentTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItem(itemId).url, 0);
                            }
                            sync = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItem(itemId).url, 0);
                            sync = true;
                        }

                        if (sync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file for the pressed track, either directly or by starting
                // AudioCacheService with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.url);
                            }
                            else {
                                Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }


                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Any known group that breaks instead of returning still reports the item as handled.
            // Only unknown groups reach the base class.
            return true;
        }

        // An item id of -1 carries no playlist index, so the base class handles it.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

		// The preferred player type is read again on every start, in case it changed while the
		// screen was hidden.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while the first is pending. Both flags are reset only
		// in onStop, after a completed or pending bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.START", null,
				this, AudioService.class);
			playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // The receivers are created and registered here and removed in onStop. Playback, ringtone
        // and playlist broadcasts therefore reach this screen only between onStart and onStop. The
        // null checks stop a second registration of the same receiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Brings the buttons and time up to date at once if the service is already bound, for
        // example when returning from another screen.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to file when the screen leaves view, unless the
        // manager is already saving or expanding it.
        if (playlistExpandable && !Radio107695_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

        // Unbinds even a bind that has not connected yet. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi set the title again. That
        // method writes the title only when this field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
		// A fetch still running is interrupted, so its callback does not try to show dialogs on a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		// The blink runnable is stopped so that it no longer touches the time label.
		if (blinkTask != null) {
			blinkTask.stop();
		}

        audioService = null;

        super.onDestroy();
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The pending track is saved only while a fetch is running. onCreate reads its presence as
        // "track info was being fetched".
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so a rotation keeps the reader's place
        // in a long description.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // The refreshing flag is saved under "StartProgressWhenActionReady", so a spinner
        // requested before recreation appears once the menu exists again.
        savedState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
		super.onResume();
    }

    @Override
    protected void onPause() {
		super.onPause();

        // The list position and player state are stored whenever the screen loses focus, so
        // refreshList can scroll back to them.
        savePlayerState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

		// When coming back to an expandable playlist, the manager's status decides the next step.
		// After an expansion, the playlist is expanded again. After a save, the file is loaded
		// with a 24-hour (86400000 ms) maximum age. Other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio107695_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the request in order: external storage must be mounted, a playlist must exist, the
     * index must be valid, and the item must not be a stream. A phone ringtone is also refused on
     * a device without telephony, while notification and alarm sounds are allowed there. Each
     * refusal shows a toast. A request that passes is handed to SetRingtoneService with the item,
     * the playlist folder and the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives null here rather than an exception from getItem, and
                // leads to the could_not_get_selected_item toast.
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasPhoneService()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quick repeated calls replace the text on screen rather than queue
     * several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * current one and goes to the service. A failed load starts an expansion. An expansion error
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the playlist this screen showed until now. A service with no playlist counts as
                // a match, while an unbound service does not.
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio107695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat mode starts OFF on every load. The order follows the saved
                    // preference, or else the current playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded playlist is written back, so its new order and repeat settings
                    // are kept in the file.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio107695_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager has no playlist to offer, so a
                // failed expansion does not leave it spinning.
                hideRefreshAction();
            }
            else if ("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvanix.japanese.Radio107695.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds an enum constant name. valueOf throws for a name that
                    // is not a PlaylistStatus constant, and loading and saving errors are left
                    // without visible effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates. Every action is ignored while the service plays
     * some other playlist, so another screen's playback never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // resets the time to 0:00. Playing refreshes everything. Paused shows the play
                    // button and starts blinking. Stopped resets the position, shows play, and
                    // clears the title unless it already reads no_track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change, so they can show which track is
                // active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra goes to the seek bar when one was found, and to the time
                // label in either case. A missing extra reads as 0, which shows "0:00".
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // After a stop, a fresh now-playing text is blanked unless the title already
                    // reads no_track. This keeps the cleared title from coming back. An empty or
                    // missing text shows no_track instead.
                    boolean override = false;
                    if (audioService != null) {
                        override = (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)));
                    }

                    if (override) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else {
                    setTrackTitle(getString(R.string.no_track));
                }
            }
            else if ("com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // There are three outcomes. If the service has no playlist, it simply receives the new
        // one. If the service plays a different playlist, one that neither matches nor is the same
        // as the new one, nothing is handed over. Otherwise the new playlist takes the service's
        // current track and playback state before it is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkLoaded();
                // playlist here is the field that the receiver has just set to newPlaylist.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is kept only if that index still points at
                    // the service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by URL. For example, if the playing track moved
                    // from 2 to 5 after expansion, the index becomes 5. A track that is not found
                    // gives -1 and leaves the new list's index unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(index),
                                    audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager to expand the resource tracks into a full playlist and save it to
     * PLAYLIST_FILE_NAME afterwards. The seed playlist is built with the same settings as in
     * onCreate. The PLAYLIST_EXPANDED branch of the receiver picks up the result through
     * getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.japanese.Radio107695.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio107695_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = "Radio107695/radio_playlist_480839_504518_107695";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // The seed is placed in the manager's shared slot before the service starts, because the
        // intent carries only resource ids and the file name, not the playlist.
        Radio107695_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107695_track_files);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107695_track_titles);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107695_track_descriptions);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107695_track_types);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the refresh spinner until the receiver hides it on expansion or error.
        showRefreshAction();
    }

    /**
     * The playlist to save goes through the manager's shared slot rather than the intent, so it
     * must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107695.PlaylistManager.action.SAVE",
                null, this, Radio107695_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Playlist saverPlaylist = playlist;
        Radio107695_PlaylistManager.setCurrentPlaylist(saverPlaylist);

        startService(intent);
    }

    /**
     * The age limit, in milliseconds, is passed to the manager. A file older than the limit may be
     * reported as not loaded, which leads to expandPlaylist through the receiver.
     */
    private void loadPlaylist(long ageInMillisecs) {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107695.PlaylistManager.action.LOAD",
                null, this, Radio107695_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
        startService(intent);
    }

    /**
     * Shows the current playlist. The adapter is created on the first call; later calls give the
     * existing adapter the new playlist. The list is then scrolled back to the row stored by
     * savePlayerState, row 0 if none was stored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio107695));
        }
        else {
            PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (radioAdapter != null) {
                radioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play here starts playback only when the service is stopped, or when it is
                // paused on a different playlist. The flags are cleared either way, so auto-play
                // is tried at most once.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!playlistMatches))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!playlistMatches))) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int selectedIndex) {
        if (selectedIndex < 0) {
            return;
        }

        playTrack(selectedIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Plays a row. This playlist's cursor moves first, and then the service gets the playlist and
     * a play intent for that index. Nothing is sent without a bound service, or when the adapter
     * has no item at the index. Clearing trackTitleView makes updatePlaybackUi write the new
     * title.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (radioAdapter != null) ? (AudioItem) radioAdapter.getItem(selectedIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", selectedIndex);

            startService(intent);

            trackTitleView = null;
            // If the binding has dropped, the same play intent is used to bind again, so that
            // onServiceConnected brings the UI up to date.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group picks the action, and its id
     * carries the row index for onContextItemSelected. The ringtone entry also needs telephony,
     * and only a valid index gets a menu.
     */
    @Override
    public void populateItemContextMenu(ContextMenu menu, final int selectedIndex) {
        if ((playlist != null) && (playlist.isValidIndex(selectedIndex))) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The time label is looked up once and cached. It stays unset until the layout contains it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. With a playlist
     * present, it also stores the playlist's playback state and current index. commit writes
     * synchronously, so the values are on disk before the screen goes away.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so the text can still be saved and
     * shown later.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play resumes this playlist at its current index, or at 0 when there is no playlist.
        // Pause and stop forward to the service. Previous and next control the service only while
        // it plays this playlist; otherwise they just move this playlist's cursor and redraw the
        // rows.
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Toggles between sequential and shuffle, using the same preference lookup as
            // getPlaylistMode, and shows a toast with the new state.
            case R.id.indicator_shuffle: {
                Playlist.Order mode = getPlaylistMode();
                if (mode == Playlist.Order.SEQUENTIAL) {
                    setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
            // playlist the mode counts as OFF, so the first tap asks for ONE_TRACK.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * True only when both this screen's playlist and the service exist, and the service holds the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service plays this screen's playlist. With a current track, it sets
     * the title once, shows the position (-1 as 0:00) and, while playing, starts the progress loop
     * one second later. Without a track it shows 0:00. The buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows. Exactly one of the two is visible whenever both buttons exist.
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blinking stops only once the time label has been found. In that case the label is left
     * visible, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Maps a RingtoneManager type to the name used in messages. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(resourceId);
	}

	/**
	 * Before Android 6.0 (API 23) there is no write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean gotPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gotPermission = Settings.System.canWrite(this);
		}

		return gotPermission;
	}

    /**
     * True only when the cache service is bound, the name is non-empty, and the service's path for
     * it exists on disk.
     */
    private boolean isCacheFileValid(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds "title (album, artist, track)" leaving out empty parts, followed by the URL for
     * streaming items. For example, title "A", album "B", artist "C" and no track give "A (B, C)".
     * With no title the URL alone is used. A non-empty result is wrapped in the listening_to
     * string; otherwise an empty string is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                // The "track" part of the text is the item's year field. For example, title "A",
                // artist "C" and year "1990" give "A (C, 1990)".
                String track = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasTrack = (track != null) && (track.length() > 0);

                nowPlayingText = title;
                if (hasAlbum || hasArtist || hasTrack) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist)  {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasTrack) {
                            nowPlayingText += ", " + track;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasTrack) {
                            nowPlayingText += ", " + track;
                        }
                    }
                    else if (hasTrack) {
                        nowPlayingText += track;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasShareableUrl())  {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    nowPlayingText = item.url;
                }
            }
        }

        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Applies a repeat mode to the service and to this playlist, and stores it under REPEAT_MODE.
     * A toast shows only when text is given, so menu changes, which pass null, stay silent.
     * Playlists built in this class still start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies the order to this playlist and to the service's playlist, which may be a different
     * object, and stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.Order mode, String toastText) {
        if (playlist != null) {
            playlist.order = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }


        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The stored PLAYLIST_MODE wins. Without it, the order comes from this playlist, then from the
     * service, and otherwise SEQUENTIAL. A stored name that is not an Order constant makes valueOf
     * throw.
     */
    private Playlist.Order getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.Order mode = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getOrder();
            }
            else {
                mode = Playlist.Order.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        boolean gotService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            gotService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return gotService;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * With the menu item present, the spinner expands now and the flag is cleared. Before the menu
     * exists, refreshing is set, so onCreateOptionsMenu expands the spinner once the item appears.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu build does not show a stale
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * Brings cache entries in line with the playlist and the service. A pinned entry loses its
     * pin unless caching is allowed and its file exists. A DOWNLOADED entry is pinned
     * under the same test, or reset to NONE. The loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean modifiedCache = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean cacheWifi = CacheSettings.isCachingAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, each entry's play state is also brought in line with the
                // service. Without the service, only the pin and download checks run.
                if (audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays some other playlist, currentItem is the empty item
                    // rather than a real track. The "not current" branches then apply to every
                    // entry.
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = playlist.size();
                    for (int i = 0; (i < playlistCount) && (!isCancelled()); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean isUrlCurrent = playlistItem.isSameAs(currentItem);

                            boolean isCached = audioCacheService.contains(url);
                            if (isCached) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean validFile = cacheWifi && isCacheFileValid(cacheItem.filePath);
                                    if (!validFile) {
                                        audioCacheService.setDownloaded(url, false);
                                        modifiedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = cacheWifi && isCacheFileValid(cacheItem.filePath);
                                    if (validFile) {
                                        audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    modifiedCache = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, a queued non-stream track that can
                                // be downloaded is fetched, unless it is already in the cache.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && (!playlistItem.type.isStream())) {
                                        audioCacheService.downloadIfMissing(playlistItem.url);
                                    }
                                }
                                else if (
                                        (state == CacheItem.CacheState.PLAYING) ||
                                                (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !isUrlCurrent) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        modifiedCache = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the entry as it is.
                            if (playing && isUrlCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setState(url, state);
                                    modifiedCache = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modifiedCache = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int playlistCount = playlist.size();
                    for (int i = 0; (i < playlistCount) && (!isCancelled()); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean isCached = audioCacheService.contains(url);
                            if (isCached) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean validFile = cacheWifi && isCacheFileValid(cacheItem.filePath);
                                    if (!validFile) {
                                        audioCacheService.setDownloaded(url, false);
                                        modifiedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = cacheWifi && isCacheFileValid(cacheItem.filePath);
                                    if (validFile) {
                                        audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    modifiedCache = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result reports whether any entry was changed, and onPostExecute reads it.
            return new Boolean(modifiedCache);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean modified = (Boolean) obj;
            boolean cacheChanged = modified;

            // A cancelled task skips the redraw. Rows are redrawn only when at least one entry
            // changed.
            if (!isCancelled()) {
                if ((cacheChanged) && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
