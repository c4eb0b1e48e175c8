/*
 * Shows one radio station's playlist in a RecyclerView and plays it through a bound AudioService.
 * Local broadcasts keep the play, pause and stop controls, the title text and the elapsed time in
 * step with the service. The playlist is either built at once from array resources or loaded,
 * expanded and saved by Radio107698_PlaylistManager, whose result broadcasts replace the playlist
 * field and hand it to the service. onCreate builds the views and the playlist, onStart binds the
 * service and registers the receivers, and onStop saves when needed, unbinds and unregisters, so
 * service-dependent code must tolerate a null audioService until onServiceConnected. Context menu
 * entries, keyed by group id with the track position as item id, drive sharing, track info
 * dialogs, cache actions and setting a track as ringtone, notification or alarm sound once the
 * needed permissions are held.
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
 * Serves as its own View.OnClickListener for the player buttons and as the PlaylistAdapter's
 * item-click and context-menu callback, so row taps arrive in onItemClick and menu building in
 * populateItemContextMenu. Most player work needs both playlist and audioService. Either may be
 * null: playlist until it is built or loaded, audioService until the binding connects and again
 * after onDestroy.
 */
public class Radio107698 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Also returned as the analytics activity type; getEventName lowercases it and appends a
     * suffix, giving "radio_event".
     */
    static final String TAG = "Radio";
    /**
     * Actions sent to Radio107698_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist
     * respectively; each of those intents carries PLAYLIST_FILENAME as its FILENAME extra.
     */
    private static final String PLAYLIST_MANAGER_LOAD_INTENT_ACTION = "com.fenvanix.japanese.Radio107698.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND_INTENT_ACTION = "com.fenvanix.japanese.Radio107698.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_SAVE_INTENT_ACTION = "com.fenvanix.japanese.Radio107698.PlaylistManager.action.SAVE";
    /**
     * File name given to the playlist manager for load, expand and save, and to createLoadIntent
     * when a track is set to play after its download.
     */
    private static final String PLAYLIST_FILENAME = "Radio107698_playlist.json";
    /**
     * Cache file selected on the cache service when it connects, right after mergeCache is called
     * with audio_cache.dat.
     */
    private static final String CACHE_FILENAME = "Radio107698_cache.dat";
    /**
     * Prefix of the playlist manager's broadcast actions; onStart registers the prefix plus
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR, and
     * PlaylistManagerReceiver compares against the same concatenations.
     */
    private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.fenvanix.japanese.Radio107698.PlaylistManager.broadcast.";
    /**
     * Array resources holding track files, titles, descriptions and types. onCreate gives all four
     * to the expander, expandPlaylist passes them to the manager as extras, and needsExpansion is
     * checked against the types and files arrays.
     */
    private static final int PLAYLIST_ID = R.array.Radio107698_track_files;
    private static final int PLAYLIST_TITLES_ID = R.array.Radio107698_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_ID = R.array.Radio107698_track_descriptions;
    private static final int PLAYLIST_TYPES_ID = R.array.Radio107698_track_types;
    /**
     * Ids for the managed dialogs: showing GETTING_TRACK_INFO puts up a progress dialog whose
     * onPrepareDialog starts the fetch, and TRACK_INFO shows the fields that showTrackInfo has
     * stored.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it with this activity and the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Controls background color from onToolbarSwatchReady, set only when the swatch supplies a
     * primary color.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * and restored with instance state, and the Stopped and now-playing handlers compare it with
     * the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set only by playbackConnection.onServiceConnected and cleared in onDestroy; unbinding in
     * onStop leaves the reference in place, so callers test it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * non-null field means registered and the null check in onStart prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while audioCacheService is null, the context menu cache actions fall
     * back to command intents started on AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Same register-in-onStart, null-in-onStop lifecycle as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same lifecycle as the other receivers; it is what turns manager results into a new playlist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; while running it reads the playlist and both services
     * through its radio field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills its fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied after layout
     * in onPrepareDialog; showTrackInfo and clearTrackInfo reset it to 0 so new info opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog; onPrepareDialog hides any section whose string is
     * null or empty, which is why showTrackInfo sets artist, album and year to empty strings.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Track whose info is being fetched, or null. It is saved as a parcelable, and a non-null
     * restored value also marks the info as showing in onCreate, so a recreated activity still
     * knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch started by onPrepareDialog; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo or clearTrackInfo runs.
     */
    TrackInfoTask currentTask;
    /**
     * URL compared by isNewBadHtml: a stream whose URL equals it skips the stream info fetch and
     * the dialog opens with empty stats. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it gates the save in onStop and the reload in onRestart, and is kept in instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of updatePlaylistView
     * or onServiceConnected first has both playlist and service plays track 0 if allowed and
     * clears it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only when the menu kept it; while null, refresh animation requests
     * are deferred through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * then, and the flag survives recreation through instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist needs expansion and
     * kept in instance state.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo shows the dialog until OK or cancel; onPrepareDialog
     * fills fields only while it is set, and onSaveInstanceState saves the scroll offset only
     * then.
     */
    boolean showingTrackInfo;

    /**
     * The list shown and played. Manager broadcasts replace it wholesale, and onServiceConnected
     * swaps in the service's own instance when both describe the same playlist, so later cursor
     * changes are shared with the service.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Looked up lazily only by the Stopped handler and nulled in onStop; the progress updater and
     * the position handler update it when present and otherwise update just the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station id from StationInfo, looked up in onCreate while still -1; used to name the station
     * in share text when no track text is available.
     */
    int stationId = -1;
    /**
     * Ringtone request kept across the permission dialogs: codes 1, 2 and 3 stand for ringtone,
     * notification and alarm, matching the context menu groups, and -1 in both fields means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Tint colors replaced by applyToolbarColor; the primary one tints the control icons and the
     * title and time text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connection; bindRequested is set before each bindService call so
     * onStart does not bind again while a connection is pending. onStop unbinds when either is set
     * and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: with ringtone, notification and alarm off, their context menu entries are
     * not added and their handlers in onContextItemSelected do nothing; shareEnabled gates the
     * per-track share entry and shareMenuEnabled the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick so the time text
     * alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it takes precedence
     * over pendingAutoPlay and is cleared once played or considered.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text as "title (album, artist, year) url" and leaves out empty parts.
     * Example: title "Song", no album, artist "Band", year "1999" and a valid item give "Song
     * (Band, 1999)" followed by a space and the URL. With no title, only the URL is used. The
     * result is wrapped in the listening_to string, or is "" with neither title nor URL.
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The URL is appended only for items with a shareable URL.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                text = title;
            } else {
                String url = item.url;

                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }

        // An empty result lets the share handlers fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets the track at trackIndex as the sound for requestCode (1 ringtone, 2 notification, 3
     * alarm) once WRITE_EXTERNAL_STORAGE is granted. The pending fields are stored first so that
     * the rationale dialog, onRequestPermissionsResult and onActivityResult can all finish or drop
     * the same request later.
     */
    private void startSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first; OK requests the
            // permission under pendingRequestCode, while Cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio107698.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: request at once under requestCode, so
                // onRequestPermissionsResult can map the answer back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: act now; codes other than 1 to 3 do nothing here and only
            // clear the pending request.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager to load the playlist file, passing maxAge in milliseconds;
     * onCreate passes 0 when a track info dialog was showing and one day otherwise, as onRestart
     * does. The outcome comes back through PlaylistManagerReceiver, which falls back to
     * expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_INTENT_ACTION,
                null, this, Radio107698_PlaylistManager.class);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called by the track-info helpers when a fetch finishes: the task and the item are cleared, as
     * showTrackInfo does, and the dialog opens scrolled to the top for the new item.
     */
    void clearTrackInfo() {
        currentTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Stores fetched info and shows the track info dialog. The task and item are cleared at once,
     * so an instance-state save before the post runs does not persist a finished fetch; the dialog
     * work itself is posted through the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        currentTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String liveInfo = "";

                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

                    // The shared empty stats instance counts as no stats. With stats, a non-empty
                    // description follows the title after a blank line, so title "News" and
                    // description "Live" give "News", two line breaks, "Live". The live text lists
                    // online status, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if ((stats != null) && (stats != ShoutcastStats.empty())) {
                        String newLine = System.getProperty("line.separator");

                        if (stats.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stats.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        liveInfo = getString((stats.online != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, stats.currentListeners,
                                        stats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = liveInfo;
                    // Only title, live info and description come from this path; the blanked
                    // fields make onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The progress dialog was removed above, so only the info dialog remains on
                    // screen.
                    showDialog(DIALOG_AUDIO_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be
     * different objects, then stores the enum name under PLAYLIST_MODE, where getPlaylistMode
     * reads it back. A null or empty toast text shows nothing, as the menu items use it.
     */
    private void setShuffleMode(Playlist.Order order, String toast) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (audioPlaylist != null) {
            audioPlaylist.order = order;
        }

        SharedPreferences settings = getPlayerPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Same pattern for the repeat mode: the service receives it through setRepeatMode, the local
     * playlist directly, and the enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPlayerPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL always gives false, so
     * onPrepareDialog shows empty stats for a stream without a URL.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // Hands the given playlist to the service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // Index remapping happens only when the service already has a playlist; with none, the
            // new one is simply handed over below.
            if (servicePlaylist != null) {
                Playlist.checkLoaded();

                // Both callers assign the new playlist to the playlist field first, so this
                // compares the service's playlist with the new one. When matches fails but
                // isSameAs holds, the current position is carried over; when neither holds, the
                // service keeps its own playlist and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by URL, and -1 results when the service has no current item.
                    // Example: service index 4 pointing at another item while the playing one sits
                    // at 7 in the new list gives 7.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied whenever the service had a playlist, including when
                // matches succeeded and no remap was needed.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Same player type value that every handover in this activity sets.
            audioService.playerType = 3;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing and while the service holds this playlist, so another
     * playlist playing leaves this screen offering play. Each button is looked up again if it was
     * not found before.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = ((isPlaying) && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks before opening the system write-settings screen for this package, with request code 50
     * so onActivityResult can resume the pending ringtone request; declining or cancelling clears
     * it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.fenvanix.japanese"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages. One Toast is reused, so each call sets new text on the same
     * toast instead of creating another.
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

    /**
     * A color of -1 means take the toolbar color from the theme; if the theme attribute does not
     * resolve, primaryColor keeps its previous value. The secondary color is then derived from the
     * theme's alternate tint for that primary color. The primary color tints the play, pause and
     * stop icons with SRC_IN, which keeps each icon's shape but replaces its color, and colors the
     * title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, toolbarThemeId), primaryColor);
        }

        ImageView view = ((ImageView) findViewById(R.id.play));

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = ((ImageView) findViewById(R.id.pause));

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = ((TextView) findViewById(R.id.track_title));

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = ((TextView) findViewById(R.id.time_current));

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = ((ImageView) findViewById(R.id.stop));

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, pos is a valid index,
     * the track is not a stream and, for ringtones, that the device has telephony; each failure
     * shows its own long toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int pos, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if (item != null) {
                    if (!item.type.isStream()) {
                        if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            serviceIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the track at trackIndex. The local cursor moves first, then the item is taken from the
     * adapter, and nothing more happens while the item or the service is missing. The service gets
     * this playlist with caching off and a play command carrying TRACK_INDEX.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCachingEnabled(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                serviceIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);

                startService(serviceIntent);

                // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
                // service's now-playing text, since it only does so when this field is null.
                trackTitleView = null;

                // Without a binding, binding now lets onServiceConnected refresh the UI; with one,
                // the UI is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in instance state even
     * when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107698_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    private static String getEventName() {
        return (TAG.toLowerCase() + "_event");
    }

    /**
     * Rebuilds the playlist through the manager. The expander here gets no resource arrays; those
     * go to the manager as extras, and the playlist built from the expander is published through
     * setCurrentPlaylist before the service starts. SAVE_AFTER_EXPANDING asks for the result to be
     * written to PLAYLIST_FILENAME, and the refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND_INTENT_ACTION,
                null, getApplicationContext(), Radio107698_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.basePath = "Radio107698/radio_playlist_480839_504518_107698";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio107698_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_ID);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_ID);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                PLAYLIST_DESCRIPTIONS_ID);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_ID);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * position saved by savePlaylistPosition, or 0 when none was saved.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio107698));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int lastPosition = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }

        // Auto-play needs both playlist and service; without the service the flags stay set for
        // onServiceConnected. An explicit autoPlayTrack wins over the fresh-launch default of
        // track 0. Either plays only when the service is stopped, or paused on another playlist,
        // so a track already playing or paused here is left alone; the flags are cleared either
        // way so the request runs once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                pendingAutoPlay = false;
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A named preferences file, unlike the activity-private getPreferences file used for the list
     * position, holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored enum name wins; valueOf throws IllegalArgumentException for a name that is not a
     * Playlist.Order. With nothing stored, the order comes from the playlist, then from the
     * service, then SEQUENTIAL.
     */
    private Playlist.Order getPlaylistMode() {
        String mode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.Order order = ((mode != null) ? Playlist.Order.valueOf(mode) : null);

        if (order == null) {
            order = ((playlist != null) ? playlist.order :
                    ((audioService != null) ? audioService.getOrder() : Playlist.Order.SEQUENTIAL));
        }

        return order;
    }

    /**
     * Stores the first fully visible row under listIndex, with NO_POSITION (nothing fully visible)
     * stored as 0, plus the playlist's playback state name and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastPosition == RecyclerView.NO_POSITION) {
                lastPosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", lastPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; the AudioServiceReceiver and updatePlaybackUi ignore the service otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime grant is needed to write system settings, so the check is true
     * there.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone,
     * which blocks setting ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons are looked up, and the
     * playlist is built or requested only after saved state is read, because the load age depends
     * on whether a track info dialog was showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio107698_activity_title);

        // The player controls come from radio_controls inflated into the music_controls stub; with
        // View.NO_ID the inflated root keeps its own id. If inflation yields no view, the stub is
        // hidden.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A stationId already set is kept; -1 means look it up.
        if (stationId == -1) {
            stationId = StationInfo.getStationId(this);
        }

        boolean fromNotification = false;
        boolean showingInfo = false;

        // Restores the track info fields, flags and status text written by onSaveInstanceState; a
        // saved trackInfoItem means a fetch was in progress and also counts as showing info.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 auto-plays only on a fresh launch, not after recreation and not when opened from
        // the playback notification.
        pendingAutoPlay = (((savedInstanceState == null) && !fromNotification) ? true : false);

        // With the manager idle, an expandable playlist is loaded from its file while a plain one
        // is built right away from the resource arrays with the stored order and repeat off. With
        // the manager busy no new request is sent; a fresh launch still works out whether the
        // refresh action is needed, and an ongoing expansion restarts the refresh animation.
        if (!Radio107698_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, PLAYLIST_TYPES_ID, PLAYLIST_ID);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while track info was showing, otherwise one day in milliseconds: 24
                // × 60 × 60 × 1000 = 86400000.
                loadPlaylist((showingTrackInfo || showingInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.basePath = "Radio107698/radio_playlist_480839_504518_107698";
                expander = expander.withResources(this, PLAYLIST_ID, PLAYLIST_TITLES_ID, PLAYLIST_DESCRIPTIONS_ID,
                        PLAYLIST_TYPES_ID);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, PLAYLIST_TYPES_ID, PLAYLIST_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Radio107698_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once per id; removeDialog discards it so the next showDialog
     * builds it again, while onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater;

        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll; OK and cancel both clear showingTrackInfo.
            case DIALOG_AUDIO_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_AUDIO_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so a
                // later request gets a fresh one; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that, progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons only while the service holds this playlist. The title is
     * written only when the cached view is null, as after playTrackAt or onStop; otherwise
     * broadcasts keep it current. A position of -1 shows 0:00, and while playing the progress
     * updater is posted to tick each second.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
     * SAVE request, so the playlist itself does not travel in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_INTENT_ACTION,
                null, this, Radio107698_PlaylistManager.class);

        intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio107698_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The group id picks the action and the item id carries the track position, as
     * populateItemContextMenu adds them; an item id of -1 and unknown groups go to the superclass.
     * Groups 1 to 3 set a sound type only while the matching switch is on, asking first for
     * write-settings access when it is not held.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtone(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }

                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtone(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }

                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtone(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }

                        return true;
                    }
                    break;

                // Shares the track's listening text, falling back to the station name; with no
                // playlist or no item an error toast appears and nothing is shared.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);

                            if (shareItem != null) {
                                String text = getListeningText(shareItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Starts the info flow: the progress dialog appears and its onPrepareDialog
                // launches the fetch for trackInfoItem. Reported as handled even without a
                // playlist or track.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }

                    return true;

                // Download then play, only for downloadable non-stream tracks: the play request is
                // wrapped in a PendingIntent that the cache service receives as its autoplay
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if ((track != null) && track.isDownloadable() && !track.type.isStream()) {
                            // Fresh request codes keep each PendingIntent from being matched with
                            // an earlier one whose intent differs only in extras, which the system
                            // would otherwise reuse with its old extras.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist current = playlist;
                            String title = track.title;

                            // Cache plus play
                            Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                            if (current != null) {
                                playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", current.id);
                            }

                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107698_PlaylistManager.getKeyPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that loads this
                            // playlist's file through the manager, next to the manager's key
                            // prefix and the playlist id.
                            Intent loadIntent = Radio107698_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent playlistManagerIntent =
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);

                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", playlistManagerIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD command with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url, false,
                                            true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    break;

                // Download only, for the same kind of track: downloadIfMissing on a bound cache
                // service, or a DOWNLOAD command with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if ((track != null) && track.isDownloadable() && !track.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfMissing(track.url);
                            } else {
                                Intent serviceIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                                serviceIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }

                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the case breaks out to the
                // final return.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                            return true;
                        }
                    }
                    break;

                // Both groups play the track at the position.
                case 14:
                case 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                // Pause, stop and reset act only on the row that is the current track of the
                // playlist the service holds.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean canActOn = sameServicePlaylist && playlist.isCurrentIndex(itemId);

                        if (canActOn) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(serviceIntent);

                            return true;
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean canActOn = sameServicePlaylist && playlist.isCurrentIndex(itemId);

                        if (canActOn) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(intent);

                            return true;
                        }
                    }
                    break;

                // Reset: for the service's current track the service drops it and the cached
                // progress returns to 0; for another row only the cached progress is reset, which
                // needs the cache service. The list redraws when anything changed, and the item
                // counts as handled whenever playlist and service exist.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean canActOn = sameServicePlaylist && playlist.isCurrentIndex(itemId);
                        boolean changed = false;

                        if (canActOn) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            audioService.clearCurrentTrack();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItem(itemId).url, 0);
                            }

                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItem(itemId).url, 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        return true;
                    }
                    break;

                // Deletes the cached file, directly on a bound cache service or through a DELETE
                // command.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.url);
                            } else {
                                Intent serviceIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);

                                startService(serviceIntent);
                            }

                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Known groups that break out without acting still report the item as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop forward the service's own actions. Previous and next go to the
     * service only when it holds this playlist; otherwise they move this playlist's cursor and
     * redraw the list, and the next play starts from that index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getPlaylistMode, so it flips what is
                // persisted rather than only the playlist field.
                if (getPlaylistMode() == Playlist.Order.SEQUENTIAL) {
                    setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                Playlist.RepeatMode repeatMode = ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);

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
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Ticks the elapsed time once per second while the service plays, on the seek bar when present
     * and otherwise on the time text; a position of -1 shows 0:00. The loop ends by not reposting
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Toggles the current time view on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles playback broadcasts, but only while the service holds this playlist; broadcasts
     * about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the title and pause at once and resets time and seek bar to
                    // zero while the time text blinks.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // Stopped resets time and seek bar, shows play, restarts the blink and clears
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows redraw after every state change so they can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fenvanix.japanese.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.fenvanix.japanese.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the field
     * with repeat forced off and the stored order, is synced into the service and shown; a
     * playlist that could not be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_LOADED").equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one: the service takes the new list when it had none or was on this
                // screen's playlist.
                boolean replace = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = getPlaylistMode();
                Playlist newerPlaylist = Radio107698_PlaylistManager.getCurrentPlaylist();

                if (newerPlaylist != null) {
                    playlist = newerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ((PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                boolean replace = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = getPlaylistMode();
                Playlist newerPlaylist = Radio107698_PlaylistManager.getCurrentPlaylist();

                if (newerPlaylist != null) {
                    playlist = newerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager published no playlist.
                stopRefreshAnimation();
            } else if (!(PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_SAVED").equals(action)
                    && (PLAYLIST_MANAGER_INTENT_PREFIX + "ERROR").equals(action)) {
                String statusName = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the service plays, off the main thread, and returns whether anything changed;
     * onPostExecute then redraws the list unless cancelled. Its radio field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio107698 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean mergeCache = CacheSettings.isCachingAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean samePlaylistAsService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem serviceItem = (samePlaylistAsService ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int size = radio.playlist.size();

                    // The loop checks isCancelled for every item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; ((i < size) && !isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean currentAudioItem = item.isSameAs(serviceItem);

                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                // A pinned entry stays cached only while caching is enabled and
                                // its file still exists; otherwise it is marked uncached.
                                if (cacheItem.pinned) {
                                    if (!(mergeCache &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0) &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists())) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mergeCache &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0) &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists()) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state read here comes from the entry fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued items download automatically
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        radio.audioCacheService.downloadIfMissing(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Anything still marked as playing that isn't the service's current item gets STOPPED
                                    if (!samePlaylistAsService || !currentAudioItem) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused, and is left alone when stopped.
                            // currentAudioItem only counts together with samePlaylistAsService, so
                            // the placeholder empty item used for another playlist is never acted
                            // on.
                            if (samePlaylistAsService && currentAudioItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs.
                    int size = radio.playlist.size();

                    for (int i = 0; ((i < size) && !isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!(mergeCache &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0) &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists())) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mergeCache &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0) &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists()) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Connection for AudioService, unwrapped from the ServiceBinder's serviceRef. After the UI
     * refresh, an empty service playlist receives this one, while a service on the same playlist
     * is adopted: field and adapter switch to the service's instance so both share one cursor and
     * state. A service on a different, non-empty playlist is left as it is.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioService theService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            audioService = theService;
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter playlistAdapter = ((PlaylistAdapter) recyclerView.getAdapter());

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack plays here whatever state the service is in and wins
                // over the fresh-launch default of track 0, which plays only when the service is
                // stopped or paused on another playlist, as in updatePlaylistView. Both requests
                // are cleared so they run once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if ((audioService.isStopped()) ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }

                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioCacheService theService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            audioCacheService = theService;
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; anything not marked handled, including the shuffle items, also goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                // Prefers the service's now-playing text plus the item URL when valid, then the
                // playlist's current item, and finally the station name for stationId.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;

            // Stop is consumed even when there is no service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            // The list position is saved before expansion so updatePlaylistView scrolls back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;

            // Repeat items are consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * With sharing enabled, share shows as an always-visible action with its icon; otherwise it is
     * removed. The refresh item stays only when needRefreshAction, and a refresh animation
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem shareActionItem;

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry uses its action as group id and the position as item id, which is how
     * onContextItemSelected reads them back. Nothing is added for an invalid position; a null item
     * gets a generic header and no info entry, and the ringtone entry also needs a phone.
     */
    @Override
    public void populateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause so a later updatePlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * Only for manager-backed playlists: after an expansion the playlist is expanded again, after
     * a save it is reloaded with the one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio107698_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read in onCreate. The scroll offset is captured only while the info dialog
     * shows; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs before each showing of a managed dialog: the info dialog gets its fields, and the
     * progress dialog launches the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                // Each section's heading, divider and text share one visibility: all shown with
                // non-empty text, all gone otherwise; an empty title shows the track_has_no_title
                // string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    textView = ((TextView) trackInfoView.findViewById(R.id.title_text));

                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);

                    textView = ((TextView) trackInfoView.findViewById(R.id.album_text));

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);

                    textView = ((TextView) trackInfoView.findViewById(R.id.year_text));

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    textView = ((TextView) trackInfoView.findViewById(R.id.description_text));

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a post so it runs after the dialog lays
                            // out its content; only the description branch does this.
                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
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

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Streams use StreamInfoTask on the URL unless isNewBadHtml rejects it, in which case
            // the dialog opens with empty stats. Other tracks use AssetInfoTask for assets, or
            // UrlInfoTask on the URL. Each task is kept in currentTask so cancel and onDestroy can
            // stop it.
            case DIALOG_AUDIO_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.type.isStream()) {
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;
                            Radio107698$15 listener = new Radio107698$15(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Radio107698$16 listener = new Radio107698$16(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                            currentTask = assetInfoTask;

                            try {
                                String url = item.url;
                                String folder = ((playlist != null) ? playlist.folder : null);
                                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; with
                                // a null or empty folder the URL is used as is.
                                String assetPath =
                                        ((folder != null) && !"".equals(folder)) ?
                                                (folder + "/" + url) : url;

                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio107698$17(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);

                            currentTask = urlInfoTask;
                            urlInfoTask.execute(item.url);
                        }
                    }
                } else {
                    // The dialog was shown with no item, so Radio107698$18 is posted.
                    if (handler != null) {
                        handler.post(new Radio107698$18(this));
                    }
                }
        }
    }

    /**
     * Finishes the ringtone request after the storage permission answer; a denial or empty result
     * does nothing, and the pending request is cleared in every case, including for other request
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant now holds, the pending
     * request restarts through startSetRingtone, which may still ask for storage permission;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    startSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service with a START action unless bound or already requested, marking
     * bindRequested first. The three receivers register with LocalBroadcastManager, so only
     * broadcasts sent through it in this process reach them. The final UI sync uses whatever
     * service reference is present.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startServiceIntent = new Intent("com.fenvanix.japanese.audio.action.START", null,
                    this, AudioService.class);

            startServiceIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.fenvanix.japanese.broadcast.STATE_CHANGED");

            receiverFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_LOADED");

            receiverFilter.addAction(PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_NOT_LOADED");
            receiverFilter.addAction(PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_SAVED");
            receiverFilter.addAction(PLAYLIST_MANAGER_INTENT_PREFIX + "PLAYLIST_EXPANDED");
            receiverFilter.addAction(PLAYLIST_MANAGER_INTENT_PREFIX + "ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Sync state of any UI
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and unbinds whenever a bind was requested, even one that has not connected yet.
     * Receivers are unregistered and cached views dropped so they are looked up again after
     * restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio107698_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Kill these while out of focus
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; the text color goes to
     * applyToolbarColor, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = ((LinearLayout) findViewById(R.id.music_controls));

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down, and
     * stops the blinker so it no longer toggles the time view.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Loads the ad into the content layout again when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }
}
