/*
 * Shows a playlist of radio streams and audio files and drives playback through a bound
 * AudioService: the activity owns the screen, the service owns playback. onCreate builds the list
 * straight from resource arrays, or asks Radio107701_PlaylistManager to load or expand a saved
 * JSON playlist, whose result comes back as local broadcasts to PlaylistManagerReceiver. onStart
 * binds the service and registers the receivers, and onStop undoes both, so playerConnection and
 * the receivers act only between those two calls. The playlist field is shared with the service:
 * when the service already holds an equivalent list, the activity adopts the service's instance so
 * both see the same current index and state. Per-item context menu actions, permission prompts and
 * a two-step track info dialog complete the screen.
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
 * Activity that displays a Radio 107701 stream
 * or audio file selected from a playlist of streams and audio files.
 */

public class Radio107701 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills
     * it. Preparing the progress dialog (3) starts the metadata fetch, and the fetch result
     * removes it and shows the info dialog (2).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean debugEnabled = true;
    /**
     * Shared checker used by isParentReachable to decide whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Broadcast receiver for messages coming from AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Broadcast receiver for ringtones set
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * ID of the current radio station
     */
    int stationId = -1;
    /**
     * For the Set Ringtone command, notification, or alarm sound, the
     * request code for the permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * List index of the item waiting for a ringtone, notification or alarm
     * sound operation until the permission request is answered.
     */
    private int pendingTrackIndex = -1;
    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Obtained in onCreate. All three receivers registered in onStart and removed in onStop go
     * through this manager, so they only hear in-process local broadcasts from the service and the
     * playlist manager.
     */
    private LocalBroadcastManager broadcastManager;
    // Buttons
    private ImageButton playButton;
    /**
     * Play and pause share one slot: setPlayPauseVisibility always shows exactly one of them when
     * both are found.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Recycler view, layout manager
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState stores this manager's first fully visible position, and
     * refreshPlaylistView scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /*
     * Values from incoming Intent
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /*
     * Views
     */
    private Toast toastView = null;
    /**
     * Looked up lazily and nulled in playTrack and onStop. syncPlaybackUi writes the now-playing
     * title only while this is null, so nulling it forces the next sync to refresh the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Nulled in onStop. progressUpdater posts its next tick on the seek bar when present, and
     * otherwise on the time view.
     */
    private SeekBar seekBar;
    /*
     * Colors of the player controls
     */
    private int defaultToolbarColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    /*
     * Service and service connection
     */
    private AudioService audioService;
    /**
     * serviceBinding is set from the bindService call until onStop, and serviceBound from
     * onServiceConnected until a disconnect or onStop. onStart checks both so it binds at most
     * once. onStop unbinds when either is set, because a bind still in flight must be released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The list shown in the recycler view. It is replaced by a list built from resources, by a
     * list loaded or expanded by the playlist manager, or by the service's own instance when that
     * one isSameAs this one.
     */
    private Playlist playlist;
    private CacheLoader cacheHelper;
    /**
     * The connection to the playback service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            // The service instance comes through the binder's serviceRef. The code below
            // null-checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) baseBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // syncPlaybackUi needs audioService, so the controls catch up with current playback
            // only here. The call from onStart does nothing until the bind completes.
            syncPlaybackUi();
            // A service already paused on this list when the activity binds gets the blinking time
            // text straight away, as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // This code replaces the internal playlist with the global playlist
            // if appropriate.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list that isSameAs this one, the
                // activity switches to the service's instance and points the adapter at it, so
                // index and state changes made by the service show in the rows. If the service has
                // no list or an empty one, this activity's list is handed over. A different
                // non-empty list is left alone, so the service keeps another player's queue.
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.isSameAs(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio107701.this.playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                }
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. Here it
                // plays without checking the service state, unlike refreshPlaylistView. Both flags
                // are cleared so refreshPlaylistView will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Like refreshPlaylistView, the other consumer of autoPlayPending, this path plays
                // track 0 only when the service is stopped or is paused on another list.
                if (autoPlayPending) {
                    //We need to make sure the playlist is starting at item zero.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops. serviceBinding stays set, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };
    /**
     * The connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
            // Once set, the context menu download and delete actions call the cache service
            // directly. While it is null they start AudioCacheService with an intent instead.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is merged before the per-activity cache file is selected. The
            // two calls run in that order each time the cache service connects.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Radio107701_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /*
     * Receiver for PlaylistManager messages
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /*
     * This allows blinking the time text when the player is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it reach views on that
     * thread. The metadata listeners rely on this when they call showTrackInfo from worker
     * threads.
     */
    private final Handler handler = new Handler();


    /**
     * Null until cacheConnection connects. cachedFileExists and CacheSyncTask both treat null as
     * no cache.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheSyncTask syncTask;
    private int lastRotation = -1;
    private View trackInfoView;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * True while the info dialog is up. Set just before showDialog, cleared by OK or cancel, and
     * kept across recreation in the bundle. onCreate then loads the playlist file with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, even when no view was found. It is saved across recreation
     * and compared with the no_track string when stop broadcasts arrive.
     */
    private String statusText;
    /**
     * Text of the track info dialog. It is written by showTrackInfo and the track info listener,
     * read by onPrepareDialog, and saved in onSaveInstanceState, so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is captured on save and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Background metadata fetch in flight. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml with a stream url. A stream whose url equals it skips the fetch and
     * shows empty stats. It is kept across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. The Track info menu action sets it before showDialog, and
     * it is saved as a parcelable, so a recreated activity prepares the progress dialog and
     * fetches again.
     */
    AudioItem pendingItem;
    /**
     * Playlist position to play once the service and list are ready, or -1 for none. It is read
     * from the launching intent.
     */
    private int autoPlayTrack = -1;
    /*
     * Context menu items
     */
    private boolean ringtoneMenuEnabled = false;
    /**
     * These flags decide which entries populateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4. With the current values only Track info and
     * Share appear.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;


    /**
     * Builds the share text. Title "Song" with album "A", artist "B" and year "1999" gives "Song
     * (A, B, 1999)". With only an artist it gives "Song (B)", and with none of the three just
     * "Song". A web uri is appended after a space. Without a title the uri alone is used; with
     * neither, or a null item, "" is returned.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean albumDefined = (albumTitle != null && albumTitle.length() > 0);
                boolean artistDefined = (artistName != null && artistName.length() > 0);
                boolean yearDefined = (year != null && year.length() > 0);
                StringBuilder builder = new StringBuilder();
                if (albumDefined || artistDefined || yearDefined) {
                    builder.append(trackTitle);
                    builder.append(" (");
                    if (albumDefined) {
                        builder.append(albumTitle);
                        if (artistDefined) {
                            builder.append(", ");
                            builder.append(artistName);
                        }
                        if (yearDefined) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (artistDefined) {
                        builder.append(artistName);
                        if (yearDefined) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (yearDefined) {
                        builder.append(year);
                    }
                    builder.append(")");
                } else
                    builder.append(trackTitle);

                // Only a shareable url is appended after the title. The no-title branch below uses
                // the url without this check.
                if (item.hasShareableUrl())
                    builder.append(" ").append(item.url);

                trackDescription = builder.toString();
            } else if ((item.url != null) && (item.url.length() > 0))
                trackDescription = item.url;
        }

        // listening_to is a format string wrapped around the description. An empty description
        // gives "" instead of the bare sentence, so callers can test length() == 0 and fall back
        // to the station name.
        return trackDescription.length() > 0 ? getString(com.fenvanix.japanese.R.string.listening_to, trackDescription) : "";
    }

    /**
     * Second stage of setting a sound; the first stage is the write-settings check in
     * onContextItemSelected. requestCode (1, 2 or 3) chooses the RingtoneManager type, while
     * trackIndex carries the playlist position of the chosen item. Both are parked in the
     * pending fields because the answer arrives later, in onRequestPermissionsResult or through
     * the rationale dialog.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored before any branch, because the rationale dialog's listeners and
        // onRequestPermissionsResult read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //We need to request WRITE_EXTERNAL_STORAGE permission to use
            //the requested ringtone type.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with pendingRequestCode, so the answer reaches
                                // onRequestPermissionsResult under the same 1, 2 or 3 and picks
                                // the same sound type.
                                ActivityCompat.requestPermissions(Radio107701.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the parked request,
                                // so a later onActivityResult or permission result has nothing to
                                // continue.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            //We have permission to do the operation. onRequestPermissionResult will
            //not be called; go straight to setRingtoneOrAlert
            switch (requestCode) {
                // Permission already held, so no callback follows and the sound is set now. A code
                // other than 1, 2 or 3 does nothing here, but the pending fields are still cleared
                // below.
                case 1:
                    setRingtoneOrAlert(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrAlert(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrAlert(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Radio107701_playlist.json, passing maxAgeMS as the maximum
     * age in milliseconds. onCreate passes one day (86400000) or 0. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers loadExpandedPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMS) {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107701.PlaylistManager.action.LOAD",
                null, Radio107701.this, Radio107701_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107701_playlist.json");
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * The metadata listeners call this, possibly off the UI thread, so all dialog work is posted
     * to the handler. infoTask and pendingItem are cleared first: a recreation will not restart
     * the fetch, and the progress dialog's cancel listener then finds no task to cancel.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats info) {
        //Show track info in dialog box
        infoTask = null;
        pendingItem = null;
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog drops the progress dialog instead of hiding it. The next showDialog
                // for it runs onCreateDialog and onPrepareDialog again, and onPrepareDialog is
                // what starts a fetch.
                removeDialog(GETTING_TRACK_INFO_DIALOG);

                String newLine = System.getProperty("line.separator");
                String shoutcastMetadata;
                // Stream statistics are used only when info is non-null and is not the object
                // ShoutcastStats.empty() returns, compared by reference. The non-stream paths
                // always pass that empty value. A non-empty description is appended to the title
                // after a blank line.
                if (info != null && info != ShoutcastStats.empty()) {
                    if (info.getDescription().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine
                                + info.getDescription();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    shoutcastMetadata = getString(com.fenvanix.japanese.R.string.metadata_status_offline);
                    if (info.online != 0) {
                        shoutcastMetadata = getString(com.fenvanix.japanese.R.string.metadata_status_online);
                    }
                    // Builds the statistics block, one item per line with the platform line
                    // separator: status, current and unique listeners, peak, maximum and bitrate.
                    // Each line comes from a string resource.
                    shoutcastMetadata += newLine
                            + getString(com.fenvanix.japanese.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + newLine
                            + getString(com.fenvanix.japanese.R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine
                            + getString(com.fenvanix.japanese.R.string.metadata_max_listeners, info.maxListeners)
                            + newLine
                            + getString(com.fenvanix.japanese.R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcastMetadata = "";
                }
                // For streams, artist, album and year are cleared because stream metadata does not
                // supply them; other items receive them from the track info listener.
                // onPrepareDialog hides every section whose value is empty.
                trackInfoShoutcast = shoutcastMetadata;
                if (item.type.isStream()) {
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                }
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // The flag must be set before showDialog, because onPrepareDialog fills the views
                // only while showingTrackInfo is true.
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewBadHtml(item.url);
            }
        });
    }


    /**
     * Runnable that controls the blinking of the "TIME" text view.
     * <p/>
     * Safe to instantiate at class scope.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view's visibility and then flips blinkVisible for the next
        // tick. stopBlinking ends this and forces the view VISIBLE, so pausing mid-blink never
        // leaves the time hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time text every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Schedules itself again after 1000 ms only while the service is playing, so the chain
        // ends on pause or stop without being removed. A position of -1 means none and shows 0:00.
        // Progress is in milliseconds: a position of 75000 sets progress 75000 and the text from
        // TimeFormatter.format(75000).
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setTimeText(TimeFormatter.format(msec));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionRationale(String sideNote, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(sideNote)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when the url is non-null and differs from lastBadHtml, including when lastBadHtml is
     * null. onPrepareDialog starts a stream metadata fetch only when this is true.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * First stage when Settings.System.canWrite is false. It explains the need, then opens the
     * system write-settings screen for this package with request code 50. onActivityResult checks
     * access again and continues with the parked code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String sideNote = getString(com.fenvanix.japanese.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.japanese"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(sideNote, listener, cancelListener);
    }

    /**
     * Copy the playing position and state of the service's playlist into the
     * freshly loaded playlist and hand it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. Otherwise the service ends up
        // holding newPlaylist, unless its current list belongs to another player.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                // Runs when the service's list no longer matches the old list. If the service
                // holds a different list, the method returns without touching the service. If it
                // holds the same list, the service's current index is kept when that slot holds
                // the item being played. Otherwise the item is looked up in the new list, first as
                // an item and then by url. Example: service playing an item that moved to position
                // 5 in the reloaded list, so 5 is set.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a list and the
                // method did not return early, so the new list reports the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which hands it this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queueing another
     * toast. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toastView == null) {
            toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toastView != null) {
            toastView.setText(message);
            toastView.show();
        }
    }

    /**
     * The parameter shadows the field. -1 means resolve the color from the toolbar_theme
     * attribute, and if that fails the previous field value stays (initially the declared
     * default). The tint is applied with SRC_IN, so icons keep their shape and take the color.
     * onCreate passes -1 and onToolbarSwatchReady passes the accent color.
     */
    private void applyToolbarTheme(int defaultToolbarColor) {
        if (defaultToolbarColor == -1) {
            int themeAttr = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                defaultToolbarColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeAttr));
                this.defaultToolbarColor = defaultToolbarColor;
            }
        } else {
            this.defaultToolbarColor = defaultToolbarColor;
        }

        themedColor = this.defaultToolbarColor;
        int themeAttr = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            themedColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, themeAttr), this.defaultToolbarColor);
        }

        ImageView imageView = (ImageView) findViewById(com.fenvanix.japanese.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.fenvanix.japanese.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(com.fenvanix.japanese.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.defaultToolbarColor);
        }
        tv = (TextView) findViewById(com.fenvanix.japanese.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.defaultToolbarColor);
        }
        imageView = (ImageView) findViewById(com.fenvanix.japanese.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the selected item in playlist as the ringtone
     *
     * @param listIndex The index of the selected item in the playlist
     */
    private void setRingtoneOrAlert(int listIndex, int ringtoneType) {
        // Set the ringtone of the selected file.
        String cardState = Environment.getExternalStorageState();
        // The sound file goes to external storage, so nothing is attempted unless it is mounted.
        // The toast names the chosen sound type.
        if (!Environment.MEDIA_MOUNTED.equals(cardState)) {
            Toast.makeText(this,
                    getString(com.fenvanix.japanese.R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem;
            // An out-of-range index yields null and the could-not-get-item toast below.
            if (playlist.isValidIndex(listIndex)) {
                audioItem = playlist.getItem(listIndex);
            } else
                audioItem = null;
            if (audioItem != null) {
                // Live streams have no file to use and are refused for all three types.
                if (audioItem.type.isStream()) {
                    Toast.makeText(this,
                            getString(com.fenvanix.japanese.R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony. Notification and alarm sounds are
                // allowed on devices without it.
                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            com.fenvanix.japanese.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work runs in SetRingtoneService, which gets the item, the playlist's folder
                // and the RingtoneManager type as extras.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this,
                        com.fenvanix.japanese.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    com.fenvanix.japanese.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the contents of the TextView used to tell the playback position.
     *
     * @param time text to display in time TextView
     */
    private void setTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(com.fenvanix.japanese.R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Start playing the audio track indicated by position in play list
     *
     * @param position Position of selected track index in playlist
     */
    private void playTrack(int position) {

        // The index is set on the local list first, because the same list object is handed to the
        // service and TRACK_INDEX carries the same position. The adapter item only confirms the
        // position exists. Without a service nothing is sent and only the local index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter == null ? null : (AudioItem) adapter.getItem(position));
        if (currentItem != null && audioService != null) {
            //Tell AudioService about the change in playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes syncPlaybackUi write the new now-playing text.
            trackTitleView = null;
            // When no bind is active, the play intent is also used to bind. The UI sync then
            // happens in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    } // playTrack

    /**
     * Display a string at the top of the screen indicating the name of the track
     * being played and any other desired information about the track.
     *
     * @param title
     */
    private void setTrackTitle(String title) {
        // statusText is recorded even when no view is found, so the text survives recreation and
        // is shown again by onCreate.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(com.fenvanix.japanese.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * For a TYPE_* used for setting a ringtone or alert sound, return the
     * corresponding user-readable name for use in menu items and messages.
     *
     * @param type TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     * @return String for the user-readable name of the sound.
     */
    private String ringtoneTypeName(int type) {
        // Accepts only the three RingtoneManager types; any other value throws
        // IllegalArgumentException. Every caller in this class passes one of the three.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = com.fenvanix.japanese.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = com.fenvanix.japanese.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = com.fenvanix.japanese.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private static String getEventName() {
        String s = "Radio";
        return s.toLowerCase() + "_event";
    }

    /**
     * Stores a bare playlist (base path, saved order, repeat OFF, this class name as id) as the
     * manager's current playlist. It then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file. The refresh action shows progress until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.fenvanix.japanese.Radio107701.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio107701_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.basePath = "Radio107701/radio_playlist_480839_504518_107701";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Set before the service starts. The receiver later takes the result from
        // getCurrentPlaylist.
        Radio107701_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID",
                com.fenvanix.japanese.R.array.Radio107701_track_files);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID",
                com.fenvanix.japanese.R.array.Radio107701_track_titles);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.fenvanix.japanese.R.array.Radio107701_track_descriptions);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.fenvanix.japanese.R.array.Radio107701_track_types);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107701_playlist.json");
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Update the playlist, either by creating a new adapter, or by
     * telling the adapter to refresh and redraw the list.
     */
    private void refreshPlaylistView() {
        // The adapter is created once; later calls only swap its list, so the recycler keeps its
        // views and position.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio107701));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the last known scroll position for this playlist.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the position saved by savePlaybackState. With nothing saved the list
            // scrolls to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both the list and the service. Until then the pending values stay set,
        // so onServiceConnected can act on them.
        if (playlist == null || audioService == null)
            return;

        boolean isCurrentPlaylist;

        // Example: autoPlayTrack 3 with the service stopped plays track 3. If the service is
        // paused on this same list, nothing starts, and the values are still cleared so no later
        // call retries.
        if (autoPlayTrack >= 0) {
            isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file for shuffle and repeat mode. It is separate from getPreferences, which
     * holds the scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved PLAYLIST_MODE, then the current list's order, then the service's
     * order, then SEQUENTIAL. A saved name that is not an Order constant makes valueOf throw.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order shuffleMode;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        shuffleMode = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getOrder();
            }
            shuffleMode = Playlist.Order.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the order to the local list and to the service's list, which may be a different
     * object, then saves it as PLAYLIST_MODE so getShuffleMode returns it next time. The toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.Order order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service, applies it to the local list and saves it as REPEAT_MODE. The
     * menu handlers pass no message and the repeat indicator passes one.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, with the list's playback
     * state and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == RecyclerView.NO_POSITION)
            firstItem = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstItem);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Intent action for PlaylistManager to save playlist
     */
    private void savePlaylistFile() {
        // The current list is handed to the manager before the save request, so the service writes
        // this activity's list to Radio107701_playlist.json.
        Intent intent = new Intent("com.fenvanix.japanese.Radio107701.PlaylistManager.action.SAVE",
                null, this, Radio107701_PlaylistManager.class);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107701_playlist.json");
        Radio107701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False when either side is missing. Most playback UI updates go through this check, so
     * broadcasts about another player's list leave this screen alone.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null)
            return false;
        else
            return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stop blinking the time text and leave it visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M there is no write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE blocks the ringtone
     * entry.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }


    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu acts on it, and it is kept across recreation.
     */
    private boolean progressWanted;
    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Comes from Playlist.needsExpansion. It gates the playlist save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Expands the refresh item's action view to show progress. Without the item the request is
     * remembered in progressWanted instead.
     */
    private void showRefreshMenu() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        } else
            progressWanted = true;
    }

    /**
     * Reset the seek bar and the time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(com.fenvanix.japanese.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void hideRefreshMenu() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    /**
     * Pulls the current title, time and button state from the service when it is playing this
     * list. It runs on bind, in onStart, after a playlist load and on a Playing broadcast. One
     * progress tick is posted while playing, and that tick keeps posting itself.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                setTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The argument is also cleared when the service is not on this list, so another player's
     * playback shows the play button here.
     */
    private void setPlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.fenvanix.japanese.R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.fenvanix.japanese.R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the cached copy of a file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        // Needs the cache service and a non-empty name. The path comes from the cache service and
        // only its existence is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.fenvanix.japanese.R.string.Radio107701_activity_title);
    }


    /**
     * Handle a broadcast from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state;

            // Every broadcast is ignored unless the service is playing this activity's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf accepts
                // nothing else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is loading: show its title and the pause button, stop blinking
                    // and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisibility(false);
                        stopBlinking();

                        // The title is cleared only when it is not already the no_track text.
                        if (statusText != null && !statusText.equals(getString(com.fenvanix.japanese.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        syncPlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so they reflect what the service is
                // doing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds and defaults to 0 when the extra is missing.
                    int playbackPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);
                    setTimeText(TimeFormatter.format(playbackPosition));
                } else {
                    int playbackPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(playbackPosition));
                }
            } else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives after a
                // stop blanks the title instead, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.fenvanix.japanese.R.string.no_track);
                } else {
                    //If we just stopped playback, revert to previous status line.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(com.fenvanix.japanese.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    /**
     * Handle a broadcast from the AudioCache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handle a broadcast from the SetRingtone service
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
     * Handle a broadcast from the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if ("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, against the old list. A service with no
                // list counts as using this player.
                boolean isCurrentPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    isCurrentPlaylist = true;
                // Repeat is reset to OFF on every load. Order comes from getShuffleMode, which at
                // this point can fall back to the old list's order.
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.Order order = getShuffleMode();
                Playlist loaded_playlist = Radio107701_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.order = order;
                    // syncServicePlaylist runs before the view refresh, so auto-play in
                    // refreshPlaylistView sees the service already holding the reloaded list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    //Save the playlist we just loaded.
                    savePlaylistFile();
                    //Save playlist to AudioService if it's using this player.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one too old, so the list is rebuilt from resources.
                loadExpandedPlaylist();
            } else if ("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the file is not saved here. The expand request
                // already asked the manager to save after expanding.
                boolean isCurrentPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    isCurrentPlaylist = true;
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.Order order = getShuffleMode();
                Playlist loaded_playlist = Radio107701_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    //Save playlist to AudioService if it's using this player.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when no list came back.
                hideRefreshMenu();
            } else if ("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant. Only an expansion error needs
                    // the progress view hidden.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other row tap starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        // The user selected a track to play
        if (position < 0)
            return;

        playTrack(position);

        // Track the playlist item click
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id carries the list position, which onContextItemSelected reads back. Track info is
     * offered only when the item exists.
     */
    @Override
    public final void populateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position given to menu.add in populateItemContextMenu; the
        // group id selects the action.
        int itemid = item.getItemId();
        //If itemid is -1, it probably came from an action item.
        if (itemid == -1)
            return super.onContextItemSelected(item);
        int groupid = item.getGroupId();
        Intent intent;

        switch (groupid) {
            // Each sound type needs write-settings access first (M and later), then storage
            // permission. The group number is reused as the request code for both steps.
            case 1:
                //RingtoneManager.TYPE_RINGTONE
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemid);
                    } else {
                        requestWriteSettingsPermission(1, itemid);
                    }
                }
                return true;
            case 2:
                //RingtoneManager.TYPE_NOTIFICATION
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemid);
                    } else {
                        requestWriteSettingsPermission(2, itemid);
                    }
                }
                return true;
            case 3:
                //RingtoneManager.TYPE_ALARM
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemid);
                    } else {
                        requestWriteSettingsPermission(3, itemid);
                    }
                }
                return true;
            case 4:
                //Share
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemid);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                // When describeTrack yields nothing, the share text falls back to
                                // the station name for stationId.
                                trackDescription = getString(com.fenvanix.japanese.R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else
                            Toast.makeText(this, com.fenvanix.japanese.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, com.fenvanix.japanese.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;
            // Only records the item and shows the progress dialog. onPrepareDialog starts the
            // actual fetch.
            case 6:
                //Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemid);
                    if (audioItem != null) {
                        pendingItem = audioItem;

                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Download and play. The play intent and a reload-playlist intent are wrapped as
            // PendingIntents and handed to the cache service to fire after the download. Each
            // PendingIntent gets its own request code from RequestCodeGenerator, so the system
            // keeps them distinct.
            case 11:
                //Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemid);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", itemid);
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio107701_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
                        Intent loadIntent = Radio107701_PlaylistManager.createLoadIntent(this, "Radio107701_playlist.json");
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // break instead of return, so control reaches the shared return after
                            // the switch. A null PendingIntent leads to the error toast instead.
                            break;
                        }
                        Toast.makeText(this, com.fenvanix.japanese.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download only. The cache service skips files it already has; without a bound cache
            // service, a DOWNLOAD intent with AUTOPLAY false is sent.
            case 12:
                //Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemid);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfMissing(audioItem.url);
                        } else {
                            //If audioCacheService doesn't exist yet, ask the service by intent.
                            Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                //Remove from cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemid);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            // Play and Re-start share one path: playTrack with the row's position.
            case 14:
                //Play
            case 15:
                //Re-start
                playTrack(itemid);
                break;
            // Pause is sent only when the service holds this list and the row is its current item.
            // Other rows ignore the action.
            case 16:
                //Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemid)) {
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                //Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemid)) {
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                //Cancel queued download
                if (audioService != null && playlist != null) {
                    boolean playlistMatch = false;
                    // When the row is the service's current track, the service's current track is
                    // cleared. In either case the cache progress for the url is reset to 0 and the
                    // rows are redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemid)) {
                        playlistMatch = true;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.clearCurrentTrack();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItem(itemid).url, 0);
                    } else if (audioCacheService != null) {
                        playlistMatch = true;
                        audioCacheService.setProgress(playlist.getItem(itemid).url, 0);
                    }
                    if (playlistMatch) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                //Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemid);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            //If audioCacheService doesn't exist yet, ask the service by intent.
                            Intent deleteIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break, not those that return.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * On creation, gets arguments from incoming intent and restores the
     * previous state.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.fenvanix.japanese.R.string.Radio107701_activity_title);

        // The controls stub is swapped for the radio control layout before any button lookup.
        // NO_ID leaves the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, unless already set, from StationInfo. The share actions use it for the
        // station-name fallback.
        if (stationId == -1)
            stationId = StationInfo.getStationId(this);

        // Also set when a track info request was pending.
        boolean wasShowingTrackInfo = false;
        // The keys mirror onSaveInstanceState. They are restored before the playlist step, because
        // a showing or pending track info dialog changes the playlist file's maximum age.
        if (savedState != null) {
            // Restore bundle state
            wasShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            // A fetch that was pending counts as showing info too.
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch that did not come from the notification.
        // Rotation and notification taps leave playback as it is.
        autoPlayPending = (savedState == null && !fromNotification);

        // While the manager is loading, the result will arrive as a broadcast, so no list is built
        // here.
        if (!Radio107701_PlaylistManager.isLoading(this)) {
            // No playlist load pending; go ahead and prepare to use the playlist.
            playlistExpandable = Playlist.needsExpansion(this,
                    com.fenvanix.japanese.R.array.Radio107701_track_types,
                    com.fenvanix.japanese.R.array.Radio107701_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age of one day in milliseconds. A showing or pending info dialog forces
                // 0.
                long playlistExpiry = 86400000L;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    playlistExpiry = 0;
                }

                loadPlaylistFile(playlistExpiry);

            } else {
                // A list that needs no expansion is built straight from the resource arrays with
                // the saved order and repeat OFF, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.basePath = "Radio107701/radio_playlist_480839_504518_107701";
                expander = expander.withResources(this,
                        com.fenvanix.japanese.R.array.Radio107701_track_files,
                        com.fenvanix.japanese.R.array.Radio107701_track_titles,
                        com.fenvanix.japanese.R.array.Radio107701_track_descriptions,
                        com.fenvanix.japanese.R.array.Radio107701_track_types);


                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags stand; they are recomputed only on a fresh
            // start.
            if (savedState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        com.fenvanix.japanese.R.array.Radio107701_track_types,
                        com.fenvanix.japanese.R.array.Radio107701_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio107701_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(com.fenvanix.japanese.R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();
        // -1 resolves the control colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        ProgressDialog progressDialog;
        switch (which) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(Radio107701.this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio107701.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(Radio107701.this);
                progressDialog.setMessage(getString(com.fenvanix.japanese.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes the dialog, so the next
                // request builds and prepares it fresh. With no task running, cancel only closes
                // the dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }

                );
                return progressDialog;
            default:
                return super.onCreateDialog(which);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.fenvanix.japanese.R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share_item = menu.findItem(com.fenvanix.japanese.R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(com.fenvanix.japanese.R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(com.fenvanix.japanese.R.id.share);
        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed is acted on now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.fenvanix.japanese.R.id.refresh);
            if (progressWanted) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.fenvanix.japanese.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(com.fenvanix.japanese.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and drops the service reference and pending item. The blinker
        // stops so its runnable no longer touches this activity's views.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position and state are saved before the list is rebuilt from resources.
            case com.fenvanix.japanese.R.id.refresh:
                //Save the state and reload the playlist
                savePlaybackState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.fenvanix.japanese.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case com.fenvanix.japanese.R.id.goto_current_track:

                Toast.makeText(this, com.fenvanix.japanese.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // A current track in the service is shared as its now-playing text plus a shareable
            // url. Otherwise the list's current item goes through describeTrack. Example: title
            // "Song" with shareable url "u" gives listening_to("Song") + " u". With nothing
            // available the station name is used.
            case com.fenvanix.japanese.R.id.share:
                String trackDescription = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(com.fenvanix.japanese.R.string.no_track))) {
                        trackDescription = getString(com.fenvanix.japanese.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(com.fenvanix.japanese.R.string.listening_to, StationInfo.getStationName(this, stationId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sharingIntent);
                handled = true;
                break;

            // The repeat choices count as handled only when a list exists. Otherwise the item goes
            // to the superclass.
            case com.fenvanix.japanese.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.fenvanix.japanese.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.fenvanix.japanese.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.fenvanix.japanese.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;
            case com.fenvanix.japanese.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else
            return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so refreshPlaylistView
        // can restore them.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        if (which == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, statistics, description) shows its heading,
            // divider and text only when its value is non-empty. Otherwise all three are GONE. The
            // title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(com.fenvanix.japanese.R.id.title_text);
                if (textView != null) {
                    String trackTitle = getString(com.fenvanix.japanese.R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackTitle = trackInfoTitle;
                    textView.setText(trackTitle);
                }

                View headingTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.artist_heading);
                View lineTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.fenvanix.japanese.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.album_heading);
                lineTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.fenvanix.japanese.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.year_heading);
                lineTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.fenvanix.japanese.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.shoutcast_heading);
                lineTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.fenvanix.japanese.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.description_heading);
                lineTextView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.fenvanix.japanese.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.VISIBLE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fenvanix.japanese.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text has not been laid out yet,
                            // and scrollTo before layout has no content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null)
                        headingTextView.setVisibility(View.GONE);
                    if (lineTextView != null)
                        lineTextView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (which == GETTING_TRACK_INFO_DIALOG) {
            // Starts the fetch the progress dialog is waiting for. Streams use StreamInfoTask,
            // assets use AssetInfoTask, and everything else uses UrlInfoTask. Each one
            // reports through receiver to showTrackInfo, which closes this dialog. Without a
            // pending item the dialog is dismissed right away.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose url fails isNewBadHtml skips the fetch and shows the dialog
                    // with empty stats straight away.
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        //For streams, only try one HTML task at a time.
                        StreamInfoListener receiver = new StreamInfoListener() {
                            @Override
                            public void onStreamInfoReceived(final ShoutcastStats info) {
                                //This may run on a thread other than the UI thread;
                                //showTrackInfo posts to the handler.
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask metadataTask = new StreamInfoTask(receiver);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }
                pendingItem = item;
                //Show track info in dialog box
                TrackInfoListener receiver = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReceived(final String artist, final String title, final String album, final int year) {
                        //This may run on a thread other than the UI thread;
                        //showTrackInfo posts to the handler.
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year > 0 ? String.valueOf(year) : "";
                        showTrackInfo(item, ShoutcastStats.empty());
                    }

                    @Override
                    public void onError() {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        showTrackInfo(item, ShoutcastStats.empty());
                    }

                };
                // Asset files are opened with the playlist folder as a prefix. Example: folder
                // "music" and url "a.mp3" open "music/a.mp3". An empty or null folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(receiver);
                    infoTask = assetTask;
                    try {
                        String audioFileName = item.url;
                        //Add a leading folder to the file name.
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioFileName : audioFileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(Radio107701.this, "Unable to get metadata from asset " + item.url, Toast.LENGTH_LONG).show();
                                    dismissDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask htmlTask = new UrlInfoTask(receiver);

                infoTask = htmlTask;
                htmlTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is dismissed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        dismissDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context menu group numbers passed through
        // setRingtoneWithPermission, and they pick the type: 1 ringtone, 2 notification, 3 alarm.
        // The list index comes from pendingTrackIndex, which was stored before the request went
        // out. grantResults can be empty when the request is interrupted, hence the length check.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlert(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlert(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlert(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer, so a stale code never reaches
        // onActivityResult.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission used. If access is granted now, the parked
        // request continues to the storage permission step. If not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reload the playlist if the PlaylistManager changed it while stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's saved status decides what happens: EXPANDED rebuilds
        // from resources, and SAVED loads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio107701_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // These keys are read back in onCreate.
        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is taken from the live view only while the dialog is up. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.fenvanix.japanese.R.id.scrollview);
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

        savedState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent carrying player type 3, at most once per start. onStop
        // releases the bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.japanese.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        //Register this activity to receive broadcasts from AudioService and others.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.japanese.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.japanese.Radio107701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on every stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio107701_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        // Cached views are dropped, so the next lookup after a restart finds them again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();

    }


    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();

        // The list is handed to the service before play, with the list's current index, or 0 when
        // there is no list, as the track.
        if (id == R.id.play) {
            if (audioService != null) {
                //Set the playlist now, or service can't play the selected track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
            // Previous and next go to the service only when it is playing this list. Otherwise
            // they just move the local list's current index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, com.fenvanix.japanese.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, com.fenvanix.japanese.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two orders and shows a toast with the new state.
            if (getShuffleMode() == Playlist.Order.SEQUENTIAL)
                setShuffleMode(Playlist.Order.SHUFFLE, getString(com.fenvanix.japanese.R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.Order.SEQUENTIAL, getString(com.fenvanix.japanese.R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then one track, then all tracks, then OFF, starting from the list's mode
            // or OFF when there is no list.
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvanix.japanese.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Apply the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        // -1 means the swatch gave no primary color, so the control background stays as it is. The
        // accent color still retints the controls.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);

        }
        applyToolbarTheme(colorAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(
                com.fenvanix.japanese.R.array.activity_000_classes);
        return result;
    }

    /**
     * Brings the cache states of the playlist items in line with the files on
     * disk and the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before the task runs. doInBackground reads the activity's fields from a
         * worker thread.
         */
        Radio107701 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // For each list item the cache service knows: a pinned item whose file is gone, or
                // may not be cached, is marked not downloaded. A DOWNLOADED item is marked
                // downloaded again if its file exists, else NONE. QUEUED items start downloading
                // when auto-download is allowed. A PLAYING or STREAMING item that is not the
                // service's current item becomes STOPPED.
                boolean cacheAvailable = CacheSettings.isCachingAllowed();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.downloadIfMissing(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service. When the service is neither playing nor paused,
                            // the item is skipped.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled with the files
                    // on disk.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread and redraws the rows only when some cache state changed and
            // the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
