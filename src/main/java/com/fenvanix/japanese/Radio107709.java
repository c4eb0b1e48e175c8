/*
 * Shows a radio station list in a RecyclerView and drives a bound playback service from it.
 * onCreate either builds the playlist at once from string-array resources or asks the playlist
 * manager service to load or expand it; the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then
 * hand the result back to be adopted, synced with the playback service and shown. onStart binds to
 * AudioService and registers three local broadcast receivers, and onStop undoes both, so
 * broadcast-driven UI updates happen only between those two calls. Buttons, the options menu and
 * per-track context menus send action intents to the service. Setting a ringtone passes through a
 * write-settings step and a storage-permission step that share pendingRequestCode and
 * pendingTrackIndex, while track details are fetched in background tasks behind progress dialog 3
 * and shown in dialog 2.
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
 * Radio player showing its stations in a list view.
 */
public class Radio107709 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Delegates to the shared static parentChecker, passing this activity and the key "material";
     * the answer depends entirely on that checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One checker shared by every instance of this activity, since the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107709_activity_title);
    }

    /**
     * Yields "radio_event" on every call: the fixed string "Radio" is lowercased to "radio" and
     * "_event" is appended.
     */
    private static String getEventName() {
        String packageName = "Radio";

        return packageName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reads the string-array resource on each call; nothing is cached here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether to handle custom window colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * Fixed feature switches for this player.
     */

    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSupported() {
        return false;
    }

    /**
     * Used by the repeat indicator when there is no playlist yet, and by the playlist receiver,
     * which resets every loaded or expanded playlist to this mode.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Callers check for the service's -1 "no position" value themselves and show "0:00" instead of
     * passing it here.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /*
     * State storage.
     */

    AudioItem pendingItem;
    /**
     * Background task fetching details for pendingItem. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and cleared by showTrackInfo once a result arrives, so a
     * non-null value means a request is still running.
     */
    TrackInfoTask pendingTask;
    /**
     * hasNewHtml compares a stream URL against this; when they match, the Shoutcast statistics
     * request is skipped and empty statistics are shown at once. The value survives recreation
     * through the "LastBad7Html" key in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expansion by the playlist manager. It gates saving
     * in onStop and reloading in onRestart, and is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that didn't come from the notification. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, whichever first has both a
     * playlist and a service, and then set to false.
     */
    private boolean needsAutoPlay;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change
     * and cleared again in the next onPause.
     */
    private boolean configRetained;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last toolbar swatch color received; a -1 swatch leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Tint applied by applyToolbarColors to the play, pause and stop icons and to the title and
     * time texts.
     */
    private int themeColor;
    /**
     * Alternate tint derived from themeColor; it equals themeColor when no toolbar theme resolves.
     */
    private int themeAccentColor;
    /**
     * Read once in onCreate while still -1; it picks the station name used as the fallback share
     * text.
     */
    private int stationId;
    /**
     * Refreshed from the podcast preferences in every onStart; the constructor's STREAM value
     * covers the time before that.
     */
    private PlayerType playerMode;

    /*
     * Controls.
     */

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cached title view. onStop and playTrack set it back to null, which both forces a fresh
     * lookup and makes updateNowPlaying rewrite the title from the service on its next run.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast;

    /*
    * Status strings.
    */

    private String statusText;

    /*
     * Refresh action and related.
     */

    private MenuItem refreshItem;
    /**
     * True when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then. Saved with the instance state.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; saved and restored with the instance state.
     */
    private boolean refreshNeeded;

    /*
     * Playback service connection and related.
     */

    private boolean serviceBound;
    /**
     * Set just before bindService and cleared in onStop. Together with serviceBound it prevents a
     * second bind while one is pending, and tells onStop whether unbindService may be called.
     */
    private boolean serviceBinding;
    /**
     * Taken from the binder in onServiceConnected; null until then and again after onDestroy. A
     * disconnect clears only serviceBound, so this reference can outlive the connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection on connect. While null, the cache actions in the context menu fall
     * back to intents started on AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the receivers through it,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcast;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;

    /*
     * Recycler list view.
     */

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Seek bar looked up by resetProgress and cleared in onStop. While null, position updates
     * change only the time text.
     */
    private SeekBar progressBar;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance on connect,
     * or by the playlist manager's result on a loaded or expanded broadcast.
     */
    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It takes priority over
     * needsAutoPlay in both places that auto-play, and is reset to -1 once handled.
     */
    private int autoPlayIndex;

    /*
     * Cache loader.
     */

    private CacheLoader cacheLoader;

    /*
     * Context menu options.
     */

    private boolean ringtoneEnabled;
    /**
     * The ringtone, notification and alarm flags start false in the constructor and the share
     * flags true; each flag both adds its context menu entry and is checked again when that entry
     * is chosen.
     */
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /*
     * Pending permission request.
     */

    private int pendingRequestCode;
    /**
     * With pendingRequestCode, holds the ringtone request (1 ringtone, 2 notification, 3 alarm)
     * and the track it applies to while a settings screen or permission dialog is open; -1 in both
     * means nothing is pending.
     */
    private int pendingTrackIndex;

    /*
     * Track info dialog and related.
     */

    boolean trackInfoShowing;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved with the instance state and reapplied after
     * the dialog's layout; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * This and the following strings fill the rows of the track info dialog; a null or empty value
     * hides its row, except the title, which shows a placeholder instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /*
     * Blinking position indicator.
     */

    private boolean progressBlink;
    /**
     * Runs the toggle runnable built in the constructor to make the time text blink while paused;
     * stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * Created on the thread that constructs the activity; dialog changes requested from task
     * callbacks and error paths are posted through it.
     */
    private final Handler handler;
    /**
     * Self-reposting runnable that refreshes the position once a second while the service is
     * playing.
     */
    private Runnable progressTicker;

    /**
     * Device rotation; store previous value to detect changes.
     */
    private int displayRotation;

    /**
     * Basic constructor to initialize class members.
     */
    public Radio107709() {
        // The -1 values set below mean "not known yet" and are tested against -1 throughout the
        // class.
        super();

        // -1 marks values not known yet: no station id, no pending permission request or track index,
        // no saved rotation and no requested track.
        stationId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        // Default until onStart reads the player type preference.
        playerMode = PlayerType.STREAM;
        toast = null;
        themeColor = -536870913;
        themeAccentColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        progressBlink = false;
        // Handler() binds to the looper of the current thread, here the thread creating the
        // activity.
        handler = new Handler();
        displayRotation = -1;
        autoPlayIndex = -1;
        // Connection for AudioService. On connect it syncs the UI, decides whose playlist the
        // service uses and runs any pending auto-play; on disconnect it only clears serviceBound.
        playbackConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is this app's ServiceBinder and the service comes out of its
                // serviceRef, which may yield null; the checks below test for that before touching
                // the service.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                isTimeDisplayEnabled();
                updateNowPlaying();

                // Reconnecting to a service paused on our playlist starts the blinking time
                // display, as a Paused broadcast would.
                if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    // If the service already has this playlist, use the service's instance.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases: the service holds a non-empty playlist equal to ours and we
                    // adopt its instance, so index and state are shared; the service has none or
                    // an empty one and takes ours; or it holds a different playlist and keeps it
                    // untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setCachingEnabled(isCacheSupported());
                            isCacheSupported();

                            // The adapter is repointed so the list reflects the service's instance
                            // of the playlist.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Hand our playlist to the service.
                        audioService.setPlaylist(playlist);
                        // The player type value 3 and the caching switch are written each time the
                        // activity hands a playlist to the service.
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(isCacheSupported());
                    }
                    isCacheSupported();

                    // An explicit auto-play track wins and also cancels needsAutoPlay, so at most
                    // one auto-start happens per launch.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        needsAutoPlay = false;
                        return;
                    }
                    if (needsAutoPlay) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // && binds tighter than ||, so this reads "stopped, or paused on a
                        // different playlist". A service paused on our playlist keeps its paused
                        // track instead of restarting at track 0.
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                        needsAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                // The shared "audio_cache.dat" is merged before the activity's own
                // "Radio107709_cache.dat" is selected.
                audioCacheService.mergeCache("audio_cache.dat");
                audioCacheService.selectCache("Radio107709_cache.dat");
                isCacheSupported();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;

                cacheLoader = null;
                isCacheSupported();
            }
        };
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Alternates VISIBLE and INVISIBLE on each tick; INVISIBLE keeps the view's
                    // space, so the layout doesn't shift. Starting from progressBlink false, the
                    // first tick hides the text and the second shows it again.
                    currentTimeView.setVisibility(progressBlink ? View.VISIBLE : View.INVISIBLE);
                    progressBlink = !progressBlink;
                }
            }
        });
        // Reposts itself after 1000 ms only while the service reports playing, so the loop ends by
        // itself on pause or stop; updateNowPlaying starts it again later.
        progressTicker = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        int pos = audioService.getPosition();
                        // -1 is the service's "no position" value: the seek bar receives it
                        // unchanged and the text shows "0:00".
                        if (pos != -1) {
                            progressBar.setProgress(pos);
                            setCurrentTimeText(formatTime(pos));
                        } else {
                            progressBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressTicker, 1000L);
                        }
                        return;
                    }

                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on that text view.
                    isTimeDisplayEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Initialization of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede onStart, which registers the receivers through this instance.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        boolean trackInfoStart = false;
        setToolbarTitle(R.string.Radio107709_activity_title);

        // The control bar is inflated from a ViewStub; with NO_ID as inflated id, the inflated
        // root keeps the id from its own layout. A null inflate result hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached and tolerated if missing from the layout;
        // all three route clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes don't alter its own size, so it can
        // skip re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;

        // Get the station id.
        if (stationId == -1) {
            // -1 marks an id not read yet. The id picks the fallback label in the share text.
            stationId = StationInfo.getStationId(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys. A saved pendingItem means
        // a track info request was in flight, which later selects the 0 maximum age instead of one
        // day.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored text straight into the title view, so the last status survives
            // rotation before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // Determine if we need to auto-play a track.
        Intent intent = getIntent();
        if (intent != null) {
            // Absent extras give -1 and false.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation savedInstanceState is not null, so this stays false; a launch
        // from the notification also leaves it false, and only an explicit AutoPlayTrack extra can
        // then start playback.
        needsAutoPlay = savedInstanceState == null && !fromNotification;

        // Initialize the playlist if the playlist manager isn't already busy with it.
        if (!Radio107709_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the playlist manager is idle, the resource arrays decide whether the playlist
            // needs that manager's expansion or can be built here at once.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107709_track_types,
                    R.array.Radio107709_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean keepCache = false;

                // Use a maximum age of one day, unless track info was being shown.
                if (keepCache || trackInfoShowing || trackInfoStart) {
                    keepCache = true;
                }
                // keepCache starts false, so maxAge is 0 only while track info was showing or
                // being fetched; otherwise it is 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                loadPlaylist(keepCache ? 0L : 86400000L);
            } else {
                // Non-expandable path: builds the playlist synchronously from four resource arrays
                // under a fixed base path, with the saved shuffle order and repeat off, and shows
                // it at once without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = "Radio107709/radio_playlist_480839_504518_107709";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio107709_track_files,
                        R.array.Radio107709_track_titles,
                        R.array.Radio107709_track_descriptions,
                        R.array.Radio107709_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.order = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id; expandPlaylist gives the same id.
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // Manager busy: the playlist arrives later through PlaylistManagerReceiver. Without
            // saved state, expandability is recomputed here so the refresh item still appears.
            if (savedInstanceState == null) {
                // No saved state, but this is still expandable if the expander is still active.
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107709_track_types,
                        R.array.Radio107709_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Called before the menu exists, startRefreshAnimation only marks the animation
            // pending, and onCreateOptionsMenu starts it.
            if (Radio107709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // AdHelper fills the ad container here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        // Remember the display orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the color from the toolbar theme instead of using a
        // swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called whenever the activity has been started.
     *
     * Connect to the playback service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the preferred player mode.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the service.
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so that another onStart or a playTrack during the pending bind
            // doesn't bind a second time.
            serviceBinding = true;

            // The START action and player type 3 travel in the bind intent.
            Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it isn't running; playbackConnection is
            // called back once it is bound.
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a local broadcast receiver for the music service.
        if (audioReceiver == null) {
            // Each receiver is created only when null; onStop unregisters and nulls them, so every
            // start registers a fresh set exactly once.
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // Create a local broadcast receiver for the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create a local broadcast receiver for the playlist manager.
        if (playlistReceiver == null) {
            // The playlist manager's five results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is already held; after a fresh bind, onServiceConnected
        // repeats this update.
        updateNowPlaying();
    }

    /**
     * Update the UI to reflect the currently playing track.
     */
    private void updateNowPlaying() {
        // Changes nothing unless a service is known and it is playing this activity's playlist.
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                // Update the status text if we need to.
                if (audioService.hasCurrentTrack()) {
                    // Only written while no title view is cached; playTrack and onStop clear the
                    // cache, so the title is refreshed after those.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // Example: a position of 65000 goes through the formatter, while -1 shows
                    // "0:00".
                    setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                    // Starts the once-a-second ticker, which keeps reposting only while playback
                    // continues.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Called when the activity is started again after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists can change through the manager while the activity is stopped,
        // so only they are re-requested here.
        if (playlistExpandable) {
            AdHelper.refresh();

            // EXPANDED triggers another expansion; SAVED reloads the saved file with the one-day
            // maximum age. Any other status leaves the list as it is.
            PlaylistStatus status = Radio107709_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are loaded into the same container as in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    /**
     * Called when the activity is no longer visible: save the playlist, disconnect from the
     * service and unregister the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager reports saving or expanding; otherwise the current playlist is
        // handed over and written to "Radio107709_playlist.json".
        if (playlistExpandable && !Radio107709_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the running background sync.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService() runs only after bindService() was called, since unbinding a connection
        // that isn't bound throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering and nulling the receivers lets onStart register new ones and stops UI
        // updates while the activity isn't visible.
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so later updates look the views up again; a null progressBar also sends the
        // ticker down its text-only branch.
        trackTitleView = null;
        progressBar = null;

        // Also clears progressActive, so the next onCreateOptionsMenu won't resume the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the current scroll position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position and playlist state in preferences while the activity is still
        // intact.
        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch: the control bar keeps its background, but the text color is still
        // applied below.
        if (swatch != -1) {
            swatchColor = swatch;
            // The inflated control bar is cast to LinearLayout under the music_controls id.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Save the playback state into the activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first completely visible row; -1, when no row is fully visible, is stored as 0
            // so the later scrollToPosition stays in range.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state enum is stored by name, beside the current index.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A single preferences file shared under the AudioActivity name, unlike getPreferences(),
        // which is per activity.
        return getSharedPreferences("com.fenvanix.japanese.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.Order getPlaylistMode() {
        // Uses the shared audio preferences file, so the shuffle choice carries over to every
        // reader of that file.
        String saved = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // Enum.valueOf never returns null but throws IllegalArgumentException for an unknown name,
        // so order is null here only when no preference was saved.
        Playlist.Order order = saved != null ? Playlist.Order.valueOf(saved) : null;
        // Without a saved preference: the current playlist's order first, then the service's, then
        // SEQUENTIAL.
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getOrder();
            }
            order = Playlist.Order.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Whether the service is currently working with this activity's playlist.
     */
    private boolean isPlaylistPlaying() {
        // Gate used by the receivers and controls: only when the service holds this playlist do
        // its broadcasts and actions apply to this screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On Marshmallow and above this returns whether the app may write system settings;
     * on older versions it always returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Settings.System.canWrite exists from API 23; below that the permission is granted at
        // install time, hence the true default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Whether the device has a phone radio, or its type can't be determined.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone; only an explicit
        // PHONE_TYPE_NONE counts as none, which later blocks ringtone requests.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a dialog asking for permission to write system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Store the request, which will be used when the process completes.
        pendingRequestCode = requestCode;
        // The stored request is resumed in onActivityResult once the settings screen returns.
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both buttons share this listener, so the button id tells OK from Cancel;
                        // Cancel, any other id and a dismissal all clear the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear out the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system page where the user can let this package modify
                                // system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.japanese"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default: {
                                // Clear out the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear out the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons get the same listener, which tells them apart by the id passed to onClick;
        // the cancel listener covers back presses and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Handle return results from settings requests.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 50: {
                // The result code is ignored; canWriteSettings is asked again to learn the
                // outcome.
                if (canWriteSettings()) {
                    // Process the pending permission request, if any.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Continues with the storage-permission step only when both pending values
                        // are set.
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Clear out the pending request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        // The parent is called for every request code, including 50.
        super.onActivityResult(request, result, data);
    }

    /**
     * Makes sure the app may write to external storage, asking for it if needed, and then
     * sets the ringtone.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Store the request so it can be handled when the process is finished.
        pendingRequestCode = requestCode;
        // Stored again because the runtime permission result arrives later in
        // onRequestPermissionsResult, which takes the track index from here.
        pendingTrackIndex = trackIndex;

        // requestCode is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the runtime
        // permission request code, so onRequestPermissionsResult() routes on it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show a message explaining the permission.
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // True when the user declined before; then this dialog explains the need first, and
            // its OK button asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user. After the user sees the explanation,
                // request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Clear out the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is read at click time, so it still
                                        // has to hold the value stored above.
                                        ActivityCompat.requestPermissions(Radio107709.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }

                                    default: {
                                        // Clear out the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear out the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returning here leaves the pending values in place for the dialog or the
                // permission result.
                return;
            }

            // No explanation needed, just request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission has already been granted.
        switch (requestCode) {
            // Permission already held: 1, 2 and 3 map to the ringtone, notification and alarm
            // types; any other code sets nothing and only clears the pending request.
            case 1: {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Clear out the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the service that sets the item at the given index as ringtone, notification
     * or alarm sound.
     */
    private void setRingtone(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone radio for ringtones; each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no single file to copy, so it is refused with a toast
                    // naming the requested sound type.
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService; SetRingtoneReceiver listens for its
                    // RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Alarm, ringtone and notification get their display names; any other type throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Called when one of the permission dialogs has received its result. If the user granted
     * permission, set the ringtone.
     */
    @Override
    public void onRequestPermissionsResult(int request, String permissions[], int[] grantResults) {
        switch (request) {
            case 1: {
                // An interrupted request yields empty result arrays, so the length is checked
                // before reading the first entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from pendingTrackIndex, stored when the request was made.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Unknown request codes go to the parent; the pending request is still cleared below
            // in every case.
            default: {
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
            }
        }

        // Clear out the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh state and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a request in flight is stored, so onCreate can tell from its presence that a fetch
        // was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read live from the dialog; if it isn't showing, no value is
        // written and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is being destroyed; cancels a pending track info task.
     */
    @Override
    protected void onDestroy() {
        // Cancels the running request and forgets its item before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // Nulled so callbacks arriving after destruction find no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the track info dialog and its progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            // Track info dialog.
            case 2: {
                // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
                // state saving.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears the flag, so it isn't shown
                                // again after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }

            // Progress while getting track info.
            case 3: {
                // Indeterminate, with no progress value; cancelling it aborts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingItem = null;

                            // Removing rather than dismissing makes the next showDialog(3) create
                            // and prepare the dialog afresh, which starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            // Unknown dialog ids go to the parent.
            default: {
                // Fall back on the parent method.
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Use this function to modify dialogs before they are displayed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Show information about the selected track.
            case 2: {
                // Dialog 2 is filled only while trackInfoShowing is set and its view exists.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView;
                    View headerView;
                    View lineView;

                    // Title is always shown.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the "no title" string instead of hiding the
                        // row.
                        textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0)
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Artist - show only if available.
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, Shoutcast and description rows follow one pattern:
                    // heading, divider and text are shown together when the value is non-empty and
                    // set to GONE together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album - show only if available.
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year - show only if available.
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata - show only if available.
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description - show only if available.
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position, which is done asynchronously in case the
                            // layout of the views wasn't finished yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Show progress while getting track info.
            case 3: {
                // Preparing dialog 3 starts the fetch for pendingItem. Streams get Shoutcast
                // statistics, assets are read through AssetInfoTask and anything else through
                // UrlInfoTask; each path ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // Live streams: read the Shoutcast statistics, unless this URL failed before.
                        if (hasNewHtml(item.url)) {
                            // A stream URL that isn't the last failed one gets a statistics
                            // request; otherwise empty statistics are shown right away.
                            pendingItem = item;
                            StreamInfoListener callback = new StreamInfoListener() {
                                @Override
                                public void onStreamInfoReceived(ShoutcastStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };

                            // The task is kept in pendingTask so onDestroy or a cancelled progress
                            // dialog can stop it.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastStats.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoReceived(String artist, String title, String album, int year) {
                            // Fetched artist, album and year go into a new AudioItem that keeps
                            // the title, URL, description and type; a year of 0 or less becomes an
                            // empty string, which hides the year row.
                            showTrackInfo(new AudioItem(item.title, item.url, item.description, artist, album,
                                    year > 0 ? String.valueOf(year) : "", item.type), ShoutcastStats.empty());
                        }

                        @Override
                        public void onError() {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    };

                    // Assets are opened through the AssetManager file descriptor instead of a URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and url "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            return;
                        } catch (IOException e) {
                            // On a failed open, the pending state is cleared and the basic item is
                            // shown instead, posted so it runs after this preparation has
                            // returned.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Neither a stream nor an asset: the URL is read by UrlInfoTask.
                    UrlInfoTask task = new UrlInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }

                // Just remove the dialog.
                if (handler != null) {
                    // No item to fetch: the removal is posted so it runs after this preparation
                    // returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * Fills in the track info and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        // Cleared first, so cancelling or state saving no longer refers to the finished request.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog steps run through the handler on the thread that created the activity,
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    // A new track opens at the top, whatever the previous scroll position was.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        String shoutcast;
        // Real statistics put the stream's description under the title, separated by a blank line,
        // and fill the Shoutcast row with five lines: status, current and unique listeners, peak,
        // maximum and bitrate.
        if (stats != null && stats != ShoutcastStats.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: title "Station" and description "Jazz" give "Station", two line separators,
            // then "Jazz"; an empty description leaves just "Station".
            trackInfoTitle = stats.getDescription().length() > 0
                    ? item.title + newline + newline + stats.getDescription() : item.title;
            // online != 0 picks the online status string, 0 the offline one.
            shoutcast = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams get no artist, album or year, so their rows are hidden.
        trackInfoArtist = item.type.isStream() ? "" : item.artist;
        trackInfoAlbum = item.type.isStream() ? "" : item.album;
        trackInfoYear = item.type.isStream() ? "" : item.year;
        // The description is taken from the item for streams and files alike.
        trackInfoDescription = item.description;
    }

    /**
     * Whether the given URL differs from the last one whose HTML couldn't be read.
     */
    private boolean hasNewHtml(String url) {
        // A null URL is never new; with lastBadHtml still null, any non-null URL is new.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Create the options menu used by this object.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action with its own icon when shareMenuEnabled is set; the
        // refresh item is kept only when refreshNeeded is, and an animation requested earlier
        // starts once it exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Extra configuration for the share item.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Extra configuration for the refresh item (only if the playlist can be expanded).
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Show the refresh as active if it was started before the menu was ready.
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent overload receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Respond to menu item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed decides whether the parent also handles the item; the shuffle cases leave it
        // false, so they reach the parent after setting the order.
        boolean processed = false;

        switch (item.getItemId()) {
            // Shows the "no current track" toast in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            // Refreshes the playlist.
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }

            case R.id.share: {
                String text = "";

                // Share text priority: the service's now-playing text (unless it is the "no track"
                // text) plus the current item's URL if shareable, whenever the service has a
                // current track; else the playlist's current item; else the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUrl()) {
                        if (text.length() > 0) {
                            // A space separates title and URL only when both exist; with only a
                            // URL the text is just the URL.
                            text = text + " ";
                        }
                        text = text + currentTrack.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // Nothing usable was found, so the text becomes "listening to" with the station
                // name chosen by stationId.
                if (text.length() == 0) {
                    // Use a default value.
                    String label = StationInfo.getStationName(this, stationId);
                    text = getString(R.string.listening_to, label);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }

            // Set the shuffle mode.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.Order.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
                break;
            }

            // Set the repeat mode.
            case R.id.repeat_mode_single: {
                // Repeat choices apply only with a playlist; without one they fall through to the
                // parent.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            // Stop playback.
            case R.id.stop: {
                // Stop counts as handled even without a service.
                if (audioService != null) {
                    // Request the service to stop playback.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
        }

        // If we didn't handle the click, default to the standard behavior.
        if (!processed) {
            // Returns the parent's result unchanged.
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Handles the play, pause, stop, previous, next, shuffle and repeat controls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts its current track, or track 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between shuffle and sequential, based on the order getPlaylistMode
                // reports, and shows a toast with the new state.
                if (getPlaylistMode() == Playlist.Order.SEQUENTIAL) {
                    setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the default repeat
                // mode is the starting point.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                switch (repeatMode) {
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

    /**
     * Called when one of the items in a context menu is clicked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateItemContextMenu stores the track position as the item id and the action as the
        // group id; -1 is not a track position.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Find out which item was selected.
        switch (item.getGroupId()) {
            // View track information.
            case 6: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        pendingItem = selected;

                        // Shows the progress dialog, whose preparation starts fetching details for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;
            }

            // Set the selected item as ringtone.
            case 1: {
                // Settings permission first: if it is missing, the settings screen opens and the
                // storage step resumes from onActivityResult.
                if (ringtoneEnabled) {
                    // If the app doesn't have permission to change settings, we need to request it.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }

            // Set the selected item as notification sound.
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }

            // Set the selected item as alarm sound.
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }

            // Share the selected item.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            // Same text the share menu builds for a current item, with the station
                            // name as fallback when it comes out empty.
                            String text = buildListeningText(selected);

                            if (text.length() == 0) {
                                // Use a default value.
                                String label = StationInfo.getStationName(this, stationId);
                                text = getString(R.string.listening_to, label);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Download the item and play it once it is cached.
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    // Only downloadable non-stream items can be cached and played after download.
                    if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
                        // Create the intent that will be executed after caching.
                        final int requestId = RequestCodeGenerator.next();
                        // The intent that AudioService runs after the download carries the track
                        // index, player type, playlist id, manager prefix, title and a
                        // PendingIntent that reloads the saved playlist.
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = selected.title;
                        Intent serviceIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio107709_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.fenvanix.japanese.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Radio107709_PlaylistManager.createLoadIntent(this,
                                "Radio107709_playlist.json");
                        serviceIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        loadIntent, 0));

                        // Each PendingIntent gets a fresh request code from RequestCodeGenerator,
                        // so it isn't merged with an earlier one for an equal intent, which the
                        // platform would otherwise reuse.
                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId, serviceIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the URL, autoplay true and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false, true, pendingIntent);
                            } else {
                                // Start the service with the download request.
                                Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", selected.url);
                                intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Can't create pending intent.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Cache an item for offline use.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
                        if (audioCacheService != null) {
                            // As in the download-and-play case but without autoplay; the direct
                            // call fetches only an item not already cached.
                            audioCacheService.downloadIfMissing(selected.url);
                        } else {
                            // Start the service with the download request.
                            Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", selected.url);
                            intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Remove a cached item.
            case 13: {
                // Deleting a cached copy needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        audioCacheService.deleteCached(selected.url);
                    }
                }
                break;
            }

            // Play the selected item.
            case 14:
            case 15: {
                // Both play groups start the track at the item position.
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause playback, if playing.
            case 16: {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; other rows do nothing.
                if (audioService != null && playlist != null
                        && isPlaylistPlaying() && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stop playback.
            case 17: {
                if (audioService != null && playlist != null
                        && isPlaylistPlaying() && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Remove the item from the cache, resetting the player first if it is playing it.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doRemove = false;

                    // When the row is the one playing, the service's current track is cleared
                    // before the cached progress is reset to 0.
                    if (isPlaylistPlaying() && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        audioService.clearCurrentTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItem(id).url, 0);
                        }

                        doRemove = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItem(id).url, 0);
                        doRemove = true;
                    }

                    // The list is redrawn only when something changed.
                    if (doRemove) {
                        // Notify the adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Cancel a queued item or a current download.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            // A bound cache service cancels directly; otherwise a DELETE intent
                            // goes to the cache service.
                            audioCacheService.cancelDownload(selected.url);
                        } else {
                            // Start the service with the delete request.
                            Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", selected.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the parent; every handled group returns true even when nothing
            // happened.
            default: {
                // Fall back on the parent method.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Called by the playlist adapter when the user taps on a specific track.
     *
     * @param position - the position in the adapter of the selected track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called by the playlist adapter to fill the context menu of a track.
     */
    @Override
    public void populateItemContextMenu(ContextMenu menu, int position) {
        // Group ids 1 to 4 and 6 match the cases in onContextItemSelected; the ringtone entry also
        // needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists; the other entries
                // depend only on their flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the "listening to" text for the given item.
     */
    private String buildListeningText(AudioItem item) {
        // Worked example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)";
        // album "B" alone gives "Song (B)"; with a shareable URL a space and the URL are appended.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // No artist, album or year leaves the plain title without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Untitled items fall back to the URL. With neither, the text is empty.
                String url = item.url;
                // No title: the URL alone is used; with neither, the text stays empty.
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Empty input returns an empty string instead of a bare "listening to" text, so callers
        // can fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Starts playback of the track at the given index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when playback can't start yet, so the list still shows the
            // choice.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at that position and a service is known.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view lets updateNowPlaying write the new title.
            trackTitleView = null;
            // If the connection has dropped, the play intent itself is used to rebind, and
            // onServiceConnected updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Shows the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; when both buttons exist,
        // exactly one of them is visible.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view can't be found, so the text is still saved with
        // the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetProgress() {
        // Both the bar and the text go back to zero.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping sets the text VISIBLE, since the blink may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Empty or null messages are ignored; the Toast is created once with empty text and
            // reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar text color to the playback controls; -1 reads it from the theme.
     */
    private void applyToolbarColors(int color) {
        // -1 reads the color from the toolbar theme; if no theme resolves, themeColor keeps its
        // previous value.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeRes));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The accent starts equal to themeColor and is replaced by the theme's alternate tint when
        // a theme resolves.
        themeAccentColor = themeColor;
        int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeAccentColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, themeRes), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and paints it entirely in the given color.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Whether the cached file with the given name exists.
     */
    private boolean cacheFileExists(String filename) {
        // False without the bound cache service or for a null or empty name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.fenvanix.japanese.Radio107709.PlaylistManager.action.LOAD", null, this,
                Radio107709_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107709_playlist.json");
        // The manager gets the maximum age in milliseconds.
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107709.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107709_PlaylistManager.class);
        // Seeds the manager with an empty playlist carrying the order, repeat mode and id, which
        // the expansion fills from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = "Radio107709/radio_playlist_480839_504518_107709";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio107709_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107709_track_files);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107709_track_titles);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107709_track_descriptions);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107709_track_types);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107709_playlist.json");
        // The manager saves the expanded playlist to the same JSON file the load reads.
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107709.PlaylistManager.action.SAVE", null, this,
                Radio107709_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107709_playlist.json");
        // The manager takes the playlist from its static slot, so it is set before the service is
        // started.
        Radio107709_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the playlist in the list view and starts auto-play if requested.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and repointed afterwards, keeping the same instance across
        // reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio107709));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row savePlaybackState stored, or 0 if none.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only with both a playlist and a service; otherwise the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only when stopped, or paused on another
            // playlist; the requested index is dropped either way.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Hands the given playlist to the service, keeping the track the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's place in it; if the service
        // plays an unrelated playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                // When the service's playlist already matches ours, the index search is skipped
                // and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the one now
                    // playing; otherwise the item is searched by identity, then by URL. Example: a
                    // playing item moved from position 3 to 5 is found at 5.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                // Search by URL instead.
                                trackIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the new playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start it once the menu item exists.
            pending = true;
        }
        // No menu item yet: progressActive marks the animation pending for onCreateOptionsMenu.
        progressActive = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears any pending request too, so the menu won't restart it.
        progressActive = false;
    }

    /**
     * Sets the playlist order and displays an optional informational message.
     *
     * @param order   The new playback order.
     * @param message If non-empty, displays this string as a toast.
     */
    private void setPlaylistMode(Playlist.Order order, String message) {
        // Written to both playlists, so the change applies whether or not the service uses ours,
        // and stored in preferences for getPlaylistMode.
        if (playlist != null) {
            playlist.order = order;
        }

        {
            Playlist servicePlaylist = null;

            if (audioService != null) {
                servicePlaylist = audioService.getPlaylist();
            }

            if (servicePlaylist != null) {
                servicePlaylist.order = order;
            }
        }

        // Save the preference for subsequent calls.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode and displays an optional informational message.
     *
     * @param repeatMode One of the repeat modes of the Playlist class: OFF, ONE_TRACK or ALL_TRACKS.
     * @param message    If non-empty, displays this string as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told directly, then the local playlist and the preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the preference for subsequent calls.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Implementations.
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
     * Handles the playlist manager's results. Loaded and expanded both adopt the manager's
     * playlist, force the default repeat mode and saved order, sync it with the service and show
     * it; a loaded playlist is also saved back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts from the playlist manager tell us when the playlist has been
            // loaded, expanded or saved.
            final String action = intent.getAction();

            if ("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service has no playlist or is using ours.
                boolean modifyServicePlaylist = false;
                // Computed before playlist is replaced, since the comparison has to be against the
                // old playlist.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        modifyServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

                Playlist.Order order = getPlaylistMode();

                // Get the loaded playlist.
                Playlist loadedPlaylist = Radio107709_PlaylistManager.getCurrentPlaylist();

                // A null result from the manager leaves the current list as it is.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Loaded playlists are saved back after adoption; expanded ones rely on the
                    // manager's save-after-expanding flag.
                    savePlaylist();

                    // The service gets the playlist only when it had none or was playing the old
                    // one.
                    if (modifyServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekingEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSupported();
                }
            } else if ("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Check if the service has no playlist or is using ours.
                boolean modifyServicePlaylist = false;
                // Same check as for a loaded playlist, made before the playlist changes.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        modifyServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

                Playlist.Order order = getPlaylistMode();

                // Get the expanded playlist.
                Playlist loadedPlaylist = Radio107709_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (modifyServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSupported();
                }

                // The animation stops on any expanded broadcast, even one without a playlist.
                stopRefreshAnimation();
            } else if (!"com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.fenvanix.japanese.Radio107709.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus, and valueOf throws for any other name.
                // Only an expansion error changes anything, by stopping the refresh animation.
                String statusString = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts, all ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button; Stopped resets progress and
                // clears a real title; Playing refreshes from the service; Paused shows play and
                // starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The "no track" text is kept; any other title is blanked when
                            // playback stops.
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        isSeekingEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Refresh the list because the state of the selected item changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawn on every state change so the row marks for the current item follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    // Just display the time.
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // Try to get the text. If it couldn't be found, just put in a default value.
                String text = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows "no track"; a real text arriving while stopped
                // blanks the title if it showed a real title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

                // Show the error message in place of the title.
                if (message != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
        }
    }

    /**
     * Sync the playlist items with the cache state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio107709 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reconciles the cache entries of every playlist item with the files on disk and with
            // playback; a true result tells onPostExecute to redraw the list.
            boolean result = false;

            // Make sure we have a playlist and cache service before trying to do anything.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingAllowed();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a playback service reference the current item's state is also tracked;
                // without one only the file checks run.
                if (activity.audioService != null) {
                    boolean needsCurrentUrl = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only when the service holds this playlist is its current item compared;
                    // otherwise an empty item is used for the comparison.
                    AudioItem currentAudioItem = needsCurrentUrl
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The loop also ends early when the task is cancelled.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean needsThisUrl = item.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // Pinned entries whose file is gone, or with caching disallowed,
                                // are marked not downloaded; unpinned downloaded entries are
                                // confirmed or reset to NONE.
                                if (cacheItem.pinned) {
                                    // Reset the item if its file is gone.
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested again when auto-download is on;
                                // playing or streaming marks on any item but the current one are
                                // reset to STOPPED.
                                if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Only re-queue downloadable files.
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadIfMissing(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!needsCurrentUrl || !needsThisUrl)) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; otherwise it is left as it is.
                            if (needsCurrentUrl && needsThisUrl) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(key, cacheState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service: pinned entries with a present file and unpinned entries
                    // not downloaded are skipped; the rest are confirmed or reset.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed so AsyncTask can pass it to onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Refresh the list to show the new cache states.
            if (!isCancelled() && result) {
                // onPostExecute runs on the main thread, so the adapter can be notified directly.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
