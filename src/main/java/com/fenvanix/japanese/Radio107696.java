/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService. onCreate builds the playlist from array resources, or has the playlist manager
 * service load or expand it; that service answers by local broadcast with the new playlist.
 * onStart binds the audio service and registers three receivers, and onStop may save the playlist,
 * then unbinds and unregisters them. Audio service broadcasts update the title, time and buttons
 * only while the service holds a playlist the same as this one. Context menu actions play, cache,
 * share, show track info, or set a ringtone after a permission check.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Radio class based on audio class
 */
public class Radio107696
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker object is shared by every instance of this activity; isParentReachable asks it
     * with the key "material" each time it is called.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Written only by onToolbarSwatchReady, and only when the swatch color is not -1; it is
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * in the bundle. The Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. Almost every use
     * checks it for null first, because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is created and registered in onStart and set to null after
     * unregistering in onStop, so a non-null value means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the context menu cache actions fall back to starting AudioCacheService
     * with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not keep touching the cache service
     * after the activity stops.
     */
    private CacheSyncTask backgroundTask;
    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. They go into the saved bundle so
     * the dialog can be rebuilt with the same content after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog 3 is up. When it is
     * restored from the bundle, onCreate treats a dialog as visible.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml, which reports any non-null value that differs from this one as
     * new. It is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.needsExpansion says the track list must be built by the playlist manager.
     * It gates saving in onStop and the reload or expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshList that has both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressStarted;
    /**
     * Decides whether the refresh item stays in the options menu; it is removed from the menu when
     * this is false.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader pendingDialog;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet looked up; onCreate fills it once from StationInfo, and the share actions
     * use it for the fallback station name.
     */
    int stationId = -1;
    /**
     * pendingRequestCode and pendingPosition carry a ringtone request (codes 1 to 3 and a list
     * position) across the asynchronous permission and settings screens. A value of -1 in either
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so repeated messages replace the text of one
     * toast instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Both colors start at a fixed value that applyToolbarColors overwrites; onCreate calls it
     * with -1 before any controls are shown.
     */
    private int foregroundColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call that is still outstanding. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which entries populateItemContextMenu adds and which actions
     * onContextItemSelected honours. With the values here, only the share entry appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. That
     * lets info-fetch callbacks touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, with -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Called by the platform after bindService in onStart or playTrack. It reconciles this
     * activity's playlist with the one the service already holds, then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            /**
             * Bound to local service, get reference to the service object
             */
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            /**
             * Update the interface
             */
            refreshPlaybackUi();

            // When the service is paused on this very playlist, the blink timer is stopped so the
            // elapsed time stays visible instead of flashing.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.stop();
                    }
                }
            }

            // Both objects are needed. Without a playlist there is nothing to compare or send, and
            // the autoplay below is left for refreshList once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty counts as uninitialized and is replaced
                // with ours. A non-empty one that is not the same playlist is left alone, so
                // another screen's playback keeps running.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        /**
                         * The service already controls this playlist; use the service's
                         * instance so changes such as a shuffled order are reflected here
                         */
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    /**
                     * The service hasn't been initialized with a playlist yet;
                     * send the playlist to the service
                     */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                }

                // An explicit track index wins over the plain autoplay flag. refreshList consumes
                // the same two flags, so whichever of the two runs first with both a playlist and
                // a service starts playback, and the cleared flags stop the other from repeating
                // it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    // The first track is started only if the service is idle, or paused on a
                    // different playlist. For example, if the service is paused on this playlist,
                    // nothing is started and the user's position is kept.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls mergeCache with the shared cache file name and then selectCache with
     * this station's file name, in that order. On disconnect it drops pendingDialog along with the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            /**
             * Bound to local service, get reference to the service object
             */
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Radio107696_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingDialog = null;
        }
    };

    /**
     * The activity field must be assigned before execute, because every step dereferences it.
     * doInBackground reconciles each playlist row's cache entry with the files on disk and the
     * service's playback state, and returns whether anything changed. onPostExecute then refreshes
     * the list only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask  {
        Radio107696 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean built at the end of doInBackground, so the unboxing
            // cast cannot see another type.
            boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // The cache service must be present because every row lookup goes through it. Without
            // it, or without a playlist, the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // This local enabled hides the static field of the same name for the rest of the
                // method; it reflects CacheSettings, not the activity flag.
                boolean enabled = CacheSettings.isCachingAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // match tells whether the service is playing this playlist at all; every later
                    // PLAYING, STREAMING or PAUSED decision depends on it.
                    boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item. isSameAs is then false for every row, and any PLAYING or
                    // STREAMING row here is reset below.
                    AudioItem current = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The isCancelled test in the loop condition lets onStop's cancel(true) end a
                    // long playlist scan between rows instead of after the last one.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Compares this row with the service's current item; with the empty
                            // placeholder it is false for every row.
                            boolean same = item.isSameAs(current);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry is kept only when caching is enabled, its file
                                // path is non-empty, and the file exists on disk. Otherwise its
                                // pin is cleared.
                                if (cacheItem.pinned) {
                                    // The null check on filePath runs before length and
                                    // getFilePath, so a cache entry with no path gives keep false
                                    // instead of throwing. For example, with caching allowed and
                                    // filePath "a.mp3" but no such file on disk, keep is false and
                                    // the pin is cleared.
                                    boolean keep = enabled
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }

                                } else {
                                    // A DOWNLOADED entry whose file is still present is
                                    // pinned, and a missing file resets it to NONE. Either way
                                    // the row counts as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = enabled
                                                && activity.audioCacheService != null
                                                && cacheItem.filePath != null
                                                && cacheItem.filePath.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                        if (keep) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state is read from the cacheItem object fetched above, after
                                // any setDownloaded or setState calls for this row.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED row starts downloading only when
                                // the item is downloadable and is not a live stream, since streams
                                // have no finite file to fetch.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadIfMissing(item.url);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row left marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the current item of the service's playlist.
                                    // This clears stale markers after playback moved to another
                                    // track or playlist.
                                    if (!match || !same) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's state is rewritten on every pass, to STREAMING or
                            // PLAYING while playing and PAUSED while paused. A stopped service
                            // leaves it as the earlier steps set it.
                            if (match && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    /**
                     * No audio service reference yet
                     */
                    int count = activity.playlist.size();
                    // Without a service only the file checks run: pins are cleared for missing
                    // files and DOWNLOADED rows are re-pinned or reset. No playback state is
                    // written.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean keep = enabled
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = enabled
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (keep) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed so it can travel through the raw AsyncTask's Object result into
            // onPostExecute.
            return new Boolean(changed);
        }
    }

    /**
     * Handles the audio service's local broadcasts registered in onStart. Every action is ignored
     * unless the service currently holds a playlist the same as this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /**
             * Ignore broadcasts if this is not the current playlist
             */
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must be the name of an AudioService.PlaybackState constant;
            // Enum.valueOf throws for a null or unknown name.
            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text, the pause button and a blinking
                    // 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it holds something other than the
                        // no_track text. For example, "Song A" becomes "", but "no track" stays
                        // visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through refreshPlaybackUi, which shows the current position and
                    // starts the one-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            blinkRunner.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change refreshes every row, since the adapter draws per-row play
                // markers from the playlist and cache state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            } else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time text both follow the SEEK_POSITION extra; without a
                // seek bar, only the text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. When the service is stopped and the
                // title is not already no_track, the title is blanked instead. For example, "Song
                // B" while stopped shows "".
                String text = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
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

            if (!"com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Answers the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated against the old playlist before it is replaced. Playback is
                // handed the new list only if the service had no playlist or was already on this
                // one.
                boolean resumePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is forced OFF on every load, while the order comes from
                // currentPlaylistMode, so a saved shuffle choice survives a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = currentPlaylistMode();
                Playlist file = Radio107696_PlaylistManager.getCurrentPlaylist();

                if (file != null) {
                    playlist = file;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // syncServicePlaylist runs before the list refresh so the new playlist already
                    // carries the service's current index and state when the adapter draws it.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // A freshly loaded playlist is written back through the manager's SAVE action,
                    // which also sets it as the manager's current playlist.
                    savePlaylistFile();

                    if (resumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // As on service connect, a paused service on this playlist stops the blinking
                    // time display.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.stop();
                            }
                        }
                    }
                }

            } else if ("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources by an
                // expansion.
                expandPlaylist();

            } else if ("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded handler mirrors the loaded one but does not save or refresh the
                // playback UI. It hides the refresh progress even when the manager has no current
                // playlist.
                boolean resumePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = currentPlaylistMode();
                Playlist file = Radio107696_PlaylistManager.getCurrentPlaylist();

                if (file != null) {
                    playlist = file;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (resumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if (!"com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // ERROR_LOADING falls through to ERROR_SAVING, and both do nothing; only
                        // an expansion error clears the refresh progress.
                        case ERROR_LOADING:

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current track
     * and playback state when the service was playing an equivalent playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is handed over without any index or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                // The index is carried over only when the service's playlist does not match the
                // activity's current one but is the same as the new one. An unrelated service
                // playlist returns early and is never replaced.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an object and then by URL. For example, a current track at index 4 that
                    // moved to index 6 gives 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list is not applied, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including the
                // case where the index step was skipped because the playlists matched.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A negative position, such as a click on a row that is no longer bound, is ignored. Otherwise
     * the track plays at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public void populateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, because setRingtoneFromItem refuses a
            // ringtone on a device without a phone radio.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set by populateItemContextMenu; -1 marks an entry that
        // did not come from this list and is passed to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();

        switch (menuGroup) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings check
            // runs first, and only then the storage permission, so both can end up requested in
            // sequence.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Sharing builds the text from the item's title, metadata and URL, and falls back to
            // the station name when that text is empty.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String text = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // The item is parked in pendingItem before showDialog(3) because onPrepareDialog reads
            // it from there to start the info fetch.
            case 6:
                /**
                 * Show track info
                 */
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the track and then plays it through a PendingIntent. The PendingIntent
            // carries the track index, playlist id and manager prefix, plus a PendingIntent that
            // reloads the saved playlist file first.
            case 11: {
                /**
                 * Play cached
                 */
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        /**
                         * Use the activity's playlist instance and set the autoplay intent to
                         * this activity
                         */
                        final int requestCode = RequestCodeGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = track.title;

                        Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107696_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio107696_PlaylistManager.createLoadIntent(this, "Radio107696_playlist.json");

                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        // Each play request takes fresh request codes from RequestCodeGenerator. With
                        // flags 0, PendingIntent.getService returns an existing matching
                        // PendingIntent and keeps its old extras. Reusing a code could therefore
                        // replay an earlier TRACK_INDEX or title.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download with autoplay is sent as a start-service intent carrying
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true, playPendingIntent);

                            } else {
                                Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                                intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Downloads the track without playing it. Like caching playback, this is refused for
            // live streams and items that are not downloadable.
            case 12: {
                /**
                 * Download for Completion
                 */
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfMissing(track.url);

                        } else {
                            Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                            intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // start-service fallback.
            case 13: {
                /**
                 * Cancel download
                 */
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                /**
                 * Play
                 */
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing. For other rows the menu choice is consumed silently.
            case 16: {
                /**
                 * Pause
                 */
                boolean isCurrentTrack = false;

                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                return true;
            }

            case 17: {
                /**
                 * Stop
                 */
                boolean isCurrentTrack = false;

                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                return true;
            }

            // Resets the stored progress of the row to 0. For the current track, the service's
            // current track is cleared first. Without a cache service, a non-current row is left
            // unchanged.
            case 18: {
                /**
                 * Mark Unplayed
                 */
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean itemChanged = false;

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.clearCurrentTrack();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItem(position).url, 0);
                        }
                        itemChanged = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItem(position).url, 0);
                        itemChanged = true;
                    }

                    // The early return and the final return both yield true, so the menu choice
                    // counts as handled whether or not the list was refreshed.
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE start-service intent.
            case 19: {
                /**
                 * Delete Cached
                 */
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.url);

                        } else {
                            Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
        }

        // Groups not listed above, including 5, fall through to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Writes the order to both this playlist and the service's playlist so they stay in step, and
     * persists it under PLAYLIST_MODE. currentPlaylistMode reads that value back first.
     */
    private void setPlaylistMode(Playlist.Order order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getPrefs();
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
     * Repeat mode goes to the service through its setter and to the local playlist as a field,
     * then is stored under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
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

    /**
     * Request code 50 is the write-settings screen started by handleWriteSettingsPermission. On
     * return, the parked request continues with the storage permission step if writing is now
     * allowed. If not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    handleRingtonePermission(pendingRequestCode, pendingPosition);
                }

            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 are the storage permission requests from handleRingtonePermission. A grant
     * performs the parked action, and the pending fields are cleared after every result, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /**
         * Check which request we're responding to
         */
        switch (requestCode) {
            case 1:
                /**
                 * If request is cancelled, the result arrays are empty
                 */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                /**
                 *  Other permissions fall through
                 */
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * The same listener is attached to both buttons and tells them apart by the button constant. A
     * cancel, for example with back or an outside tap, goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The request is parked in the pending fields before asking, because the permission answer
     * arrives later in onRequestPermissionsResult and must know which sound and row it was for.
     */
    private void handleRingtonePermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path shows an explanation first. OK then requests the permission with
            // the parked code, and cancel or dismiss clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /**
                 * Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's
                 * response! After the user sees the explanation, try again to request the permission.
                 */
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio107696.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {
                /**
                 * No explanation necessary: request the permission. The result will be
                 * received in onRequestPermissionsResult()
                 */
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            /**
             * Permission has already been granted
             */
            switch (requestCode) {
                // With storage already granted, the sound is set at once and the parked request is
                // cleared, since no callback will arrive to clear it.
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Parks the request and explains why system settings access is needed. OK opens the system
     * screen, and onActivityResult then resumes the request.
     */
    private void handleWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI points the settings screen at this app's own
                                // entry so the user can grant write access directly.
                                intent.setData(Uri.parse("package:com.fenvanix.japanese"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored. Otherwise the single cached toast gets new text and is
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
        return getString(R.string.Radio107696_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The keys written here must match the ones onCreate reads from savedInstanceState; a mismatch
     * would lose the dialog or title state on rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /**
         * Save all track fields
         */
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the info dialog is open; otherwise onCreate
        // restores 0 through the default value.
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

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share item is forced into the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needsRefresh is set. A progress request made before
        // the menu existed is replayed here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Save the playback state and current list index. These are typically persisted when the hosting
     * activity is paused.
     */
    private void savePlaybackState() {
        // Saves the list position to the activity's private preferences, and with a playlist also
        // its playback state and current index. Without a layout manager nothing is written.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, so 0
            // is stored instead, giving a valid scroll target for refreshList.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True only when the service's playlist is the same as this one by isSameAs. It gates the
     * broadcast handling, the button states and prev/next.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install, so this is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A backgroundColor of -1 means no swatch color, so the controls keep their background and
     * only the text colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Without the menu item yet, the request is only remembered in progressStarted for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;

        } else {
            progressStarted = true;
        }
    }

    /**
     * progressStarted is cleared either way, so a hidden progress is not replayed when the menu is
     * rebuilt.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStarted = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back to it after
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        /**
         * Save the list position
         */
        savePlaybackState();

        retainedInstance = false;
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
    protected boolean isParentReachable() {
        return sharedHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll position and runs any pending autoplay. Returns early if the list view is
     * missing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107696));

        } else {
            /**
             * This is a new Playlist instance with the same tracks; update the adapter's reference
             */
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /**
         * Scroll back to last index
         */
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The index comes from savePlaybackState and defaults to 0, the top of the list, when none
        // was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        /**
         * Play this playlist if autoplay was requested
         */
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. If it is already busy with this playlist, the request is dropped. The
                // flags are consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                // Without a pending autoplay there is nothing left to do; the flag is already
                // false, so the reset below is not needed.
                if (!autoPlayPending) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file keeps the playlist and repeat modes apart from the per-activity
     * preferences that savePlaybackState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority runs from the saved PLAYLIST_MODE, to this playlist's order, to the service's
     * order, to SEQUENTIAL. For example, with no saved value and no playlist but a bound service
     * in SHUFFLE, the result is SHUFFLE. A saved value must name an Order constant or valueOf
     * throws.
     */
    private Playlist.Order currentPlaylistMode() {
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

    /**
     * Builds the controls and list, restores dialog and title state, reads the autoplay extras,
     * then obtains the playlist. It builds the playlist directly, asks the manager to load it, or
     * waits for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107696_activity_title);

        // The stub is swapped for the radio controls layout. NO_ID as the inflated id lets the
        // inflated layout keep its own view ids, which the button lookups below depend on.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // The recycler view is expected in the layout; later calls such as playTrack and the
        // broadcast handlers dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean dialogVisible = false;

        // stationId starts at -1 and is filled only once.
        if (stationId == -1) {
            stationId = StationInfo.getStationId(this);
        }

        // The restored flags decide below whether a dialog is considered visible, which changes
        // the playlist load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogVisible = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogVisible = true;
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
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean reLoadPlaylist = false;

        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" picks a track to start, and "fromNotification" marks a launch from
            // the playback notification, which must not trigger the automatic first-track play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            reLoadPlaylist = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch not from a notification autoplays. For example, a recreation after
        // rotation or a tap on the notification leaves it false.
        autoPlayPending = savedInstanceState == null && !reLoadPlaylist;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // plain one is built at once from the array resources.
        if (!Radio107696_PlaylistManager.isLoadingOrExpanding(this)) {
            /**
             * Check if the playlist is expandable
             */
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107696_track_types, R.array.Radio107696_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // A saved file up to 86400000 ms, 24 hours, old is accepted when no dialog is
                // being restored; with a dialog, 0 is passed instead.
                long refreshInterval = !showingTrackInfo && !dialogVisible ? 86400000L : 0L;
                loadPlaylist(refreshInterval);

            } else {
                // The non-expandable playlist is built in place from the file, title, description
                // and type arrays, with the class name as its id and repeat forced OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = "Radio107696/radio_playlist_480839_504518_107696";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio107696_track_files,
                        R.array.Radio107696_track_titles,
                        R.array.Radio107696_track_descriptions,
                        R.array.Radio107696_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = currentPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }

        } else {
            // A manager already loading or expanding will broadcast its result, so only the
            // expandability flags are set here. Progress is shown if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107696_track_types, R.array.Radio107696_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio107696_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's standard toolbar colors, before any swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * statusText is updated even if the title view cannot be found, so the text is still saved and
     * restored later.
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
     * For example, a call with true while the service plays another playlist is treated as false:
     * play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean playing) {
        /**
         * If the service is not bound, then display the play button
         * If the service is bound and playing, then display the pause button
         * If the service is bound and not playing, then display the play button
         */
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. For example, with lastBadHtml
     * null, any URL counts as new, and a null URL never does.
     */
    private boolean isNewBadHtml(String html) {
        boolean newBad = html != null && !html.equals(lastBadHtml);
        return newBad;
    }

    /**
     * Clears the pending fetch at once so a later cancel of dialog 3 does nothing. The rest runs
     * on the handler because the fetch callbacks may arrive off the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats shoutcastStats) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so that onCreateDialog
                    // builds it again for the next request.
                    removeDialog(3);

                    String metadata = "";
                    // The stats are compared by reference with the empty value. Only a real result
                    // adds the stats text: status, listeners, peak, maximum and bitrate, one per
                    // line.
                    if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
                        String line = System.getProperty("line.separator");

                        // With a non-empty stats description, the title becomes the item title,
                        // two line separators, then that description; otherwise it is just the
                        // item title.
                        trackInfoTitle = shoutcastStats.getDescription().length() > 0 ? (item.title + line + line + shoutcastStats.getDescription()) : item.title;

                        String temp = getString(shoutcastStats.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        metadata = temp + line;

                        temp = getString(R.string.metadata_current_listeners,
                                shoutcastStats.currentListeners,
                                shoutcastStats.uniqueListeners);
                        metadata += temp + line;

                        temp = getString(R.string.metadata_peak_listeners,
                                shoutcastStats.peakListeners);
                        metadata += temp + line;

                        temp = getString(R.string.metadata_max_listeners,
                                shoutcastStats.maxListeners);
                        metadata += temp + line;

                        temp = getString(R.string.metadata_bitrate,
                                shoutcastStats.bitrate);
                        metadata += temp;

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // For a stream, artist, album and year are reset here, so the dialog shows
                    // title, stats and description.
                    trackInfoShoutcast = metadata;
                    if (item.type.isStream()) {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) creates the info dialog once and then runs onPrepareDialog,
                    // which copies these fields into the views.
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress spinner. Both are built once per
     * id until removeDialog, and onPrepareDialog refreshes their content each time they are shown.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                android.support.v7.app.AlertDialog.Builder builder;

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK and on cancel stops
                                        // onSaveInstanceState and onCreate from treating the
                                        // dialog as still open.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                return builder.create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel while a fetch runs stops it and removes the spinner. With no
                        // task, the dialog only closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, each section's heading, divider and text are shown only when its field is
     * non-empty. For dialog 3, the info fetch for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int dialogId, android.app.Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so the scroll
                        // view has laid out its new text before scrolling.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogId == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isStream()) {
                    // A stream is queried for stats only when isNewBadHtml reports its URL as new;
                    // otherwise the info is shown at once with empty stats.
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;

                        StreamInfoListener callback = new StreamInfoListener() {

                            @Override
                            public void onStreamInfoReceived(final ShoutcastStats shoutcastStats) {
                                showTrackInfo(item, shoutcastStats);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.url);

                    } else {
                        showTrackInfo(item, ShoutcastStats.empty());
                    }

                } else {
                    // Files are read for tag data: assets through a file descriptor and other
                    // items by URL. The callback fills artist, album and year before showing the
                    // dialog.
                    pendingItem = item;

                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfoReceived(final String artist, final String name, final String album, final int year) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        // A year of 0 or less means none, so the year section is
                                        // hidden. For example, 1999 shows "1999" and 0 shows
                                        // nothing.
                                        trackInfoYear = (year > 0 ? String.valueOf(year) : "");

                                        showTrackInfo(item, ShoutcastStats.empty());
                                    }
                                });
                            }
                        }

                        // A file that cannot be read shows the item's own title and description.
                        @Override
                        public void onError() {
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set. For example, folder
                            // "radio" and url "a.mp3" open "radio/a.mp3", and an empty folder
                            // opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? (folder + "/" + fileName) : fileName;
                            assetInfoTask.execute(getAssets().openFd(path));

                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the asset cannot be opened, the dialog still
                                        // appears with the item title and its URL in the album
                                        // field.
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.url;
                                        trackInfoArtist = "";
                                        trackInfoYear = "";

                                        showTrackInfo(item, ShoutcastStats.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        pendingTask = urlInfoTask;
                        urlInfoTask.execute(item.url);
                    }
                }
            } else {
                // A prepare with no pending item, such as after a cancelled fetch, just removes
                // the spinner on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A delayed ad load fills the same ad container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    /**
     * Cancels any info fetch, stops the blink timer and drops the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * -1 selects the theme's toolbar text color; any other value is a swatch text color used
     * directly. The accent starts as that color and is then tinted from the theme when a toolbar
     * theme resolves.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            /**
             * Apply standard toolbar text color
             */
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeResID = ThemeUtils.getThemeStyle(this, toolbarTheme);
                foregroundColor = ThemeUtils.getToolbarColor(themeResID);
            }

        } else {
            /**
             * Apply color derived from toolbar background color
             */
            foregroundColor = textColor;
        }

        accentColor = foregroundColor;

        /**
         * Apply a derived accent color
         */
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeResID = ThemeUtils.getThemeStyle(this, toolbarTheme);
            accentColor = ThemeUtils.getToolbarTintAlt(themeResID, foregroundColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
        // foreground color, and the title and time text use it too.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(foregroundColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(foregroundColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * consumed starts true, and each branch that leaves the choice to the base class sets it
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int action = item.getItemId();

        switch (action) {
            case R.id.share: {
                String text = "";

                // With a current service track, the text is built from its now-playing text plus a
                // shareable URL. For example, "Song A" and a URL give listening_to of "Song A",
                // then a space and the URL.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                /**
                 * Show chooser
                 */
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager and shows the progress.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;


            // The shuffle choices change the mode but return false from this switch, so the base
            // class also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.Order.SHUFFLE, null);
                consumed = false;
                break;

            // Repeat choices apply only with a playlist; without one they are passed on to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);

        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to the activity, an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED runs a new expansion, and SAVED loads the file if it is under 24 hours
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio107696_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start, so a change made on another screen is
        // picked up.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind is requested only once until onStop clears both flags; serviceConnection then
        // reports the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * Register the service receiver
         */
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        /**
         * Register the set ringtone receiver
         */
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        /**
         * Register the playlist manager receiver
         */
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.japanese.Radio107696.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the buttons and time in line with the service when it is already bound; before
        // the bind completes this does nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        /**
         * Make sure the currently-playing playlist is saved to storage
         */
        if (playlistExpandable && !Radio107696_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        /**
         * Cancel the background sync task
         */
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbinding also runs when the bind is still pending, and both flags are reset so onStart
        // binds afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached views are dropped so the handlers look them up again after a restart;
        // stopping also hides the refresh progress.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Builds the analytics event name; it returns "radio_event".
     */
    private static String buildEventName() {
        String name = "Radio".toLowerCase();
        return name + "_event";
    }

    /**
     * Does nothing unless the service is on this playlist. Then it shows the title and position,
     * starts one-second progress updates while playing, and sets the play and pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            /**
             * Show track title
             */
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the title view is not yet cached; playTrack clears
                // that cache so a new track's title is shown.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                /**
                 * Set progress display based on current run state
                 */
                int position = audioService.getPosition();

                // -1 means the service has no position yet, so the display shows 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String duration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the playlist to the service and asks it to play the current index, or index 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                startService(intent);

                buildEventName();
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }


        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles against the effective mode from currentPlaylistMode, not only the
            // playlist field, so a saved preference decides the next state.
            if (currentPlaylistMode() == Playlist.Order.SEQUENTIAL) {
                setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing playlist
            // counts as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
     * Sets a fresh automatic playlist as the manager's current one before starting the EXPAND
     * action. The manager fills it from the four resource arrays and saves it under the playlist
     * file name.
     */
    private void expandPlaylist() {
        /**
         * Rebuild the automatic playlist in the playlist manager service
         */
        Intent intent = new Intent("com.fenvanix.japanese.Radio107696.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107696_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = "Radio107696/radio_playlist_480839_504518_107696";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio107696_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107696_track_files);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107696_track_titles);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107696_track_descriptions);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107696_track_types);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107696_playlist.json");
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager's current playlist is set before the SAVE action starts, so the service writes
     * this activity's playlist to the named file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107696.PlaylistManager.action.SAVE", null, this, Radio107696_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107696_playlist.json");
        Radio107696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, using the maximum age to
     * decide whether the saved file is still fresh.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107696.PlaylistManager.action.LOAD", null, this, Radio107696_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107696_playlist.json");
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Sends the current playlist index to the audio service to begin playback
     * @param index playlist index of the track to play
     */
    private void playTrack(int index) {
        // The index is stored on the playlist before playback, so the highlighted row and the
        // service agree. Nothing is sent if the adapter has no item at that index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCachingEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the cached title view lets refreshPlaybackUi write the new track's
                // title.
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Formats the item for sharing as title, optional metadata in brackets, and a shareable URL.
     * For example, title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)",
     * wrapped in listening_to. With no title, the raw URL is used, and if both are empty the
     * result is "".
     */
    private String buildListeningText(AudioItem item) {
        String body = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String metadata = title;

                if (hasAlbum || hasArtist || hasYear) {
                    metadata = title + " (";
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            metadata += artist;
                            if (hasYear) {
                                metadata += ", " + year;
                            }

                        } else if (hasYear) {
                            metadata += year;
                        }
                    }
                    metadata += ")";
                }

                if (item.hasShareableUrl()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }

                    metadata += item.url;
                }

                body = metadata;

            } else {
                String urlString = item.url;
                if (urlString != null && urlString.length() > 0) {
                    body = item.url;
                }
            }
        }

        return body.length() > 0 ? getString(R.string.listening_to, body) : "";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameID = R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameID);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for a ringtone. Each failure shows its own toast before
     * SetRingtoneService is started.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isStream()) {
            String typeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Reposts itself every second while the service is playing, through the seek bar when present
     * or else the time view. It stops rescheduling once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible to flash the elapsed time. The
     * timer is started for Preparing, Stopped and Playing, and stopped for Paused.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
}
