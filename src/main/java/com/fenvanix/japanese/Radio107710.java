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
 * PlaylistAdapter calls back into onItemClick with the tapped row position and into
 * populateItemContextMenu to build a row's menu, so the adapter created in refreshList is given
 * this activity for both listeners.
 */
public class Radio107710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance and used only by isParentReachable, which passes it this activity
     * and a fixed style string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; TRACK_INFO_GET_STATUS
     * is the progress dialog whose onPrepareDialog starts the fetch, and TRACK_INFO_DIALOG is the
     * result dialog shown when the fetch finishes.
     */
    public static final int TRACK_INFO_DIALOG = 2;
    public static final int TRACK_INFO_GET_STATUS = 3;

    /**
     * Codes 1 to 3 serve both as the runtime permission request code and as the selector of the
     * RingtoneManager type once the answer arrives, so each must stay mapped to one sound type in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    final private static int REQUEST_RINGTONE_PERMISSION = 1;
    final private static int REQUEST_NOTIFICATION_PERMISSION = 2;
    final private static int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * checks for this value and ignores all other codes.
     */
    final private static int REQUEST_WRITE_SETTING_PERMISSION = 50;

    // Context menu groups
    private static final int ringtoneGroup = 1;
    /**
     * onContextItemSelected dispatches on these group ids while the item id carries the row
     * position, so the values must stay distinct from each other.
     */
    private static final int notifyGroup = 2;
    private static final int alarmGroup = 3;
    private static final int shareGroup = 4;
    private static final int trackInfoGroup = 6;
    private static final int downloadAndPlayGroup = 11;
    private static final int downloadGroup = 12;
    private static final int cancelDownloadGroup = 13;
    private static final int playGroup = 14;
    private static final int playOnlyGroup = 15;
    private static final int pauseGroup = 16;
    private static final int stopGroup = 17;
    private static final int clearCacheGroup = 18;
    private static final int deleteGroup = 19;

    // Components
    int stationId = -1;
    /**
     * These hold one permission flow across dialogs, the settings screen and the permission
     * result; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one toast instead of stacking a new toast on screen.
     */
    private Toast toast = null;
    /**
     * Starting value kept when applyToolbarColor finds no swatch color and no toolbar theme;
     * otherwise it is overwritten before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTitleText even when the title view is missing, so it can
     * be saved in instance state and compared against the no_track string by the receivers.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindPending turns true when bindService is
     * called and stays so until onStop. onStart binds only if both are false, and onStop unbinds
     * if either is true, so a bind still waiting for its connection is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries added in populateItemContextMenu and the
     * matching branches of onContextItemSelected; with the false defaults the ringtone,
     * notification and alarm entries are never added and their handlers do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu whether the toolbar share action is kept with an icon or
     * removed.
     */
    private boolean shareOption = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each time the audio service connects, this reconciles the playlist that the activity and the
     * service hold, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef; the null checks below keep a missing
            // service from being used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            // If the service is paused on this playlist when the activity reconnects, the time
            // label resumes blinking to show the paused state.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // Get playlist associated with AudioService
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as the activity's wins, so the
                // activity adopts the service's object and both share one current index and
                // playback state; a non-empty but different service playlist is left alone; an
                // empty or absent one is replaced by the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Copy service playlist to activity playlist as long as it's the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        // Update playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // If service playlist is empty, copy the activity playlist to the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                }

                // An explicit AutoPlayTrack index from the launch intent takes precedence: it
                // plays at once and both autoplay markers are cleared so refreshList will not
                // start a second track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    // && binds tighter than ||, so track 0 starts when the service is stopped, or
                    // when it is paused on a different playlist. Example: the service paused on
                    // this same playlist keeps its paused session instead of restarting at the
                    // first track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // AudioCache service parameters
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Radio107710_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blink timer for use with pause state
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created with the constructing thread's Looper and used to post dialog work from the info
     * task listeners, so removeDialog, showDialog and the field updates run on that thread
     * whatever thread the listener was called from.
     */
    private final Handler handler = new Handler();

    // Saved rotation setting
    private int lastRotation = -1;

    /**
     * autoPlay is set only on a fresh start that did not come from the notification; it is
     * consumed by whichever of onServiceConnected and refreshList first has both a playlist and a
     * service. autoPlayTrack holds an index from the launch intent, with -1 meaning none.
     */
    private boolean autoPlay;
    private int autoPlayTrack = -1;
    private boolean retaining;

    // Views
    private View trackInfoView;

    /**
     * Holds the running info task so cancelling the progress dialog or destroying the activity can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URL by isNewHtml and carried through instance state under its own
     * key.
     */
    volatile String lastHtml;

    /**
     * Set in onCreate; later methods use it without a null check, except refreshList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Playlist
    private boolean playlistExpandable;
    /**
     * Null until it is built from resources in onCreate or delivered by the playlist manager
     * receiver, so most methods check it before use.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    /**
     * Holds the refresh menu item only while the options menu has one; it stays null before the
     * menu is created and when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed, so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item is kept
     * at all. Both survive recreation through instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose track info is being retrieved
    AudioItem gettingItem;

    /**
     * Finishes a stream stats fetch: the task markers are cleared at once, and the dialog switch
     * is posted through the handler. showingTrackInfo is set before showDialog because
     * onPrepareDialog fills the views only when it is true, and the scroll offset is reset so a
     * new description opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        pendingTask = null;
        gettingItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_GET_STATUS);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds the dialog fields for a stream. Stats other than the shared empty instance, compared
     * by reference, add a block of five lines (status, current and unique listeners, peak, max and
     * bitrate) joined by the platform line separator. Example: title "Radio" with stats
     * description "Jazz" gives "Radio", two separators, then "Jazz"; with no description the title
     * stays "Radio". Artist, album and year are cleared so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        String shoutcast;
        if (stats != null && stats != ShoutcastStats.empty()) {

            // Title and shoutcast stream stats
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getDescription().length() > 0 ? item.title + separator + separator + stats.getDescription() : item.title;
            StringBuilder sb = new StringBuilder();
            sb.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
            shoutcast = sb.toString();
        } else {

            // Title only
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL gives false; any other URL gives true unless it equals lastHtml. onPrepareDialog
     * uses false to skip the network fetch and show empty stats.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Gives false when the cache service is not connected or the name is null or empty; otherwise
     * asks the service for the full path and checks the file on disk, which CacheSyncTask does
     * from its background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Starts the storage permission step for a ringtone, notification or alarm request; position is
     * the playlist position. The code and position are stored first because the answer arrives
     * later in onRequestPermissionsResult, which reads pendingPosition. If the permission is already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the dialog's OK button makes the real
                // request with the stored code; Cancel, any other button and a back-press cancel
                // all clear the pending pair, so a later result finds nothing pending.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio107710.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission was granted on an earlier request
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the request and position before showing the dialog, because OK leaves for the system
     * settings screen and the outcome comes back in onActivityResult, which re-checks
     * canWriteSettings and moves on to requestStoragePermission with the stored pair. Cancel,
     * back-press and any other button clear the pair.
     */
    private void requestWriteSettings(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects which app's toggle the system
                                // write-settings screen shows.
                                intent.setData(Uri.parse("package:com.fenvanix.japanese"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTING_PERMISSION);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes only to the cancel listener,
     * so callers must reset their state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog create = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        create.show();
    }

    /**
     * The pause button shows only when playback is running and the service holds this playlist;
     * otherwise the play button shows. Example: playing=true while the service is on another
     * playlist still shows play and hides pause. Views are looked up lazily and cached, and a
     * missing control layout leaves both untouched.
     */
    private void updateControls(boolean playing) {

        boolean enable = playing && isPlayingPlaylist();

        // Play button
        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if (enable) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (enable) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives a
     * recreation and feeds the comparisons in the receivers.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Does nothing while timeCurrent has not been looked up; otherwise the timer stops and the
     * label is forced visible, since a blink could have ended on the hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Resets both the seek bar, looked up lazily, and the time label to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override // Activity
    public void onCreate(Bundle savedInstanceState) {

        // The broadcast manager is obtained here because onStart registers the receivers with it,
        // and onStart runs after onCreate.
        super.onCreate(savedInstanceState);

        // Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107710_activity_title);

        // Buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three buttons route to onClick, which dispatches on the view id.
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

        // Layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means the station has not been looked up yet.
        if (stationId == -1) {

            stationId = StationInfo.getStationId(this);
        }

        // Check saved instance variables
        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true if the dialog was open or a fetch was running when the
        // state was saved; further down it makes loadPlaylistService get a max age of 0 instead of
        // 86400000 ms (one day).
        if (savedInstanceState != null) {

            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingItem != null) {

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
            if (statusText != null) {

                // Puts the saved title straight back into the title view.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent activityIntent = getIntent();
        boolean fromNotification;
        if (activityIntent != null) {

            // Handle intent
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay only on a fresh start that didn't come from the notification
        autoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is still loading, the result arrives later through
        // PlaylistManagerReceiver, so only the flags and the refresh animation are set up here.
        if (!Radio107710_PlaylistManager.isLoading(this)) {

            // Set up playlist manager
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107710_track_types, R.array.Radio107710_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                loadPlaylistService(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {

                // Create playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Base path, order and id match those set in expandPlaylist, so playlists built
                // here and by the manager carry the same id.
                expander.basePath = "Radio107710/radio_playlist_480839_504518_107710";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio107710_track_files,
                        R.array.Radio107710_track_titles, R.array.Radio107710_track_descriptions,
                        R.array.Radio107710_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {

            // A fresh start during a load has no saved flags to restore, so they are computed
            // here; after a recreation they were already restored from the bundle.
            if (savedInstanceState == null) {

                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107710_track_types, R.array.Radio107710_track_files);
            }
            // The menu may not exist yet, so startRefreshAnimation records the request and
            // onCreateOptionsMenu starts the animation.
            if (Radio107710_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Static ad
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }

        // -1 means no swatch color, so applyToolbarColor takes the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override // Activity
    protected Dialog onCreateDialog(int id) {

        // The info dialog inflates a fresh view and keeps it in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads the scroll offset from; OK and
        // cancel both clear showingTrackInfo so the dialog is not shown again after a recreation.
        switch (id) {
            case TRACK_INFO_DIALOG: {

                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case TRACK_INFO_GET_STATUS: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        // Cancel the task that's already running
                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingItem = null;
                            removeDialog(TRACK_INFO_GET_STATUS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override // Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each show. Title, artist, album, year, stream stats and description each use
        // a heading, divider line and text view: a non-empty value makes all three visible, an
        // empty or null one hides them; the title instead falls back to the track_has_no_title
        // string.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == TRACK_INFO_GET_STATUS) {
            // Chooses the fetch by item kind: a stream with a new URL gets a StreamInfoTask and a
            // stream with an old one gets empty stats at once; an asset item is read from an asset
            // file descriptor; any other item is read from its URL. Each path stores its task in
            // pendingTask so it can be cancelled.
            final AudioItem item = gettingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    if (isNewHtml(item.url)) {
                        gettingItem = item;
                        StreamInfoListener streamListener = new StreamInfoListener() {
                            @Override
                            public void onStreamInfoReceived(ShoutcastStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }
                gettingItem = item;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReceived(final String artist, final String title, final String album, final int year) {
                        pendingTask = null;
                        gettingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_GET_STATUS);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = (year > 0 ? String.valueOf(year) : "");
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {
                        onTrackInfoReceived(null, null, null, 0);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and url "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        gettingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_GET_STATUS);
                                    setTrackInfo(item, null);
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(infoListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // With no item to fetch, the spinner is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_GET_STATUS);
                    }
                });
            }
        }
    }

    @Override // Activity
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.Order order;
        Playlist.RepeatMode mode;
        boolean processed;
        // processed=false hands the item on to super, and the result is true if either this switch
        // or super handled it.
        switch (item.getItemId()) {

            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // The list position is saved first so refreshList can restore it once the expanded
            // playlist arrives; expandPlaylist starts the refresh animation, which stops on
            // PLAYLIST_EXPANDED or an expansion error.
            case R.id.refresh: {

                // Save current list state
                saveListState();

                // Expand playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            }
            case R.id.repeat_mode_off: {

                if (playlist != null) {

                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            }
            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            }
            case R.id.share: {
                String message = "";

                // Get message
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {

                        if (message.length() > 0) {

                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Share currently selected item
                    message = describeTrack(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : message;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }
            // Both shuffle items set and persist the order but report false, so super also
            // receives the selection.
            case R.id.shuffle_mode_off: {

                order = Playlist.Order.SEQUENTIAL;
                setOrder(order, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {

                order = Playlist.Order.SHUFFLE;
                setOrder(order, null);
                processed = false;
                break;
            }
            case R.id.stop: {

                // Stop playback
                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            default: {

                processed = false;
                break;
            }
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override // Activity
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept as an always-shown action with its icon, or removed when
        // shareOption is false.
        if (shareOption) {

            // Set up share item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove share action
            menu.removeItem(R.id.share);
        }

        // Set up refresh item
        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {

                startRefreshAnimation();
            }
        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override // Activity
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist position, since populateItemContextMenu passes the position
        // as the id; -1 goes to super.
        int position = item.getItemId();
        if (position != -1) {

            int groupId = item.getGroupId();
            if (groupId != trackInfoGroup) {
                Intent intent = null;
                boolean cacheChanged = false;
                // Inside the nested switch, "break outer" leaves both switches and reaches the
                // final return true, while a plain break leaves only the inner switch and runs the
                // analytics getters before returning true. Unknown groups in the inner switch go
                // to super.
                outer:
                switch (groupId) {
                    case ringtoneGroup: {

                        if (ringtoneAllowed) {

                            // Setting a sound needs the write-settings permission first and the
                            // storage permission second; with write access already present the
                            // storage step starts directly.
                            if (canWriteSettings()) {

                                requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
                                return true;
                            }
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, position);
                            return true;
                        }
                        break;
                    }
                    case notifyGroup: {

                        if (notificationAllowed) {

                            if (canWriteSettings()) {

                                requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                                return true;
                            }
                            requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, position);
                            return true;
                        }
                        break;
                    }
                    case alarmGroup: {

                        if (alarmAllowed) {

                            if (canWriteSettings()) {

                                requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
                                return true;
                            }
                            requestWriteSettings(REQUEST_ALARM_PERMISSION, position);
                            return true;
                        }
                        break;
                    }
                    // Shares the selected row rather than the playing track; a missing playlist or
                    // item shows an error toast and the menu selection still counts as handled.
                    case shareGroup: {

                        // Share selected track
                        if (shareAllowed) {

                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null) {

                                    String message = describeTrack(selectedItem);
                                    String text = message.length() == 0
                                            ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : message;

                                    // Prepare share intent
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {

                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {

                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            // Start share activity
                            if (intent != null) {

                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case downloadAndPlayGroup: {

                                if (playlist != null) {

                                    AudioItem autoPlayItem = playlist.getItem(position);
                                    if (autoPlayItem != null && autoPlayItem.isDownloadable() && !autoPlayItem.type.isStream()) {

                                        // Builds a PendingIntent that plays this position through
                                        // AudioService, with a second PendingIntent inside it that
                                        // reloads the playlist file while the track downloads.
                                        // Each PendingIntent uses its own generated request code,
                                        // so the system does not treat it as the same
                                        // PendingIntent as an earlier one.
                                        int autoPlayCode = RequestCodeGenerator.next();
                                        Playlist autoPlayPlaylist = playlist;
                                        String autoPlayTitle = autoPlayItem.title;

                                        Intent autoPlayIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
                                        autoPlayIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
                                        autoPlayIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                                        if (autoPlayPlaylist != null) {

                                            autoPlayIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                                        }
                                        autoPlayIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107710_PlaylistManager.getPrefix());
                                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {

                                            autoPlayIntent.putExtra("com.fenvanix.japanese.extra.TITLE", autoPlayTitle);
                                        }

                                        // Pass playlist load intent so the playlist can be reloaded while the track is downloading
                                        Intent loadIntent = Radio107710_PlaylistManager.createLoadIntent(this, "Radio107710_playlist.json");
                                        autoPlayIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayCode, autoPlayIntent, 0);
                                        if (autoPlayPendingIntent != null) {

                                            // A connected cache service is called directly;
                                            // otherwise the same download, autoplay flag and
                                            // autoplay intent go to AudioCacheService as a
                                            // DOWNLOAD start intent.
                                            if (audioCacheService != null) {

                                                audioCacheService.download(autoPlayItem.url, false, true, autoPlayPendingIntent);
                                                break;
                                            }
                                            Intent cacheIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", autoPlayItem.url);
                                            cacheIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                            startService(cacheIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case downloadGroup: {

                                if (playlist != null) {

                                    AudioItem downloadItem = playlist.getItem(position);
                                    // Only downloadable items that are not streams are queued; the
                                    // bound service path uses downloadIfMissing, and the fallback
                                    // starts the service with autoplay off.
                                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
                                        if (audioCacheService != null) {

                                            audioCacheService.downloadIfMissing(downloadItem.url);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", downloadItem.url);
                                        cacheIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case cancelDownloadGroup: {

                                if (playlist != null && audioCacheService != null) {

                                    AudioItem cacheItem = playlist.getItem(position);
                                    if (cacheItem != null) {

                                        audioCacheService.cancelDownload(cacheItem.url);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case playGroup:
                            case playOnlyGroup: {

                                playTrack(position);
                                break;
                            }
                            case pauseGroup: {

                                // Pause and stop apply only when the service holds this playlist
                                // and the chosen row is its current track; otherwise nothing is
                                // sent.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                                    audioService.playerType = 3;
                                    audioService.setCachingEnabled(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case stopGroup: {

                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                                    audioService.playerType = 3;
                                    audioService.setCachingEnabled(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case clearCacheGroup: {

                                // On the current track of the service's playlist, the service
                                // first drops its current track and then the cache progress is set
                                // to 0; for any other row only the progress is reset. The adapter
                                // is refreshed so the row shows its new cache state.
                                if (audioService != null && playlist != null) {

                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                                        audioService.playerType = 3;
                                        audioService.setCachingEnabled(false);
                                        audioService.clearCurrentTrack();
                                        if (audioCacheService != null) {

                                            audioCacheService.setProgress(playlist.getItem(position).url, 0);
                                        }
                                        cacheChanged = true;
                                    } else if (audioCacheService != null) {

                                        audioCacheService.setProgress(playlist.getItem(position).url, 0);
                                        cacheChanged = true;
                                    }

                                    // Update track list to reflect new cache state of selected track
                                    if (cacheChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            case deleteGroup: {

                                if (playlist != null) {
                                    AudioItem deleteItem = playlist.getItem(position);
                                    if (deleteItem != null) {

                                        // A connected cache service deletes directly; otherwise a
                                        // DELETE start intent carries the URL to
                                        // AudioCacheService.
                                        if (audioCacheService != null) {

                                            audioCacheService.deleteCached(deleteItem.url);
                                            return true;
                                        }
                                        Intent unCacheIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        unCacheIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", deleteItem.url);
                                        startService(unCacheIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default: {

                                return super.onContextItemSelected(item);
                            }
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {

                // Display track info dialog box
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    // gettingItem must be set before showDialog, because onPrepareDialog of the
                    // progress dialog reads it to start the fetch.
                    gettingItem = selectedItem;
                    showDialog(TRACK_INFO_GET_STATUS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override // AndromoActivity
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist; pause and stop are just start intents. Without a connected
        // service these buttons do nothing.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {

                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.prev) {

                // Skip backwards button was clicked
                if (isPlayingPlaylist()) {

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
            } else if (viewId == R.id.next) {

                // Skip forwards button was clicked
                if (isPlayingPlaylist()) {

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
            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles between sequential and shuffle order based on the current saved or
                // derived order, with a toast naming the new state.
                if (getOrder() == Playlist.Order.SEQUENTIAL) {

                    setOrder(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setOrder(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
                // playlist the cycle starts from getRepeatMode, which is OFF.
                switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // Activity
    protected void onResume() {
        super.onResume();
    }

    @Override // Activity
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed from the manager's recorded
        // status: EXPANDED triggers a new expansion, SAVED loads the file with a one-day (86400000
        // ms) max age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107710_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override // Activity
    public void onSaveInstanceState(Bundle outState)
    {
        // Each key written here is read back under the same name in onCreate, so renaming one side
        // loses that value after rotation.
        super.onSaveInstanceState(outState);
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written for it, and onCreate defaults it to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override // Activity
    public Object onRetainCustomNonConfigurationInstance() {

        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTING_PERMISSION) {

            // After the settings screen, granted write access continues with the storage step only
            // if both pending values are still set; denial clears them. super always receives the
            // result as well.
            if (canWriteSettings()) {

                // Permission received - retry the pending request
                if (pendingRequestCode != -1 && pendingPosition != -1) {

                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {

                // Write settings permission not received - reset pending permission and type
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The position is not part of the permission result, so it comes from pendingPosition
        // stored before the request. An empty grantResults array, as for an interrupted request,
        // sets nothing; both pending values are cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override // Activity
    protected void onStart() {
        super.onStart();
        // Binding happens only if no bind is active or pending. BIND_AUTO_CREATE creates the
        // service if needed, and the START action with player type 3 is in the bind intent.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so start and stop cycles never register one twice.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Restores the time, title and buttons at once if the service is already connected;
        // otherwise onServiceConnected does it.
        updateNowPlaying();
    }

    @Override // Activity
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving unless a save is already
        // running.
        if (playlistExpandable && !Radio107710_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, and both flags are reset so the
        // next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // Dropping the cached title view and seek bar makes the next updateNowPlaying look them up
        // again and rewrite the title, since it sets the title only when trackTitle is null.
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override // Activity
    protected void onUserLeaveHint() {}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is filled again once the delayed ad load is signalled.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Save list position and player state
    private void saveListState() {

        if (layoutManager != null) {

            // Get scrolled list position
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {

                listPosition = 0;
            }

            // Save the position of the topmost list item
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {

                    prefsEdit.putInt("listIndex", listPosition);

                    // Also save the player state and the current track
                    if (playlist != null) {

                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    // Toolbar color
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {

        // -1 means the swatch has no color; otherwise the title color becomes the background of
        // the music controls, and the body color goes on to tint the buttons and labels.
        if (titleTextColor != -1) {

            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * A body color of -1 falls back to the toolbar theme's color; if no theme resolves,
     * primaryColor keeps its previous value. SRC_IN replaces the icon colors with primaryColor
     * while keeping their alpha shape, so the play, pause and stop icons take the tint exactly.
     */
    private void applyToolbarColor(int bodyTextColor) {

        // Set primary color
        if (bodyTextColor == -1) {

            // No swatch color - use the toolbar theme
            int suggestedThemeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (suggestedThemeResId != 0) {
                bodyTextColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, suggestedThemeResId));
                this.primaryColor = bodyTextColor;
            }
        } else {

            this.primaryColor = bodyTextColor;
        }

        // Set accent color
        accentColor = primaryColor;
        int suggestedThemeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (suggestedThemeResId != 0) {

            accentColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, suggestedThemeResId), primaryColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {

            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {

            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {

            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(primaryColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {

            stopButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static String getEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override // Activity
    protected void onDestroy() {

        // Cancels a running info fetch and stops the blink timer so neither calls back into a
        // destroyed activity; the service reference is dropped too.
        if (pendingTask != null) {

            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override // Activity
    protected void onPause() {

        super.onPause();
        // The list position is saved on every pause, so returning or recreating restores the
        // scroll.
        saveListState();
        retaining = false;
    }

    @Override
    public final void onItemClick(int position) {

        if (position < 0) {

            // Ignore header and footer
            return;
        }

        // Play clicked item
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateItemContextMenu(ContextMenu menu, int position) {

        // Every entry uses the row position as its item id, which onContextItemSelected reads
        // back; the track info entry is added only when the item exists, and the ringtone entry
        // also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {

                // Set menu header to track title
                menu.setHeaderTitle(selectedItem.title);

                // Include track info option
                menu.add(trackInfoGroup, position, 0, R.string.audio_context_menu_track_info);
            } else {

                // Set menu header to generic title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone option if allowed and telephony is present
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(ringtoneGroup, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Add notification option if allowed
            if (notificationAllowed) {
                menu.add(notifyGroup, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add alarm option if allowed
            if (alarmAllowed) {
                menu.add(alarmGroup, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add share option if allowed
            if (shareAllowed) {
                menu.add(shareGroup, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service holds this playlist, which also covers
            // a missing service.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
                // Preparing clears the progress and shows the now-playing title; Stopped resets
                // progress and blanks the title unless it is the no_track text; Playing refreshes
                // everything through updateNowPlaying; Paused shows play and starts the blink. The
                // adapter is then refreshed so row state indicators follow.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:

                        // Update track title
                        if (audioService != null) {

                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is shown both on the seek bar, when one was looked up, and as
                // formatted text.
                if (seekBar != null) {

                    int progress = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(formatTime(progress));
                    return;
                }
                int progress = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(progress));
                return;
            }
            if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text is blanked while the
                // service is stopped and the title is not the no_track text, so a stopped player
                // shows no stale track name.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
                return;
            }
            // Only ERROR changes anything here, by putting its message in the title; TRACK_CHANGED
            // and other actions do nothing.
            if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.japanese.broadcast.ERROR".equals(action)) {

                String statusMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
                if (statusMessage != null) {

                    setTitleText(statusMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask {

        Radio107710 activity;

        /**
         * Walks every playlist item in the background and brings its cache entry into line with
         * the files on disk and with the player; cancellation is checked before each item, and the
         * return value tells whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {

            // Bring the cache states of the playlist items in line with the files and the player
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {

                // useExistingCacheFiles decides whether a file on disk counts as cached;
                // resumeQueuedDownloads decides whether queued items are downloaded again.
                boolean useExistingCacheFiles = CacheSettings.isCachingAllowed();
                boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    boolean isPlaylistAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem selectedItem = isPlaylistAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cacheSize = activity.playlist.size();
                    changed = false;
                    for (int position = 0; position < cacheSize && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean selected = audioItem.isSameAs(selectedItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem currentItem = activity.audioCacheService.getItem(fromUri);
                                // A pinned entry whose file is missing, or whose files may not be
                                // used, is marked not downloaded. An unpinned DOWNLOADED entry is
                                // marked downloaded again when its file exists and may be used,
                                // and reset to NONE otherwise.
                                if (currentItem.pinned) {
                                    if (!(useExistingCacheFiles && activity.cacheFileExists(currentItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useExistingCacheFiles && activity.cacheFileExists(currentItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // A queued item is downloaded again only if it is downloadable and
                                // not a stream; a PLAYING or STREAMING state left on an item the
                                // service is not playing becomes STOPPED.
                                CacheItem.CacheState cacheState = currentItem.state;
                                if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {

                                        // Re-initiate queued downloads
                                        activity.audioCacheService.downloadIfMissing(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistAudioService || !selected)) {

                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused; a stopped player leaves its state as
                            // computed above.
                            if (isPlaylistAudioService && selected) {

                                if (activity.audioService.isPlaying()) {

                                    activity.audioCacheService.setState(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // No audio service - only check the cached files
                    int cacheSize = activity.playlist.size();
                    changed = false;
                    for (int position = 0; position < cacheSize && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {

                            String fromUri = audioItem.url;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem currentItem = activity.audioCacheService.getItem(fromUri);
                                if (currentItem.pinned) {

                                    if (useExistingCacheFiles && activity.cacheFileExists(currentItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {

                                    if (currentItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useExistingCacheFiles && activity.cacheFileExists(currentItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object boolArg) {

            // The adapter is refreshed only for a finished, uncancelled run that changed
            // something.
            Boolean changed = (Boolean) boolArg;
            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; the answer arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistService(long maxAgeMillis) {

        Intent intent = new Intent("com.fenvanix.japanese.Radio107710.PlaylistManager.action.LOAD", null, this, Radio107710_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107710_playlist.json");
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist template, carrying base path, order and the class name as id, is handed to the
     * manager through the static setLoadedPlaylist before the service is started, and the intent
     * carries the resource array ids and file name with saving after expansion. The animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.fenvanix.japanese.Radio107710.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107710_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = "Radio107710/radio_playlist_480839_504518_107710";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio107710_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107710_track_files);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107710_track_titles);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107710_track_descriptions);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107710_track_types);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107710_playlist.json");
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylistToFile() {

        Intent intent = new Intent("com.fenvanix.japanese.Radio107710.PlaylistManager.action.SAVE", null, this,
                Radio107710_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107710_playlist.json");
        // The manager takes the playlist through the static handoff, so it must be set before the
        // SAVE intent is sent.
        Radio107710_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation() {

        // Remember to start once the refresh item is available
        boolean pending;
        // Expanding the refresh action view shows the progress; without the item the request is
        // only recorded, for onCreateOptionsMenu to start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Gives the service a newly loaded Playlist object without losing its place. Both callers
     * assign this.playlist first, so it is newPlaylist here. When the service's playlist does not
     * match it but is the same playlist, the service's current item is located in the new list:
     * its old index is kept if it still names that item, else the item is searched for by object
     * and then by URL. Example: the current item moved from 3 to 5 in the new list, so index 5 is
     * set. Invalid indexes are skipped.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry over the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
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

    private void updateNowPlaying() {

        // Works only when the service holds this playlist. The title is rewritten only after the
        // title view reference was dropped, and a position of -1 shows "0:00".
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {

                if (trackTitle == null) {

                    setTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                // Make the time update itself every second while the current track is playing
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
            } else {

                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 apps need no runtime grant to write system settings, so older
        // versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Refreshes the seek bar and time once per second and posts itself again while the service is
     * playing; when playback stops the chain ends, and updateNowPlaying starts a new one. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {

                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Seek bar is not enabled
                int position = audioService.getPosition();
                if (position != -1) {

                    setTimeText(formatTime(position));
                } else {

                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Title "Song", album "A", artist "B", year "1999" give "Song (A, B,
     * 1999)". With only an artist it is "Song (B)", with only a year "Song (1999)". Remote items
     * get their URI appended. Without a title the URI alone is used. A non-empty result is
     * wrapped in listening_to; otherwise it is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                // Song title, album, artist, and year
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details join with ", " in the order album, artist, year, and any one of them is
                // enough to add the parentheses.
                if (hasAlbum || hasArtist || hasYear) {

                    String details = title + " (";
                    if (hasAlbum) {

                        details += album;
                        if (hasArtist) {

                            details += ", " + artist;
                        }
                        if (hasYear) {

                            details += ", " + year;
                        }
                    } else if (!hasArtist) {

                        if (hasYear) {

                            details += year;
                        }
                    } else {

                        details += artist;
                        if (hasYear) {

                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                description = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {

                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void playTrack(int position) {

        if (playlist != null) {

            // The current index is set even when playback cannot start below, so the list still
            // marks the chosen row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this position and the service is
        // connected; the playlist is handed to the service before the PLAY intent so the index
        // refers to this list.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {

            // Copy activity playlist to service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);

            // Start service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title reference makes updateNowPlaying rewrite the title for the new
            // track.
            trackTitle = null;

            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected then refreshes the display, so the return skips updateNowPlaying
            // here.
            if (!serviceBound) {

                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean playingMainPlaylist = false;
            if ("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service was playing this screen's playlist must be decided before
                // the field is replaced, because the check compares the service with the old
                // playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {

                    playingMainPlaylist = true;
                }
                // The loaded playlist takes this screen's repeat mode and order before being
                // synced to the service and shown, and is saved again at once.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order order = getOrder();
                Playlist restoredPlaylist = Radio107710_PlaylistManager.getLoadedPlaylist();
                if (restoredPlaylist != null) {

                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Immediately resave restored playlist
                    savePlaylistToFile();

                    if (playingMainPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A missing or unusable saved file falls back to expanding the playlist from the
            // resources.
            if ("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
                return;
            }
            // Handled like a load, except the playlist is not saved again here (the expand intent
            // already asked for saving) and the refresh animation stops.
            if ("com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {

                    playingMainPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order order = getOrder();
                Playlist restoredPlaylist = Radio107710_PlaylistManager.getLoadedPlaylist();
                if (restoredPlaylist != null) {

                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playingMainPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // SAVED changes nothing; ERROR parses its status name, and only ERROR_EXPANDING has an
            // effect, stopping the refresh animation.
            if (!"com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.japanese.Radio107710.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * stream, and for ringtones a phone radio; the first failing check shows a toast, and only
     * when all pass is SetRingtoneService started with the item, folder and sound type.
     */
    private void setRingtone(int position, int ringtoneType) {

        // Confirm media is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // Get the item
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {

                    if (!selectedItem.type.isStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            // Define set ringtone start service request
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringtoneIntent);
                        } else {

                            // Can't set ringtone on non-phone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        // Live streams can't be used as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // External storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType) {

        int nameResId;
        // Only the three RingtoneManager types used by setRingtone have names; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE: {

                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {

                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {

                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(nameResId);
    }

    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the order to both the local and the service playlist, so skip and shuffle behave the
     * same in either, then persists its name for getOrder and shows an optional toast.
     */
    private void setOrder(Playlist.Order order, String toastText) {

        // Set local playlist order
        if (playlist != null) {
            playlist.order = order;
        }

        // Synchronize service playlist order
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            servicePlaylist.order = order;
        }

        // Save order
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {

                prefsEdit.putString("PLAYLIST_MODE", order.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * A saved order wins; without one the playlist's order is used, then the service's, and
     * finally SEQUENTIAL. The saved value is an enum name written by setOrder, so valueOf can read
     * it back.
     */
    private Playlist.Order getOrder() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.Order order = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;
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

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF whatever was saved, so freshly loaded playlists start with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getPrefs() {

        // A named preferences file, separate from the activity's getPreferences file that holds
        // the list position.
        return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved row position.
     */
    private void refreshList() {

        if (recyclerView == null) {

            return;
        }
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio107710));
        } else {

            // Update adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }

        // Autoplay when the service isn't already playing this playlist
        if (playlist != null && audioService != null) {

            // An AutoPlayTrack index plays only when the service is stopped, or paused on another
            // playlist, and is cleared either way; plain autoplay follows the same rule with track
            // 0 and stays armed until both playlist and service are present.
            if (autoPlayTrack >= 0) {

                boolean isPlaylistAudioService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistAudioService) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {

                if (!autoPlay) {
                    return;
                }
                boolean isPlaylistAudioService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistAudioService) {

                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, persists its name under REPEAT_MODE,
     * and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        // Set the local and service repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        // Save state for next invocation of app
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {

                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {

            showToast(toast);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {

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
    protected String getActivityTitleForAnalytics() {

        // Analytics uses the localized activity title and the fixed type "Radio".
        return getString(R.string.Radio107710_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
