/*
 * Plays one station's playlist through the bound AudioService and mirrors the service's state in
 * its controls and rows. onCreate builds the list from resources, or asks
 * Radio107694_PlaylistManager to load or expand a remote one, and PlaylistManagerReceiver takes
 * the result from the manager's broadcasts; onStart binds the service and registers both
 * receivers, onStop saves the list and undoes both. Once connected the service and this screen can
 * hold the same Playlist object, so order, repeat mode and index set here change playback. Track
 * info flows from the context menu into pendingTrackItem, through onPrepareDialog's lookup task,
 * to the info dialog.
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
 * The screen of station 107694, in the form of Radio107695's. Its track info goes through its own
 * helpers: Radio107694$15 (stream stats), $16 (file tags), $17 (asset not readable: title and
 * description only) and $18 (nothing to look up: a toast).
 */
public class Radio107694 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed showDialog calls; onPrepareDialog runs on each showDialog, which is what
     * starts a new lookup every time the progress dialog is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Stays -1 until onCreate reads it from StationInfo; it only picks the station name used in
     * share texts.
     */
    int stationId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; this is a separate file from the screen's own
     * getPreferences file, which holds listIndex, playerState and currentTrack.
     */
    private final static String SETTINGS_FILE_NAME = "com.fenvanix.japanese.AudioActivity";
    /**
     * Passed by name to the playlist manager, which loads, saves and writes expanded lists to it.
     */
    protected static final String PLAYLIST_FILE_NAME = "Radio107694_playlist.json";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track to start once both a list and the service are there, taken from the AutoPlayTrack
     * extra; -1 means none, and it is reset to -1 after one try.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnStart;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh was asked for before refreshMenuItem existed; onCreateOptionsMenu then
     * shows the progress, and it is saved across rotation.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for lists that
     * hold a remote playlist entry.
     */
    private boolean needRefreshAction;
    /**
     * After the service connects this may be the very object the service plays, so changing its
     * order, repeat mode or index here reaches playback directly.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding stays true from bindService until
     * onStop, so onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog should be up; saved across rotation, and
     * refreshTrackInfoView fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the track arrays hold a remote playlist entry; only then is the list saved on stop
     * and reloaded or expanded on restart.
     */
    private boolean playlistExpandable;
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Toggled by each blink tick; the next tick shows the time view when it is true and hides it
     * when false.
     */
    private boolean timeBlinkVisible = false;
    private TextView trackTitleView;
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * The dialog's text and scroll offset live in fields rather than in the view, so
     * onSaveInstanceState can store them and a recreated dialog refills from them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set by the context-menu choice, cleared when the
     * lookup ends or is cancelled, and saved so a rotation keeps it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the screen can
     * stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream whose URL equals this one gets the title-only info without a new lookup (see
     * isNewTrackInfo); it is kept across rotation.
     */
    volatile String lastBadHtml;
    /**
     * The text last put on the title line, kept even when the view is missing, so it can be saved,
     * restored in onCreate and compared with the "no track" text.
     */
    private String statusText;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Each tick toggles the elapsed-time view; stopBlinking leaves it visible. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /** Runs every 1000 ms while the service plays; a position of -1 is shown as "0:00". */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentPosition = audioService.getPosition();
                if (seekBar != null) {
                    seekBar.setProgress(currentPosition);
                }
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                // The updater reposts itself only while the service plays, so pausing or stopping
                // ends the loop; the seek bar is the preferred host view, the time view the
                // fallback.
                if (audioService.isPlaying()) {
                    ((seekBar != null) ? seekBar : timeCurrentView).postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The binder carries a reference to the service, unwrapped here; the screen then calls the
     * service object directly, and the null checks below allow for no service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Does nothing unless the service already plays this playlist, so a track of another
            // station leaves the controls alone.
            updatePlaybackUi();

            // A paused track of this playlist shows its time blinking, as the Paused broadcast
            // would.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // A service with no list or an empty one adopts this list; one already playing the
            // same playlist keeps its object, and the screen switches to it.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Caching is turned off for this screen's list each time it is handed to the
                    // service.
                    audioService.setCachingEnabled(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // Taking the service's object keeps its current index and playback state,
                    // which the adapter then draws as the marked row.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                    PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (radioAdapter != null) {
                        radioAdapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track index ("AutoPlayTrack") comes before auto-start at track 0;
                // both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // E.g. a service paused on another station's list starts track 0 here, while
                    // one paused on this same list keeps its pause.
                    if (audioService.isStopped() || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107694_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated controls keep their own id, music_controls.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlView = viewStub.inflate();
            if (controlView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not set yet, and a missing one is skipped rather than
        // failing.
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

        // The recycler must exist in audio_main: later calls such as notifyDataSetChanged on its
        // adapter use it without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself, which lets it skip a full relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getStationId(this);
        }

        boolean fromNotification = false;
        boolean restoringTrackInfo;

        // A saved lookup in flight ("GettingTrackInfo") counts as restoring track info, so the
        // playlist load below does not use the 24-hour age.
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
            if (statusText != null) {
                // Restores the title line at once, before the service reconnects and sends new
                // text.
                setTrackTitle(statusText);
            }

            // A refresh shown before the rotation is shown again once the new menu is built.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Set by a caller that wants a given track played; -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start at track 0 happens only on a fresh launch, not after a rotation or when
        // opened from the playback notification.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // While the playlist manager is at work, its broadcasts will deliver the list.
        if (!Radio107694_PlaylistManager.isLoadingOrExpanding(this)) {
            // needsExpansion looks for the "playlist" type word in the track types, which marks a
            // remote .pls or .m3u entry.
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio107694_track_types, R.array.Radio107694_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list may be 24 hours old; any age while track info is restored.
                boolean forceRefresh = (!showingTrackInfo) && (!restoringTrackInfo);
                // If the saved list is missing or too old, the manager's PLAYLIST_NOT_LOADED
                // answer makes the receiver expand the remote list afresh.
                loadPlaylist(forceRefresh ? 86400000L : 0L);
            }
            else {
                // A plain list is built right here from resources; the base path becomes the
                // playlist folder that asset tracks are opened under.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = "Radio107694/radio_playlist_480839_504518_107694";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio107694_track_files,
                        R.array.Radio107694_track_titles, R.array.Radio107694_track_descriptions,
                        R.array.Radio107694_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, which isSameAs compares to tell this
                // station's list from any other the service holds.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // refreshList can also start auto-play, but only once the service is connected;
                // before that, onServiceConnected does it.
                refreshList();
            }
        }
        else {
            // After a rotation these flags come from the saved state instead, so they are worked
            // out only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107694_track_types,
                        R.array.Radio107694_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress; its PLAYLIST_EXPANDED or ERROR
            // broadcast hides it again.
            if (Radio107694_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys change the music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 takes the tint from the theme until onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Kept in trackInfoView: refreshTrackInfoView fills it and onSaveInstanceState
                // reads its scroll position.
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so a later rotation neither
                                // saves nor reopens the dialog.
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
                // Cancelling interrupts the lookup and clears its item; removeDialog drops the
                // dialog so the next request builds a fresh one. With no task running, the cancel
                // only closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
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
            case TRACK_INFO_DIALOG: {
                // Fills the view from the saved fields, e.g. after a rotation recreated the
                // dialog.
                refreshTrackInfoView(this);
                break;
            }

            // The lookup starts each time the progress dialog is prepared: stream stats for a
            // live stream, unless its last lookup failed; the tags of an asset or a URL otherwise.
            case PROGRESS_DIALOG: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isStream()) {
                        if (isNewTrackInfo(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio107694$15(this, trackItem));
                            pendingTask = task;
                            task.execute(trackItem.url);
                        }
                        else {
                            // A stream whose last lookup failed shows its title and description at
                            // once, without a new request.
                            showTrackInfo(trackItem, ShoutcastStats.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Radio107694$16 metadataListener = new Radio107694$16(this, trackItem);

                        String url = trackItem.url;
                        // Asset files are opened relative to the playlist folder when one is set.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataListener);
                            pendingTask = task;
                            try {
                                String path = url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + url;
                                }
                                // openFd works only on assets stored uncompressed; a compressed or
                                // missing asset throws IOException and falls to the title-only
                                // info.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;
                                // Posted so it runs after onPrepareDialog has returned, with the
                                // task and item already cleared.
                                handler.post(new Radio107694$17(this, trackItem));
                            }
                        }
                        else {
                            // Any other URL is read by UrlInfoTask with the same tag listener as
                            // assets.
                            UrlInfoTask task = new UrlInfoTask(metadataListener);
                            pendingTask = task;
                            task.execute(trackItem.url);
                        }
                    }
                }
                else {
                    // Prepared with no item, e.g. restored from a state that saved none.
                    handler.post(new Radio107694$18(this));
                }
                break;
            }
        }
    }

    /** Called by Radio107694$15 with a stream's stats; the dialog work is posted to the main thread. */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastStats stats) {
        // Cleared at once on the calling thread, so a cancel before the post runs finds no task.
        resetTrackInfo(this);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed, not dismissed, so the next show builds a new progress dialog and runs
                // its lookup again.
                removeDialog(PROGRESS_DIALOG);
                setTrackInfo(trackItem, stats);
                applyTrackInfo(Radio107694.this);
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * Fills the fields for a live stream: the title with the stream's title after a blank line,
     * and five lines of statistics. ShoutcastStats.empty() gives the title only.
     */
    private void setTrackInfo(AudioItem trackItem, ShoutcastStats stats) {
        String shoutcastText;
        // Compared by reference with ShoutcastStats.empty(); e.g. title "Jazz FM" with stream
        // description "Late show" becomes "Jazz FM", a blank line, then "Late show".
        if ((stats != null) && (stats != ShoutcastStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getDescription().length() > 0 ?
                    trackItem.title + lineSeparator + lineSeparator + stats.getDescription() : trackItem.title;
            // Five lines, each followed by the system line separator except the last: online or
            // offline, current with unique listeners, peak, maximum, bitrate.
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
        // Streams have no tags, so the artist, album and year sections will be hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /** The lookup has ended: a later cancel or saved state sees none in flight. */
    static void resetTrackInfo(Radio107694 radio) {
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
    }

    /** The fields are new: the dialog shows them from the top. */
    static void applyTrackInfo(Radio107694 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Shows the fields in the track-info dialog's view while it is showing. A section (artist,
     * album, year, Shoutcast, description) is hidden when its text is empty; an empty title shows
     * the "no title" text.
     */
    static void refreshTrackInfoView(final Radio107694 radio) {
        View view = radio.trackInfoView;
        // Does nothing before the dialog's view exists or while the dialog is not meant to be
        // showing.
        if (radio.showingTrackInfo && (view != null)) {
            TextView titleText = view.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((radio.trackInfoTitle != null) && (radio.trackInfoTitle.length() > 0) ?
                        radio.trackInfoTitle : radio.getString(R.string.track_has_no_title));
            }

            showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, radio.trackInfoArtist);
            showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, radio.trackInfoAlbum);
            showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, radio.trackInfoYear);
            showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, radio.trackInfoShoutcast);
            // The saved scroll offset is applied only when the description section is shown.
            if (showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                    radio.trackInfoDescription)) {
                final ScrollView scrollView = view.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the saved offset applies once the text is laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, radio.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /** Shows heading, rule and text with the text when it is not empty, else hides all three. */
    private static boolean showSection(View view, int headingId, int lineId, int textId, String text) {
        boolean shown = (text != null) && (text.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = view.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = view.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = view.findViewById(textId);
        if (textView != null) {
            if (shown) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        // Also false when the text view is missing, so no scroll is posted for it.
        return shown && (textView != null);
    }

    /** -1 means "take the colour from the toolbar_theme attribute". */
    private void applyToolbarTheme(int themeColor) {
        int newColor = themeColor;
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            // A theme without toolbar_theme resolves to 0 and leaves toolbarThemeColor at its
            // current value.
            if (themeId != 0) {
                newColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeId));
                toolbarThemeColor = newColor;
            }
        }
        else {
            toolbarThemeColor = newColor;
        }

        // Play, pause and stop get the colour as an SRC_IN filter over their icons; the title and
        // time text get it as text colour.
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

    /** True only for a non-null URL that differs from the one whose last lookup failed. */
    private boolean isNewTrackInfo(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Used until a theme or swatch colour replaces it.
     */
    private int toolbarThemeColor = -536870913;

    @Override
    protected void onToolbarSwatchReady(int rgb, int tintRgb) {
        // -1 means no swatch colour: the control bar keeps its background.
        if (rgb != -1) {
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(rgb);
            }
        }

        // A tint of -1 makes applyToolbarTheme fall back to the theme colour.
        applyToolbarTheme(tintRgb);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar as an always-shown action with its own icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a refresh that started before the
        // menu existed shows its progress now.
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
        boolean selected = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                selected = true;
                // This screen never scrolls to the current track; the item only reports that there
                // is none.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on: {
                // The mode is set here, and since selected stays false the item still goes to the
                // superclass.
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

            case R.id.refresh: {
                selected = true;
                // The scroll position and player state are stored before the expansion replaces
                // the list.
                savePlayerState();
                expandPlaylist();
                break;
            }

            // The service's title (unless empty or the "no track" text) with the stream's URL,
            // else the list's current item, else the station name.
            case R.id.share: {
                selected = true;

                String shareText = "";
                // E.g. now-playing text "Song" with a shareable stream gives the listening_to text
                // for "Song", a space, then the stream's URL.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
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
                    // getNowPlayingText already wraps its result in listening_to, or returns an
                    // empty string.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                selected = true;
                if (audioService != null) {
                    // The stop goes as an intent to the service's own action rather than as a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }

        // Items not handled here, the shuffle items among them, go to the superclass.
        if (!selected) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The item id carries the track's playlist index; the group (4, 6), the action.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);
                                // An item with neither title nor URL gives an empty text, so the
                                // station name is shared instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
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

                // The item waits in pendingTrackItem: onPrepareDialog(PROGRESS_DIALOG) looks it up.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    // Consumed even without a list or item, so no other handler sees it.
                    return true;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // A share that built no intent, or was not allowed, still counts as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceBinding stops a second bind while the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the same intent carries
            // the player type.
            Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered once per start and removed in onStop, so no broadcast reaches a stopped
        // screen.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Catches up with state changes broadcast while the screen was stopped and unregistered.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved unless the manager is saving or expanding already.
        if (playlistExpandable && !Radio107694_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current list, with its index and modes, to the manager for
            // PLAYLIST_FILE_NAME.
            savePlaylist();
        }

        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending also drops that pending connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears the pending flag; the menu item itself is
        // kept.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is stopped so it posts no dialog to a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        if (blinkTask != null) {
            // Stops the blinking so no tick touches the views of a destroyed screen.
            blinkTask.stop();
        }

        // Any late callback sees no service and skips its work.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The home screen's class list, activity_000_classes, names this screen's possible
        // parents.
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

        // The keys are the ones onCreate reads.
        if (pendingTrackItem != null) {
            // Saved only during a lookup; onCreate then treats the screen as restoring track info
            // and accepts a saved list of any age.
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live view, since the user may have scrolled after the dialog was
                // filled.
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

        savedState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps listIndex current for refreshList after any return.
        savePlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable list is expanded again if the manager's status
        // is EXPANDED, or reloaded with the 24-hour age if SAVED.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Any other status, such as still loading or failed, leaves the list as it is.
            PlaylistStatus status = Radio107694_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /** One Toast is reused, so a new message replaces the one on screen. */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Handles the manager's broadcasts on the main thread and takes the result from
     * Radio107694_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playlistMatches compares the service's list with the list before the load.
            if ("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist loadedPlaylist = Radio107694_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF on each load; getPlaylistMode now reads the loaded
                    // list itself, so its saved order stays.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.order = getPlaylistMode();

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saved back at once, so the file holds the settings just applied.
                    savePlaylist();

                    // Only a service with no list, or with this same playlist, is given the new
                    // object.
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
            else if ("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list leads straight to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist expandedPlaylist = Radio107694_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.order = getPlaylistMode();

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress hides even when the manager returned no list.
                hideRefreshAction();
            }
            else if ("com.fenvanix.japanese.Radio107694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
                // Only an expansion error ends the refresh progress; other error statuses leave it
                // showing.
                if ((status != null) && (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)) {
                    hideRefreshAction();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Another playlist's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track: its title shows, the seek bar and time restart at 0:00, and
                    // pause replaces play.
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
                            // A paused track shows its elapsed time blinking until play or stop.
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // onStop dropped the seek bar, so it is looked up again here.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Any status but the "no track" text is cleared.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rebinds every row so the current row's marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                }
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // A late text after a stop does not bring a stopped title back.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else {
                    // An empty or missing text shows the "no track" text instead.
                    setTrackTitle(getString(R.string.no_track));
                }
            }
            else if ("com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // The error replaces the title line; a later Stopped state clears it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Hands a newly loaded list to the service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkLoaded();
                // The receivers have already set playlist to newPlaylist, so this asks whether the
                // service's list equals it in id, tracks and index.
                if (!currentPlaylist.matches(playlist)) {
                    // The service keeps playing its own list untouched.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index counts only while it points at the item it plays;
                    // else that item is searched in the new list, as an item, then by URL.
                    int index = currentPlaylist.getCurrentIndex();
                    // E.g. the service plays item B while its index reads 2 and item 2 is not B; B
                    // is found at 5 in the new list, so the new list's index becomes 5.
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

                    // An index not valid in the new list leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The adapter marks the current row with this state.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no list simply adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The template list goes to the manager's current playlist before the service starts, since
     * the manager expands that object; the result is saved to PLAYLIST_FILE_NAME.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.japanese.Radio107694.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio107694_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = "Radio107694/radio_playlist_480839_504518_107694";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio107694_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager gets the four parallel arrays by resource id and expands each remote entry
        // in them.
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107694_track_files);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107694_track_titles);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107694_track_descriptions);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107694_track_types);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Saved after expanding, so the next start can load the file instead of fetching again.
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /** The list to save goes through the manager's current playlist, set before startService. */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107694.PlaylistManager.action.SAVE",
                null, this, Radio107694_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Radio107694_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The outcome comes back as a broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long ageInMillisecs) {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107694.PlaylistManager.action.LOAD",
                null, this, Radio107694_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
        startService(intent);
    }

    /**
     * The adapter is made once and then handed the new list; the scroll position saved under
     * "listIndex" comes back.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The screen is both the tap and the context-menu listener of every row.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio107694));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            // listIndex is written by savePlayerState; 0 when none was saved.
            layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist; it is
        // tried at most once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // E.g. AutoPlayTrack 3 plays track 3 when the service is stopped, but not while it
                // plays anything.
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

    @Override
    public void onItemClick(int selectedIndex) {
        // RecyclerView's "no position" -1 is ignored.
        if (selectedIndex < 0) {
            return;
        }

        playTrack(selectedIndex);
    }

    /**
     * The list moves to the track first, so the service gets a list already pointing at it.
     * Nothing is sent without an item at that index or a connected service.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes through the adapter; without an adapter or an item at that index nothing
        // is sent.
        AudioItem item = (radioAdapter != null) ? (AudioItem) radioAdapter.getItem(selectedIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", selectedIndex);

            startService(intent);

            // Dropping the view makes updatePlaybackUi set the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binds with the play intent when not yet bound; onServiceConnected then updates
                // the controls.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void populateItemContextMenu(ContextMenu menu, final int selectedIndex) {
        if ((playlist != null) && (playlist.isValidIndex(selectedIndex))) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The row index goes in as the item id, so the chosen action needs no other state
                // to find its track.
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (shareAllowed) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // Looked up once and kept; onStop does not drop it.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Stores the first fully visible row (0 for none) and the list's state in the screen's own
     * preferences.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. one row taller than the list.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences.Editor prefsEditor = getPreferences(Context.MODE_PRIVATE).edit();
            prefsEditor.putInt("listIndex", firstVisible);
            if (playlist != null) {
                prefsEditor.putString("playerState", playlist.playbackState.name());
                prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are stored before this returns.
            prefsEditor.commit();
        }
    }

    private void setTrackTitle(String msg) {
        // Stored even when the view is missing, for saving and for the Stopped check.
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

        switch (view.getId()) {
            // Play sends the list's current index, 0 without a list.
            case R.id.play: {
                if (audioService != null) {
                    // The list is handed to the service before each play intent, so the index sent
                    // matches the list it plays.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                    startService(intent);
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // The service steps when it plays this list; else only the list's cursor moves.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    // Only the marked row moves; nothing starts playing.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL, so even under ONE_TRACK repeat the cursor moves on.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                if (getPlaylistMode() == Playlist.Order.SEQUENTIAL) {
                    // The shown mode is the list's, so the toggle flips what the list uses.
                    setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // The cycle starts from the list's current mode, OFF without a list.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF.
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

    /** True only when the service's list is the same playlist as this one. */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Title, time and play/pause, for this playlist only; the title is set only when
     * trackTitleView was dropped, and the progress updater runs while playing.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // The updater then reposts itself each second while the service plays.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Pause shows only while this playlist plays, play otherwise. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // E.g. isPlaying true with another list in the service still shows play.
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isThisPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /** Leaves the elapsed time visible after blinking ends. */
    private void stopBlinking() {
        // Does nothing if the time view was never found.
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "title (album, artist, year)" without the empty parts, then the URL when it can be shared;
     * the URL alone without a title; wrapped in the listening_to text unless empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                // The year is used as the third part; e.g. title "Song", no album, artist "Band",
                // year "1999" gives "Song (Band, 1999)".
                String track = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasTrack = (track != null) && (track.length() > 0);

                nowPlayingText = title;
                if (hasAlbum || hasArtist || hasTrack) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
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
                    else {
                        nowPlayingText += track;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else if ((item.url != null) && (item.url.length() > 0)) {
                // Without a title the URL is used whether or not it is shareable.
                nowPlayingText = item.url;
            }
        }

        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /** Goes to the service, the local list and the settings file, so it survives restarts. */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();

        // showToast ignores null, which the menu items pass.
        showToast(toastText);
    }

    /** Sets both the local list and the service's list object, which can be different instances. */
    private void setPlaylistMode(Playlist.Order mode, String toastText) {
        if (playlist != null) {
            playlist.order = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Both are set since, after a reload, the service may still hold the old list object.
            servicePlaylist.order = mode;
        }

        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();

        showToast(toastText);
    }

    /** The local list's order, else the service's, else sequential. */
    private Playlist.Order getPlaylistMode() {
        if (playlist != null) {
            return playlist.order;
        }
        return (audioService != null) ? audioService.getOrder() : Playlist.Order.SEQUENTIAL;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Without the menu item yet, refreshing records the request for onCreateOptionsMenu. */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared either way, so onCreateOptionsMenu does not show the progress again.
        refreshing = false;
    }
}
