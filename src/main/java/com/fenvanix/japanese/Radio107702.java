/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Radio107702_PlaylistManager, which answers through local broadcasts. onStart binds both services
 * and registers the receivers; onStop saves, unbinds and unregisters them. Service callbacks and
 * receivers keep the title, time text, buttons and list rows in step with playback. Context menu
 * groups carry actions (sound settings, share, track info, cache commands) and the item id carries
 * the row position.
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
 * The three interfaces route input here: onClick for the control buttons, and onItemClick and
 * populateItemContextMenu for rows of the PlaylistAdapter that refreshPlaylistView installs with
 * this activity as both listeners.
 */
public class Radio107702 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * SOUND_TYPE is reported as the analytics activity type and lowercased into EVENT_TYPE, giving
     * "radio_event". PLAYLIST_FILENAME is the file name sent to the playlist manager for the load,
     * save and expand actions and for createLoadIntent.
     */
    private static final String SOUND_TYPE = "Radio",
            PLAYLIST_FILENAME = "Radio107702_playlist.json";

    /**
     * Backs getPrefs, which holds the PLAYLIST_MODE and REPEAT_MODE choices; the list scroll index
     * and playback state go to getPreferences(MODE_PRIVATE) instead.
     */
    private static final String PREFS_NAME = "com.fenvanix.japanese.AudioActivity";
    /**
     * Shown whenever the service reports position -1, on Preparing and Stopped, and when no
     * current track exists.
     */
    private static final String TIME_ZERO = "0:00";

    private static boolean initialized = true;
    /**
     * Used only by isParentReachable, which passes it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from StationInfo; it picks the station name used as the
     * share text when a track gives no description.
     */
    int stationId = -1;
    /**
     * Pending permission pair: the type is the context menu group (1 ringtone, 2 notification, 3
     * alarm) and the item is the row position. Both return to -1 once the request is applied,
     * refused or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Assigned in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio107702.CacheSyncTask cacheTask;
    /**
     * Built once by showToast and reused, so a new message replaces the text of the toast already
     * on screen.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint values that applyToolbarTheme replaces from the toolbar theme or the palette
     * swatch.
     */
    private int textColor = 0xdfffffff, textColorAccent = 0xdfffffff;

    //
    // Creating or restoring views
    //

    @Override
    protected void setContentView() {
        // Loads audio_main, the layout holding the music_controls stub, the recycler and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107702_activity_title);

        // The stub is swapped for radio_controls. With the inflated id set to NO_ID the inflated
        // root keeps the id from its own layout; if inflation yields null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up only if not already cached and wired to onClick only
        // when the layout has it.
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
        // Fixed size lets the RecyclerView skip remeasuring when the adapter contents change,
        // which happens on every playback broadcast.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up once; a later onCreate on the same instance keeps the value already set.
        if (stationId == -1) {
            stationId = StationInfo.getStationId(this);
        }

        // gettingTrackInfo is true when either the track info dialog or its progress dialog was
        // open before the restart; it decides below whether a fresh playlist load may run.
        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Every key read here is written by onSaveInstanceState, so the two lists must change
            // together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means the progress dialog was up and its fetch was lost with
            // the old instance.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Title text is put back only when one was saved, leaving the layout default
            // otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // AutoPlayTrack names a track to start once both playlist and service are ready; -1
            // means none and is also the value after it is consumed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Automatic playback of track 0 is only considered on a fresh launch not started from a
        // notification, so rotation or returning from the notification never restarts audio.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the activity decides itself whether the
        // playlist needs expansion or can be built from resources right now.
        if (!Radio107702_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107702_track_types,
                    R.array.Radio107702_track_files);

            if (playlistExpandable) {
                // 86400000 ms is 24 x 60 x 60 x 1000, one day, sent as the MAX_AGE_MILLISECS
                // extra; 0 is sent when a track info dialog is being restored.
                refreshNeeded = true;

                // Load a fresh copy unless a track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expanding path: the playlist is built in place from the four resource arrays
                // with the same base path, source, order, repeat mode and id that expandPlaylist
                // uses, then shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.basePath = "Radio107702/radio_playlist_480839_504518_107702";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio107702_track_files,
                        R.array.Radio107702_track_titles,
                        R.array.Radio107702_track_descriptions,
                        R.array.Radio107702_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id; case 11 later sends this id as
                // PLAYLIST_ID with the play request.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running, so its broadcast will supply the playlist. On a fresh
            // start the flags are computed here; after a restart the restored values stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107702_track_types,
                        R.array.Radio107702_track_files);
            }

            // If the manager is expanding, the refresh action is shown as busy now or, if the menu
            // is not built yet, once it is.
            if (Radio107702_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this call.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme, since no
        // palette swatch exists yet.
        applyToolbarTheme(-1);
    }

    /**
     * Set by onServiceConnected and cleared in onDestroy; nearly every playback path null-checks
     * it because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connect and disconnect; serviceBinding is true from bindService
     * until onStop. Together they stop onStart from binding twice and let onStop unbind a binding
     * that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the entries added in populateItemContextMenu and the matching groups
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;

    /**
     * Set by cacheConnection; context menu cache actions call the service directly when it is
     * present and otherwise send intents to AudioCacheService.
     */
    private boolean audioCacheBound = false;
    private AudioCacheService audioCacheService;

    /**
     * Inflated by onCreateDialog(2); read for the scroll position on save and filled by
     * onPrepareDialog(2).
     */
    View trackInfoView;
    int trackInfoScrollY;

    /**
     * Text for the track info dialog, filled by showTrackInfo or the TrackInfoListener, shown by
     * onPrepareDialog(2) and carried through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while the progress dialog is up, and cleared
     * when the fetch finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against a stream URL by isNewBadHtml; a match makes dialog 3 skip the stream
     * metadata lookup and show the dialog without stats.
     */
    volatile String lastBadHtml;

    /**
     * True from the moment the info dialog is shown until its OK button or cancel, and saved
     * across restarts.
     */
    boolean showingTrackInfo;

    /**
     * Mirror of the title text, kept by setTrackTitle so it can be saved and compared against the
     * no_track string.
     */
    private String statusText;
    private static final String EVENT_TYPE = SOUND_TYPE.toLowerCase() + "_event";

    /**
     * True when the playlist comes through the playlist manager; onStop and onRestart save or
     * reload only in that case.
     */
    private boolean playlistExpandable;
    private static final String EVENT_NAME = EVENT_TYPE;
    /**
     * Cleared once a service connection or refreshPlaylistView has acted on it, so auto-play fires
     * at most once per launch.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshVisible records a wish to show the busy refresh action before refreshMenuItem exists;
     * refreshNeeded decides whether the refresh item stays in the menu.
     */
    private boolean refreshVisible;
    private boolean refreshNeeded;

    /**
     * The list's playlist; when the service already holds the same playlist, onServiceConnected
     * replaces this with the service's instance so both share index and state.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheState;

    /**
     * Cached views; onStop clears trackTitleView and seekBar so they are looked up again after the
     * next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView, trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flipped on each blink tick to alternate the time text between visible and invisible while
     * paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int rotation = -1;

    /**
     * Track index requested by the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and, with a bound audio service, with current playback. It reads the outer activity's fields
     * through the activity reference, which must be set before execute, and returns a Boolean
     * saying whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio107702 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without both a playlist and the cache service there is nothing to reconcile, so it
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

                return new Boolean(false);
            }

            boolean syncMade = false;
            // Both flags are read once per pass; the first allows a cached file to count as
            // usable, the second allows queued downloads to start.
            boolean connectedToWifi = CacheSettings.isCachingAllowed();
            boolean allowMobileDownloads = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // When the service plays another playlist, currentTrack is AudioItem.empty(), so
                // no entry here can match it and every PLAYING or STREAMING record becomes
                // STOPPED.
                boolean isListeningToPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentTrack = isListeningToPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                // The loop checks isCancelled on each step so onStop's cancel ends the pass early;
                // null entries are skipped.
                for (int i = 0, numTracks = activity.playlist.size();
                     i < numTracks && !isCancelled();
                     ++i) {
                    AudioItem trackItem = activity.playlist.getItem(i);

                    if (trackItem == null) {
                        continue;
                    }

                    String location = trackItem.url;
                    boolean currentlyStreaming = (trackItem.isSameAs(currentTrack));

                    if (activity.audioCacheService.contains(location)) {
                        CacheItem cache = activity.audioCacheService.getItem(location);
                        boolean cachePreparedForUse = false;

                        // A pinned record stays downloaded only when the caching flag is set and
                        // its file exists at the path the service resolves; otherwise it is marked
                        // not downloaded.
                        if (cache.pinned) {
                            // If we're not on Wi-Fi or the file isn't there, make sure it's not prepared

                            if (connectedToWifi &&
                                    activity.audioCacheService != null &&
                                    cache.filePath != null &&
                                    cache.filePath.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cache.filePath)).exists()) {
                                cachePreparedForUse = true;
                            }

                            if (!cachePreparedForUse) {
                                activity.audioCacheService.setDownloaded(location, false);

                                syncMade = true;
                            }
                        } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            // Downloaded but not prepared for use (don't resume downloads here - that's handled below)
                            // On Wi-Fi with the file present make it prepared for use, else reset it to NONE

                            if (connectedToWifi &&
                                    activity.audioCacheService != null &&
                                    cache.filePath != null &&
                                    cache.filePath.length() > 0) {
                                cachePreparedForUse = (new File(activity.audioCacheService.getFilePath(cache.filePath)).exists());
                            }

                            if (cachePreparedForUse) {
                                activity.audioCacheService.setDownloaded(location, true);
                            } else {
                                activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                            }

                            syncMade = true;
                        }

                        // The state is read from the CacheItem fetched at the start of this step,
                        // before the updates above.
                        CacheItem.CacheState cacheState = cache.state;

                        // A QUEUED entry starts downloading only when auto-download is allowed and
                        // the item is downloadable and not a stream; downloadIfMissing leaves an
                        // existing file alone.
                        if (allowMobileDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                            // Queued: start download if audio is on demand

                            if (trackItem.isDownloadable() && !trackItem.type.isStream()) {
                                activity.audioCacheService.downloadIfMissing(trackItem.url);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                            // Ensure current streaming item is correctly marked as playing/streaming

                            if (!isListeningToPlaylist || !currentlyStreaming) {
                                // Not listening anymore, so set state to stopped

                                activity.audioCacheService.setState(location, CacheItem.CacheState.STOPPED);

                                syncMade = true;
                            }
                        }
                    }

                    // The service's current item is marked STREAMING or PLAYING from isStreaming,
                    // or PAUSED; other service states leave its record as it is.
                    if (isListeningToPlaylist && currentlyStreaming) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(location, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(location, CacheItem.CacheState.PLAYING);
                            }

                            syncMade = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(location, CacheItem.CacheState.PAUSED);

                            syncMade = true;
                        }
                    }
                }
            } else {
                for (int i = 0, numTracks = activity.playlist.size();
                     i < numTracks && !isCancelled();
                     ++i) {
                    AudioItem trackItem = activity.playlist.getItem(i);

                    if (trackItem == null) {
                        continue;
                    }

                    String location = trackItem.url;

                    if (activity.audioCacheService.contains(location)) {
                        CacheItem cache = activity.audioCacheService.getItem(location);
                        boolean cachePreparedForUse = false;

                        if (cache.pinned) {
                            // If we're not on Wi-Fi or the file isn't there, make sure it's not prepared

                            if (connectedToWifi &&
                                    activity.audioCacheService != null &&
                                    cache.filePath != null &&
                                    cache.filePath.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cache.filePath)).exists()) {
                                cachePreparedForUse = true;
                            }

                            if (!cachePreparedForUse) {
                                activity.audioCacheService.setDownloaded(location, false);

                                syncMade = true;
                            }
                        } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            // Downloaded but not prepared for use
                            // On Wi-Fi with the file present make it prepared for use, else reset it to NONE

                            if (connectedToWifi &&
                                    activity.audioCacheService != null &&
                                    cache.filePath != null &&
                                    cache.filePath.length() > 0) {
                                cachePreparedForUse = (new File(activity.audioCacheService.getFilePath(cache.filePath)).exists());
                            }

                            if (cachePreparedForUse) {
                                activity.audioCacheService.setDownloaded(location, true);
                            } else {
                                activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                            }

                            syncMade = true;
                        }
                    }
                }
            }

            return new Boolean(syncMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list redraws only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean syncStateChanged = (Boolean) result;

            if (!isCancelled() && syncStateChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it plays. It reposts itself on whichever time
     * view exists, so the loop ends by itself when isPlaying turns false. A position of -1 shows
     * 0:00.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TIME_ZERO);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText(TIME_ZERO);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

    //
    // Service binding and event handling
    //

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that is unwrapped here; the result is
            // null-checked below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // If already playing, ensure proper UI state and listen for changes. Else, reset UI.

            refreshPlaybackUi();

            // A paused service for this playlist starts the blinking time text.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            // Use the service's copy of this playlist, or hand this playlist to the service

            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that is the same as ours, its instance
                // replaces ours so both share index and state. With a null or empty service
                // playlist ours is handed over. A different non-empty playlist is left in place.
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;

                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                }

                // Check for track to auto-play

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean listening = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !listening) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The shared audio_cache.dat is merged before this playlist's own cache file is
            // selected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Radio107702_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // Clears cacheState; audioCacheService itself is not cleared here.
            cacheState = null;
        }
    };

    /**
     * Each tick flips the time text's visibility. It is started on pause and stopped on Preparing,
     * Playing and Stopped, where the text is forced visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    //
    // Options menu
    //

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflates the radio menu; the share and refresh items are then kept or removed below.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareActionShown the share item is forced onto the toolbar with a share icon;
        // otherwise it is removed.
        if (shareActionShown) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is needed; a busy state requested before
        // the menu existed is applied now through showRefreshAction.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //
    // Event callbacks
    //

    @Override
    protected void onPause() {
        // Saving here keeps the scroll index and playback state even if the activity is killed
        // before onStop.
        super.onPause();

        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it to true.
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key here must match a read in onCreate, or the restored dialogs and flags come
        // back empty.
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; its presence on restore marks the progress dialog
        // as active.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the open dialog's scroll view, and saved only when
        // that view exists.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status runs a new
        // expansion and SAVED reloads with a one-day maximum age (24 x 60 x 60 x 1000 = 86400000
        // ms).
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio107702_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        Intent intent;

        super.onStart();

        // Read on each start, so a changed preference takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect back to service

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            intent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start through the local broadcast manager and
        // cleared in onStop, which is what makes the null checks here work.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");

            filter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // These actions carry the playlist manager's answers; PlaylistManagerReceiver handles each
        // one.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI to current state

        refreshPlaybackUi();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the string "material".
        return helper.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SOUND_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; setShuffleMode and setRepeatMode pass null for
        // silent changes.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id carries the action. Groups 1-4
        // and 6 come from populateItemContextMenu; groups 11-19 act on the audio cache. Any other
        // group goes to the superclass.
        int position = item.getItemId();

        // item ids at NO_POSITION go straight to the superclass.
        if (position != RecyclerView.NO_POSITION) {
            int id = item.getGroupId();
            Intent intent = null;

            switch (id) {
                case 1:
                    // Groups 1 to 3 first need permission to write system settings; with it they
                    // go through applyWithPermission, and without it the user is sent to the
                    // settings screen and the choice is kept pending.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(1, position);
                        } else {
                            showWriteSettingsDialog(1, position);
                        }

                        return true;
                    }

                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, position);
                        } else {
                            showWriteSettingsDialog(2, position);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, position);
                        } else {
                            showWriteSettingsDialog(3, position);
                        }

                        return true;
                    }

                    break;

                // Shares describeItem's text; if that is empty the station name fills in, and a
                // missing playlist or item shows an error toast instead of sending.
                case 4: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);

                            if (trackItem != null) {
                                String description = describeItem(trackItem);

                                // No title and artist: use account name as a minimum

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }

                    break;
                }

                // Storing the item and showing dialog 3 starts the lookup, since
                // onPrepareDialog(3) reads pendingTrackItem and launches the info task.
                case 6: {
                    if (playlist == null) {
                        return true;
                    }

                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem == null) {
                        return true;
                    }

                    boolean onFuture = trackItem.type.isStream();

                    pendingTrackItem = trackItem;

                    showDialog(3);

                    return true;
                }

                // Download then play: a play PendingIntent for the service is built and handed to
                // the cache download, which receives it as the autoplay intent. Streams and
                // non-downloadable items are refused.
                case 11: {
                    // Cache - Download and play

                    if (playlist == null) {
                        break;
                    }

                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isStream()) {
                        break;
                    }

                    // Separate request codes from RequestCodeGenerator keep the play and load
                    // PendingIntents from replacing each other.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = trackItem.title;

                    Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this,
                            AudioService.class);

                    playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio107702_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
                    }

                    // The play request also carries a PendingIntent wrapping the manager's load
                    // intent for this playlist file.
                    Intent loadIntent = Radio107702_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                    playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                    PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (startIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                    }

                    // A bound cache service gets the call directly; otherwise a DOWNLOAD intent
                    // with AUTOPLAY and the same play intent is started.
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.url, false, true, startIntent);
                    } else {
                        intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                        intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", startIntent);

                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                // Download only: a bound service uses downloadIfMissing, otherwise a DOWNLOAD
                // intent with AUTOPLAY false is started. Streams and non-downloadable items are
                // refused.
                case 12: {
                    // Cache - Download

                    if (playlist == null) {
                        break;
                    }

                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.downloadIfMissing(trackItem.url);

                        return true;
                    }

                    intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", trackItem.url);
                    intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);

                    startService(intent);

                    return true;
                }

                // Needs a bound cache service; it calls cancelDownload for the item's URL.
                case 13: {
                    // Cache - Restart

                    if (playlist == null || audioCacheService == null) {
                        break;
                    }

                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem == null) {
                        break;
                    }

                    audioCacheService.cancelDownload(trackItem.url);

                    return true;
                }

                // Both stream and play entries go through playTrack.
                case 14:
                case 15: {
                    // Cache - Stream or play

                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                // Pause and stop only act when the row is the current track of the service's
                // playlist and that playlist is this one.
                case 16: {
                    // Cache - Pause

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);

                        return true;
                    }

                    break;
                }

                case 17: {
                    // Cache - Stop

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);

                        return true;
                    }

                    break;
                }

                // If the row is the service's current track of this playlist, the service drops
                // that track; in both cases its cached progress goes back to 0 and the list
                // redraws.
                case 18: {
                    // Cache - Stop and reset

                    if (audioService == null || playlist == null) {
                        break;
                    }

                    boolean doRefresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.clearCurrentTrack();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItem(position).url, 0);
                        }

                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItem(position).url, 0);

                        doRefresh = true;
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }

                    break;
                }

                // Removes the cached file through the bound service or, if unbound, with a DELETE
                // intent.
                case 19: {
                    // Cache - Delete

                    if (playlist == null) {
                        break;
                    }

                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem == null) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(trackItem.url);

                        return true;
                    }

                    intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", trackItem.url);

                    startService(intent);

                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Each case that breaks ends here, so every group from 1 to 19 is consumed and never
            // reaches the superclass.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from applyWithPermission (1, 2 or 3); a grant applies
        // it to the stored row, and the pending pair is cleared afterwards whatever the result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A bgColor of -1 keeps the current music_controls background; the foreground is passed on
        // either way, where -1 falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(fgColor);
    }

    /**
     * With -1 the text color comes from the toolbar theme if one resolves, else the field keeps
     * its value. Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
     * and paints it in textColor.
     */
    private void applyToolbarTheme(int fgColor) {
        if (fgColor == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                // We have a toolbar theme - use its text color
                textColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            textColor = fgColor;
        }

        textColorAccent = textColor;

        int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            textColorAccent = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, themeId), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);

        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //
    // Own methods
    //

    private static String getEventName() {
        // Returns EVENT_NAME, which equals EVENT_TYPE.
        return EVENT_NAME;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasPhone;
    }

    /**
     * Builds the listening_to text. For example, title "Song", album "A", no artist and year
     * "1999" give "Song (A, 1999)". A Shoutcast track appends " " plus its location. With no
     * title, the location alone is used; with neither, "" is returned so callers fall back to
     * the station name.
     */
    private String describeItem(AudioItem trackItem) {
        String description = "";

        if (trackItem == null) {
            return "";
        }

        // If no title just use URL (shoutcast track?) or nothing (dummy item?)

        if (trackItem.title == null || trackItem.title.length() == 0) {
            if (trackItem.url == null || trackItem.url.length() == 0) {
                return "";
            } else {
                description = trackItem.url;
            }

            return getString(R.string.listening_to, description);
        }

        // Add all available album, artist, year info

        String album = trackItem.album;
        String artist = trackItem.artist;
        String trackYear = trackItem.year;
        // Only non-empty parts count. Example: title "Song", artist "B", no album and year "2001"
        // give "Song (B, 2001)"; with no album, artist or year no brackets are added.
        boolean showAlbum = (album != null && album.length() > 0);
        boolean showArtist = (artist != null && artist.length() > 0);
        boolean showYear = (trackYear != null && trackYear.length() > 0);

        description = trackItem.title;

        if (showAlbum || showArtist || showYear) {
            description += " (";
            if (showAlbum) {
                description += album;
                if (showArtist) {
                    description += ", " + artist;
                }
                if (showYear) {
                    description += ", " + trackYear;
                }
            } else if (showArtist) {
                description += artist;
                if (showYear) {
                    description += ", " + trackYear;
                }
            } else if (showYear) {
                description += trackYear;
            }

            description += ")";
        }

        // Add URL if a shoutcast track

        if (trackItem.hasShareableUrl()) {
            // A shareable URL is appended after a space, giving for instance "Song (B, 2001) "
            // followed by the URL.
            if (description.length() > 0) {
                description += " ";
            }

            description += trackItem.url;
        }

        return getString(R.string.listening_to, description);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist is the same as ours; playback broadcasts and
        // button states depend on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Clears the task and pending item at once so a later progress cancel sees no task, then posts
     * the dialog swap to the main thread. Example: title "X" with stats description "D" gives "X",
     * two line separators, "D". The stats text has five lines: status, listeners, peak, maximum
     * and bitrate.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastStats info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Identity comparison: the shared ShoutcastStats.empty() instance, or null, means
                    // no metadata and leaves the Shoutcast section blank.
                    if (info != null && info != ShoutcastStats.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = trackItem.title + separator + separator + info.getDescription();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        trackInfoShoutcast =
                                getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tag data, so artist, album and year are blanked and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Maps the three RingtoneManager types to labels; any other value throws, and callers only
     * pass those three.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * The OK and Cancel buttons share one click handler that branches on which; back or tapping
     * outside calls the cancel handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Keeps the type and row pending, then offers the system write settings screen for this
     * package with request code 50, which onActivityResult checks. Cancel or back clears the
     * pending pair.
     */
    private void showWriteSettingsDialog(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.japanese"));

                                startActivityForResult(intent, 50);

                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Playing counts only when the service plays this playlist; the play and pause buttons then
     * show opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // Null is never new; a URL equal to lastBadHtml is treated as already failed.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The base playlist is handed to the manager through setLoadedPlaylist before the EXPAND
     * intent starts, since the intent carries only resource ids and the file name.
     * SAVE_AFTER_EXPANDING asks for the result to be saved, and PLAYLIST_EXPANDED is handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvanix.japanese.Radio107702.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107702_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio107702.this);

        builder.basePath = "Radio107702/radio_playlist_480839_504518_107702";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio107702_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107702_track_files);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107702_track_titles);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107702_track_descriptions);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107702_track_types);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Installs the adapter the first time and swaps the playlist afterwards, then scrolls to the
     * listIndex saved by savePlaybackState, with 0 when none was saved.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107702));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int topPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }

        // Auto-play here and in onServiceConnected handle whichever of playlist and service
        // arrives second. Here even AutoPlayTrack only plays when the service is stopped, or
        // paused on another playlist.
        if (playlist != null && audioService != null) {
            boolean listening = false;

            if (autoPlayTrack >= 0) {
                listening = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !listening) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                listening = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !listening) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void hideRefreshAction() {
        // Collapsing the item ends the busy state; refreshVisible is cleared so a later menu
        // rebuild does not expand it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshVisible = false;
    }

    private void showRefreshAction() {
        // With a menu item the busy state is shown now; without one the wish is remembered for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    /**
     * The manager receives the file name and maximum age and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.fenvanix.japanese.Radio107702.PlaylistManager.action.LOAD", null,
                this, Radio107702_PlaylistManager.class);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is refilled only when
        // trackTitleView was cleared, as playTrack and onStop do, and the poller starts if audio
        // is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : TIME_ZERO);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunner, 1000L);
                }
            } else {
                setCurrentTimeText(TIME_ZERO);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * When the service already holds a playlist that differs from ours and is not the same as the
     * new one, the service is left alone. Otherwise the service's current track is carried into
     * the new playlist before it is handed over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkLoaded();

                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist

                    int newPosition = currentPlaylist.getCurrentIndex();

                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the item is looked up, then its URL. Example: stale index 4
                    // with the item found at 2 in the new playlist selects 2.
                    if (newPosition == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();

                        if (serviceTrackItem != null) {
                            newPosition = newPlaylist.indexOf(serviceTrackItem);

                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOf(serviceTrackItem.url);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // Copies the service state so the list shows the right playing or paused row.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only playlists that come through the manager, and only when a save is not already
        // running.
        if (playlistExpandable && !Radio107702_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even a binding still in progress, so the connection registered by bindService is
        // always released.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again and refreshPlaybackUi refills the
        // title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 50 the permission is queried again instead of trusting resultCode. With it
        // the pending action runs; without it the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    applyWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Own methods
    //

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The playlist is handed over through setLoadedPlaylist because the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107702.PlaylistManager.action.SAVE", null, this,
                Radio107702_PlaylistManager.class);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio107702_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private boolean canWriteSettings() {
        // Below API 23 writing settings needs no runtime grant, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Stores the first fully visible row as listIndex, falling back to 0 when none is fully
     * visible, along with the playlist's state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save vertical scroll position by finding the first fully visible view

            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }

            // Save current state to preferences

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();

                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", topPosition);

                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * Sets the order on both our playlist and the service's, then persists the name under
     * PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.Order shuffleMode, String message) {
        if (playlist != null) {
            playlist.order = shuffleMode;
        }

        Playlist audioServicePlaylist = (audioService == null) ? null : audioService.getPlaylist();

        if (audioServicePlaylist != null) {
            audioServicePlaylist.order = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();

            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", shuffleMode.name());

                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, to our playlist and to REPEAT_MODE in the shared prefs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the mode for the service and the playlist

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the mode in prefs

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();

            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());

                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The time view is looked up lazily and nothing happens when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even if the view is missing, so it is still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The index is set first so the service receives a playlist already pointing at the track.
     * Nothing starts unless the adapter has an item there and the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem playingTrackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            playingTrackItem = (AudioItem) adapter.getItem(position);
        }

        if (playingTrackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);

            // Play the file in the service

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);

            startService(intent);

            // Cleared so the next refreshPlaybackUi takes the service's now-playing text.
            trackTitleView = null;

            // Execute after service is bound in case we are about to start it

            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Keeps the type and row pending. With storage permission the sound is set and the pair
     * cleared; without it the request code is the type itself (1, 2 or 3), matched in
     * onRequestPermissionsResult.
     */
    private void applyWithPermission(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        } else {
            // If a rationale should be shown, the request is made only after OK; the dialog
            // returns here without asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio107702.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;

                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });

                return;
            }

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream. A
     * ringtone also needs telephony, while notification and alarm sounds do not.
     */
    private void setAsSound(int position, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem trackItem = null;

        if (playlist.isValidIndex(position)) {
            trackItem = playlist.getItem(position);
        }

        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        // Don't try to set a live stream file as a ringtone

        if (trackItem.type.isStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);

            // The service receives the item, the playlist folder and the RingtoneManager type.
            intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", soundType);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }
    }

    //
    // Events
    //

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play resends our playlist and starts the track at its current index, or 0 with no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Start playing immediately

                final Intent intent = new Intent(audioService.getPlayAction(), null, Radio107702.this, audioService.getClass());

                intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, Radio107702.this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Radio107702.this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist; otherwise
            // they move our playlist's index and redraw the list.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, Radio107702.this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio107702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, Radio107702.this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio107702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, with a toast
            // naming the new state.
            if (getPlaylistMode() == Playlist.Order.SEQUENTIAL) {
                setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist counts as
            // OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback finds no pending item, and the blink
        // timer is stopped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (blinkRunner != null) {
            blinkRunner.stop();
        }

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the track info layout; OK or cancel clears showingTrackInfo so it is
            // not restored later.
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);

                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running info
            // task and drops the pending item.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleText, artistText, artistView, albumText, albumView, yearText, yearView,
                shoutcastText, shoutcastView, descriptionText, descriptionView;
        View headingView, lineView;

        switch (id) {
            case 2: {
                // Fills the dialog only while info is shown and the view exists. Each section's
                // heading, line and text are shown together when its text is non-empty and hidden
                // together otherwise; an empty title shows track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // title_text
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistText = artistView;

                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumText = albumView;

                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearText = yearView;

                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastText = shoutcastView;

                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionText = descriptionView;

                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll Y position

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Posted so the scroll runs after the dialog has laid out its text;
                        // scrolling earlier would have nowhere to go.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3: {
                // Prepared each time the progress dialog shows; it starts the lookup for
                // pendingTrackItem, and with no item it just closes itself.
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to look up: close the progress dialog
                                removeDialog(3);
                            }
                        });
                    }

                    break;
                }

                // Streams get live stats unless the URL matches lastBadHtml, in which case the
                // dialog opens at once with empty stats.
                if (trackItem.type.isStream()) {
                    if (isNewBadHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;

                        StreamInfoTask metadataTask = new StreamInfoTask(new StreamInfoListener() {
                            @Override
                            public void onStreamInfoReceived(ShoutcastStats info) {
                                showTrackInfo(trackItem, info);
                            }
                        });

                        currentTask = metadataTask;

                        metadataTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, ShoutcastStats.empty());
                    }

                    break;
                }

                pendingTrackItem = trackItem;

                // onTrackInfoReceived may arrive off the main thread, so the dialog swap is posted. An
                // empty or null tag title falls back to the playlist title.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReceived(final String artist, final String title, final String album,
                                           final int year) {
                        currentTask = null;
                        pendingTrackItem = null;

                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);

                                trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                // A year of 0 or less becomes "", which hides the year section.
                                trackInfoYear = (year > 0 ? String.valueOf(year) : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                showDialog(2);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // An error reuses the normal path with nulls, so the playlist title and
                        // description still appear.
                        onTrackInfoReceived(null, null, null, 0);
                    }

                };

                // Asset paths are prefixed with the playlist folder: folder "music" and URL
                // "a.mp3" give "music/a.mp3". A failed open clears the task and closes the
                // progress dialog.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    currentTask = assetTask;

                    try {
                        String assetPath = trackItem.url;
                        String folder = (playlist != null) ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(assetPath);

                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        currentTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Other on-demand items are read from their URL by UrlInfoTask with the same
                    // listener.
                    UrlInfoTask htmlTask = new UrlInfoTask(listener);


                    currentTask = htmlTask;

                    htmlTask.execute(new String[]{trackItem.url});
                }

                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Saves the scroll position before starting a fresh expansion.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio107702.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Uses the service's now-playing text unless it is empty or equals no_track, then
            // appends a shareable URL. Without a current service track, our current item is
            // described instead; the station name is the last fallback.
            case R.id.share: {
                String description = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioServiceTrackItem = audioService.getCurrentItem();
                    if (audioServiceTrackItem != null && audioServiceTrackItem.hasShareableUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audioServiceTrackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    description = describeItem(trackItem);
                }

                // No title and artist: use account name as a minimum

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass is also asked about them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return handled;
    }

    /**
     * A saved PLAYLIST_MODE name wins; valueOf throws on a name that is not an Order constant.
     * Without one, our playlist's order is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.Order getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.Order shuffleMode = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else {
                shuffleMode = (audioService != null) ? audioService.getOrder() : Playlist.Order.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    //
    // Broadcast receivers
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers: loaded or expanded playlists replace ours, a missing saved
     * playlist triggers expansion, and an expansion error ends the busy refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded from storage

                boolean listenerAttached = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist always starts with repeat OFF and the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio107702_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Syncing copies the service's current track and state into the new playlist
                    // before the list redraws and the playlist is saved again.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (listenerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // As on connect, a paused service for this playlist restarts the blinking time
                    // text.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available

                expandPlaylist();
            } else if ("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded

                boolean listenerAttached = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Same adoption as for a loaded playlist, except nothing is saved here, and the
                // busy refresh action is hidden whether or not a playlist arrived.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio107702_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (listenerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
            } else if ("com.fenvanix.japanese.Radio107702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING changes the UI,
                // by ending the busy refresh action.
                String status = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist, so broadcasts
     * about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
                // Stopped, preparing, playing or paused
                // Change button state

                String stateName = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                // The STATE extra is an AudioService.PlaybackState name; valueOf throws on a null
                // or unknown name.
                int playerType = intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows pause, stops the blink with the time
                    // text visible and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText(TIME_ZERO);
                        break;

                    // Playing redraws through refreshPlaybackUi, which also starts the
                    // once-a-second poller.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    // Stopped resets the seek bar and time, shows play, and clears the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText(TIME_ZERO);

                        updatePlayPauseButtons(false);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
                // Playing - update the time

                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Status message changed

                String statusText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Status message is a track name. If stopped, blank the text out
                        if (Radio107702.this.statusText != null && !Radio107702.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }

                setTrackTitle(statusText);
            } else if ("com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
                // Display the error message as the status message
                String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

                // A non-null error message replaces the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
