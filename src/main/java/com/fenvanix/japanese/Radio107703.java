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
 * Activity that lists and plays the tracks of this radio station.
 */
public class Radio107703 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Background color taken from the toolbar swatch and painted on the music controls;
     * onToolbarSwatchReady sets it only when the swatch reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, saved under "StatusText" so the title survives recreation,
     * and compared with the no_track string before the title is cleared on stop.
     */
    private String statusText;
    /**
     * Set by serviceConnection once the service is bound and cleared in onDestroy; it is null
     * until then, so every method here checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Background pass that reconciles per-track cache state; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; reset to 0 whenever new info is shown, saved and
     * restored across recreation, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the track info dialog, filled by setTrackInfo or
     * by the metadata listener in onPrepareDialog; a null or empty value hides its section through
     * showInfoSection.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows; saved as
     * "GettingTrackInfo" so that after recreation onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task for pendingTrackItem; cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared once results are shown.
     */
    TrackInfoTask pendingTask;
    /**
     * URL restored from the saved state key "LastBad7Html"; isNotLastBad returns false for a URL
     * equal to it, and onPrepareDialog then shows a stream's info without fetching stats.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.needsExpansion reports that the resource tracks need expanding; such a
     * playlist arrives through the playlist manager, is saved in onStop, reloaded in onRestart and
     * gets a refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshPlaylistUi first sees both a playlist and a service consumes
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains its non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView audioList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made while the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists only.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the station has not been looked up; onCreate fills it from StationInfo and it names
     * the station in share text.
     */
    int stationIndex = -1;
    /**
     * permissionType and pendingItemIndex carry a pending sound request across dialogs and system
     * callbacks; -1 means none. The type values 1, 2 and 3 (ringtone, notification, alarm) match
     * the context menu group ids and the permission request codes.
     */
    private int permissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart, as the user may have changed it
     * elsewhere.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;
    /**
     * Both toolbar colors are overwritten by applyToolbarTheme, which onCreate calls with -1.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * These flags gate both the context menu entries in populateItemContextMenu and their handling
     * in onContextItemSelected; with these initial values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blinkTimer tick to toggle the elapsed-time view while paused.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; task callbacks
     * use it to touch dialogs and fields.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Combine track info into a single text
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Returns the listening_to text, or "" for a null item or one with neither title nor
        // URL.
        String nowPlayingText = "";
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; if the
        // item also has a shareable URL the result is "Song (A, 1999) " followed by the URL.
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ( (title != null) && (title.length() > 0) )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // The non-short-circuit | evaluates all three operands, but each operand is
                // null-checked on its own, so the result equals the || form.
                boolean haveArtistAlbumOrYear =
                        ( (artist != null) && (artist.length() > 0) )
                        | ( (album != null) && (album.length() > 0) )
                        | ( (year != null) && (year.length() > 0) );

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; the parts keep that order and every part after the first is prefixed
                // with ", ".
                if (haveArtistAlbumOrYear)
                {
                    title += " (";
                    if ( (artist != null) && (artist.length() > 0) )
                    {
                        title += artist;
                        if ( (album != null) && (album.length() > 0) )
                        {
                            title += ", " + album;
                        }
                        if ( (year != null) && (year.length() > 0) )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( (album != null) && (album.length() > 0) )
                    {
                        title += album;
                        if ( (year != null) && (year.length() > 0) )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( (year != null) && (year.length() > 0) )
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.hasShareableUrl())  // is it a Shoutcast stream?
                {
                    String shoutcast = audioItem.url;
                    // The title is non-empty on this branch, so a space always separates it from
                    // the appended URL.
                    if ((title.length() > 0))
                    {
                        title += " ";
                    }
                    title += shoutcast;
                }
                nowPlayingText = title;
            }
            else  // no title, so just return what we have
            {
                // With no title, the URL alone becomes the text and artist, album and year are
                // ignored.
                String text = audioItem.url;
                if ((text != null) && (text.length() > 0))
                {
                    nowPlayingText = audioItem.url;
                }
            }
        }

        // An empty result stays empty rather than becoming a bare "listening to" phrase, so
        // callers can test for length 0 and fall back to the station name.
        String listeningTo = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";

        return listeningTo;
    }

    /**
     * Set the item as a sound that plays upon certain events, after having
     * gotten user permission to write to external storage if required.
     */
    private void setAsSoundWithPermission(int type, int itemNumber)
    {
        // Stored before any check so the asynchronous paths (rationale dialog,
        // onRequestPermissionsResult, onActivityResult) know which track and sound type to apply.
        permissionType = type;
        pendingItemIndex = itemNumber;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // The sound type doubles as the permission request code, so onRequestPermissionsResult can
        // map codes 1, 2 and 3 back to ringtone, notification and alarm.
        int permissionGranted = ContextCompat.checkSelfPermission(this, permission);

        if (permissionGranted != PackageManager.PERMISSION_GRANTED)
        {
            // After the user has denied once, the reason is explained first; the positive button
            // sends the request, while the negative button and cancel forget the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // do nothing
                                    permissionType = -1;
                                    pendingItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored permissionType field as the request code; it
                                    // holds the same value as type unless another request replaced
                                    // it while the dialog was open.
                                    ActivityCompat.requestPermissions(Radio107703.this,
                                            new String[] {permission}, permissionType);
                                    break;

                                default:
                                    // do nothing
                                    permissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // do nothing
                            permissionType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, so the request goes straight to the system; the answer
                // arrives in onRequestPermissionsResult with this type as its code.
                ActivityCompat.requestPermissions(this, new String[] {permission}, type);
            }
        }
        else
        {
            // permission is already granted
            switch (type)
            {
                case 1:
                    setItemAsSound(itemNumber, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(itemNumber, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after synchronous use so a later settings-screen result cannot apply the
            // same request again.
            permissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Ask the user to allow writing the system settings, which is needed
     * to set a track as a sound.
     */
    private void requestWriteSettingsPermission(int type, int itemNumber)
    {
        // Kept for onActivityResult, which on request code 50 re-enters setAsSoundWithPermission
        // with these values if settings have become writable.
        permissionType = type;
        pendingItemIndex = itemNumber;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user grants this package write
                            // access to system settings; the outcome comes back to
                            // onActivityResult under request code 50, which re-checks
                            // canWriteSettings instead of reading the result code.
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:com.fenvanix.japanese"));
                            startActivityForResult(settingsIntent, 50);
                            break;

                        default:
                            permissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; both
     * are accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do here
            }
            else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do here
            }
        }
    }

    /**
     * Load the cached playlist, which will refresh it if too old.
     */
    private void loadPlaylist(long ageMillisec)
    {
    		// Asks the playlist manager service to read the cached JSON playlist; the answer
    		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. The
    		// maximum age is in milliseconds: onCreate and onRestart pass 86400000 (24 hours), and
    		// onCreate passes 0 when a track info dialog is being restored.
    		Intent loadIntent = new Intent("com.fenvanix.japanese.Radio107703.PlaylistManager.action.LOAD", null, this, Radio107703_PlaylistManager.class);
	    	loadIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107703_playlist.json");
	    	loadIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisec);
	    	startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        // Cleared before posting so onSaveInstanceState no longer saves a finished request as
        // pending.
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            // Posted because callers include task callbacks; the dialog and field work then runs
            // on the UI thread.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Drops the progress dialog so the next showDialog(3) creates it afresh.
                    removeDialog(3);

                    setTrackInfo(item, stats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which copies the fields just set into
                    // the dialog view.
                    showDialog(2);
                    isNotLastBad(item.url);
                }
            });
        }
    }

    /**
     * Fill in the texts shown in the track info dialog
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats)
    {
        String metadata;
        // ShoutcastStats.empty() is compared by identity, so only that shared instance or null
        // counts as having no stats; both give a title-only dialog with an empty Shoutcast
        // section.
        if (stats != null && stats != ShoutcastStats.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (stats.getDescription().length() > 0)
            {
                // Example: title "Station" and description "Jazz" give "Station", two line
                // separators, then "Jazz".
                trackInfoTitle = item.title + newLine + newLine + stats.getDescription();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A non-zero online flag picks the online string, zero the offline one.
            String serverStatus = getString(stats.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    stats.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    stats.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate,
                    stats.bitrate);
            // Five lines joined with the system line separator: status, current and unique
            // listeners, peak, maximum, bitrate.
            metadata = serverStatus + newLine
                    + currentListeners + newLine
                    + peakListeners + newLine
                    + maxListeners + newLine
                    + bitrate;
        }
        else
        {
            trackInfoTitle = item.title;
            metadata = "";
        }

        trackInfoShoutcast = metadata;
        // Artist, album and year are cleared so values left over from an earlier file track do not
        // appear for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on the button code; back or an outside
        // touch goes to the separate cancel listener instead.
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, okCancelListener)
                        .setNegativeButton(android.R.string.cancel, okCancelListener)
                        .setOnCancelListener(cancelListener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Update the status text
     */
    private void setTrackTitle(String text)
    {
        statusText = text;  // save title for restoring app state

        // The view is looked up once and cached; playTrack and onStop null the cache so the next
        // call looks it up again.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);  // save for later use
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Update the play/pause buttons based on whether we are playing or
     * not
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when the service is playing this activity's playlist; if
        // it is playing another list, the play button stays visible here.
        boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());

        // Update the Play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the Pause button, too
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isFileCached(String filePath)
    {
        // True only with the cache service bound, a non-empty path and a file that exists at the
        // path the cache service resolves; CacheSyncTask uses it to check that cached files are
        // really on disk.
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private boolean isNotLastBad(String html)
    {
        // A null URL counts as bad, so no stream stats are fetched for it.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Give the service the new playlist, keeping the track it is playing
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ( (audioService == null) || (newPlaylist == null) )
        {
            return;
        }

        // The service may not hold a playlist yet; then the new one is handed over without
        // carrying state across.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkLoaded();
            if (!servicePlaylist.matches(playlist))
            {
                // A service playlist whose id differs from the new one's belongs to another list,
                // and the service keeps it.
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }
                // Keeps the service on its current track: the service playlist's index is reused
                // if it still points at the service's current item; otherwise the new playlist is
                // searched by item and then by URL.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if ( (trackIndex == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) )
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        trackIndex = newPlaylist.indexOf(serviceItem);
                        if (trackIndex == -1)
                        {
                            trackIndex = newPlaylist.indexOf(serviceItem.url);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }
                // An index of -1 or one outside the new list leaves the new playlist's own current
                // index as it was.
                if (newPlaylist.isValidIndex(trackIndex))
                {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // Copies the service's real playback state so the UI and the saved state match what is
            // playing.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        // The service's player type is set to 3 every time this activity hands it a playlist.
        audioService.playerType = 3;
    }

    /**
     * Stop blinking the elapsed time and show it
     */
    private void stopBlinking()
    {
        // Also forces the time visible, since the blink runnable may have left it hidden.
        if ( (blinkTimer != null) && (timeCurrentView != null) )
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blink the elapsed time while paused
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up lazily and may not exist in the inflated controls layout, so
        // it is null-checked.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder holds a reference to the service; the result is checked for null below
            // before use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Returns early unless the service is playing this activity's playlist.
            refreshPlaybackUi();

            // blink the time if paused
            if ((audioService != null) && isPlayingPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if ( (playlist != null) && (audioService != null) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Always false here, so caching is switched off whenever this activity hands over
                // or adopts a playlist.
                boolean fromNotification = false;
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(fromNotification);
                }
                else
                {
                    // When the lists match, the activity adopts the service's instance so both
                    // share one object and the adapter shows the service's current index and
                    // state.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(fromNotification);

                        // javadoc says getAdapter() can be null
                        PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // play the requested track, or the first one on a fresh start
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // On a fresh launch the first track plays only if nothing is playing, or the
                    // service is paused on a different list, so reopening does not interrupt
                    // playback.
                    boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatchesService))  // user has selected a different playlist
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // audioService keeps its value; with serviceBound false the next playTrack binds
            // again.
            serviceBound = false;
        }
    };

    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioCacheBound = true;

            // Merges the shared cache file first, then selects this activity's own cache file.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Radio107703_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            // Drops the listener along with the service so no callback reaches a disconnected
            // cache.
            cacheListener = null;
        }
    };

    /**
     * Each tick applies the current timeVisible value and then flips it, so the time view
     * alternates between visible and invisible while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and re-posts itself every 1000 ms
     * while the service is playing; once playback stops the chain ends.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // get actual seek position here which may differ from intent
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means there is no position yet (preparing or buffering), so
                    // the time reads "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The reschedule is posted on whichever view exists: the seek bar if
                        // present, otherwise the time view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    // get actual seek position here which may differ from intent
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        String timeText = TimeFormatter.format(seekPosition);
                        setTimeText(timeText);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Update the time elapsed
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            // Looked up once and cached; onStop does not clear it.
            timeCurrentView = (TextView) findViewById(R.id.time_current);  // save for later use
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Play the chosen track
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            // The current index is set before the lookup so the playlist and adapter agree on the
            // chosen track even when playback cannot start.
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();  // javadoc says getAdapter() can be null
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(itemIndex);
        }

        // Without an adapter item or a bound service nothing is started, although the playlist's
        // current index has already moved.
        if ((audioItem == null) || (audioService == null))
        {
            return;
        }

        // give service the updated list for repeat mode to work properly

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setCachingEnabled(false);  // app is running, so user is actively launching a track

        Class<?> audioServiceClass = audioService.getClass();
        // The play action comes from the service itself and is sent with the track index as an
        // extra.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioServiceClass);
        playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", itemIndex);
        startService(playIntent);

        // Nulling the cached title view makes refreshPlaybackUi, which sets the title only when
        // that reference is null, fetch the new now-playing text.
        trackTitleView = null;

        // If the service is not bound yet, it is bound with the same intent and onServiceConnected
        // refreshes the UI; otherwise the UI refreshes at once.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * Return a user-readable name for the specified type of sound file:
     * ringtone, notification, etc.
     */
    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types are accepted; any other value throws, so callers
        // pass only those constants.
        int nameId = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(nameId);
        return name;
    }

    /**
     * Return the name of the event sent to analytics by this activity.
     */
    private static String getEventName()
    {
        // Produces "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Fill in the info for the playlist from the language resource files for
     * the current language.
     */
    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays, using
        // the template handed over below, and to save it afterwards; the answer is
        // PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the refresh spinner.
        Intent expandIntent = new Intent("com.fenvanix.japanese.Radio107703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107703_PlaylistManager.class);
    	
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.basePath = "Radio107703/radio_playlist_480839_504518_107703";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives a playlist built directly from
        // resources.
        builder.id = getClass().getName();
        
        // The template is handed to the manager through a static setter before the expand intent
        // is sent.
        Radio107703_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107703_track_files);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107703_track_titles);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107703_track_descriptions);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107703_track_types);
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107703_playlist.json");
        expandIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Spins the refresh item, or records the request if the menu is not built yet.
        startRefreshProgress();
    }

    /**
     * Update the list of tracks for the user to pick
     */
    private void refreshPlaylistUi()
    {
        // audioList is null until onCreate finds the RecyclerView.
        if (audioList == null)
        {
            return;
        }
        // The first call creates the adapter, with this activity as both click and context-menu
        // listener; later calls only swap in the new playlist.
        if (audioList.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107703);
            audioList.setAdapter(adapter);
        }
        else
        {
            // javadoc says getAdapter() can be null
            PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences; listIndex is written by savePlaybackState and defaults to
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // the list might have scrolled, so scroll to where we were
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ( (playlist != null) && (audioService != null) )
        {
            // Start the requested track, or the first track on a fresh start
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistMatchesService))  // user has selected a different playlist
                {
                   playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistMatchesService))  // user has selected a different playlist
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Get the preferences shared by the audio activities
     */
    private SharedPreferences getAudioPreferences()
    {
        // One preferences file shared by the audio activities, so shuffle and repeat choices carry
        // over between them.
        return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.Order getPlaylistMode()
    {
        // The saved mode wins; without one, the current playlist's order is used, then the
        // service's, then SEQUENTIAL. Playlist.Order.valueOf throws IllegalArgumentException if
        // the saved string names no constant.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.Order order = (savedMode != null) ? Playlist.Order.valueOf(savedMode) : null;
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

    /**
     * Remember where we are in the list
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        // First fully visible row; NO_POSITION (for example with an empty list) is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }

        // Besides the list position, the playback state name and current track index of the
        // playlist are written when one exists.
        editor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Returns true if audio playback is active for this playlist
     */
    private boolean isPlayingPlaylist()
    {
        // False without a service or a playlist; otherwise true when this playlist matches the one
        // the service holds.
        return (audioService != null) && (playlist != null)
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * As of API 23, we have to check with the user to see if we should
     * be allowed to write to system settings.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 (M) the permission is granted at install time, so true is returned.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    private boolean hasPhoneService()
    {
        // A missing telephony service counts as having a phone; PHONE_TYPE_NONE returns false,
        // which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null)
        {
            return true;
        }
        else
        {
            int phoneType = telMgr.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    /**
     * Start animating the refresh button
     */
    private void startRefreshProgress()
    {
        // Expands the refresh item's action view to spin it; with no item yet, refreshSpinning
        // remembers the request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = (refreshMenuItem == null);
    }

    /**
     * Stop animating the refresh button
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Update visual cues that can be modified elsewhere
     */
    private void refreshPlaybackUi()
    {
        // Nothing is updated unless the service is playing this activity's playlist, so another
        // list's playback never changes this screen.
        if ( (audioService == null) || !isPlayingPlaylist() )
        {
            return;
        }

        if (audioService.hasCurrentTrack())
        {
            // The title is set only when the cached view reference is null; otherwise
            // NOW_PLAYING_TEXT_CHANGED broadcasts keep it up to date.
            if (trackTitleView == null)
            {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int timeElapsed = audioService.getPosition();
            // A position of -1 is shown as "0:00".
            if (timeElapsed != -1)  // -1 if we're not playing; maybe prepping or buffering
            {
                String timeText = TimeFormatter.format(timeElapsed);
                setTimeText(timeText);
            }
            else
            {
                setTimeText("0:00");
            }

            // Starts the once-a-second progress updates while playing.
            if (audioService.isPlaying() && (timeCurrentView != null))
            {
                timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Update the cached playlist with any changes we've made to the list
     */
    private void savePlaylist()
    {
        // The current playlist goes to the manager through the static setter and the manager
        // writes it to the JSON file; the PLAYLIST_SAVED reply is ignored.
        Intent saveIntent = new Intent("com.fenvanix.japanese.Radio107703.PlaylistManager.action.SAVE", null, this, Radio107703_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107703_playlist.json");
        Radio107703_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showToast(String msg)
    {
        // Null or empty messages are ignored; one Toast is reused so a new message replaces the
        // text shown.
        if ( (msg != null) && (msg.length() > 0) )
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

    private void setPlaylistMode(Playlist.Order order, String toastMsg)
    {
        // The order is written to the activity's playlist, to the service's playlist (possibly the
        // same object) and to shared preferences, where getPlaylistMode reads it back by constant
        // name.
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

        if ( (toastMsg != null) && (toastMsg.length() > 0) )
        {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        // The mode goes to the service, to the activity's playlist and to shared preferences under
        // "REPEAT_MODE".
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( (toastMsg != null) && (toastMsg.length() > 0) )
        {
            showToast(toastMsg);
        }
    }

    /**
     * Color the music controls to match the toolbar. A text color of -1
     * means the color is taken from the toolbar theme.
     */
    private void applyToolbarTheme(int textColor)
    {
        // A text color of -1 is taken from the resolved toolbar theme; if no theme resolves (0),
        // the previous toolbarTextColor stays.
        if (textColor == -1)
        {
            int themeResId = ThemeUtils.resolveToolbarTheme(this,
                R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                toolbarTextColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }

        // The accent defaults to the text color and is replaced by the theme's alternate tint when
        // a theme resolves.
        toolbarAccentColor = toolbarTextColor;
        int themeResId = ThemeUtils.resolveToolbarTheme(this,
                R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            toolbarAccentColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, themeResId), toolbarTextColor);
        }

        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            // SRC_IN keeps each icon's shape and replaces its color with the toolbar text color.
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarTextColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
        {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the selected track as the specified type of sound file:
     * ringtone, notification, etc.
     */
    private void setItemAsSound(int itemNumber, int type)
    {
        // Checks run in order (external storage mounted, playlist present, valid index, not a
        // stream, a phone for ringtones); each failure shows a long toast and returns.
        String diskState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(diskState))
        {
            String typeName = getSoundTypeName(type);
            String cantSetSoundMsg = getString(
                    R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, cantSetSoundMsg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null)
        {
            // An invalid index leaves the item null, which ends in the
            // error_could_not_get_selected_item toast.
            if (playlist.isValidIndex(itemNumber))
            {
                audioItem = playlist.getItem(itemNumber);
            }
        }
        else
        {
            String cantSetSoundMsg = getString(R.string.error_no_playlist);
            Toast.makeText(this, cantSetSoundMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null)
        {
            if (audioItem.type.isStream())  // radio stream
            {
                String typeName = getSoundTypeName(type);
                String cantSetSoundMsg = getString(
                        R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, cantSetSoundMsg, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE) )
            {
                String cantSetRingtoneMsg = getString(
                        R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, cantSetRingtoneMsg, Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService does the copying and registering, receiving the item, the
            // playlist folder and the RingtoneManager type; its result is broadcast back to
            // SetRingtoneReceiver.
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        }
        else
        {
            String cantSetSoundMsg = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, cantSetSoundMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int itemNumber)
    {
        // Negative positions are ignored.
        if (itemNumber < 0)
        {
            return;
        }
        playTrack(itemNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu of a track row.
     */
    @Override
    public final void populateItemContextMenu(ContextMenu menu, int itemNumber)
    {
        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected decodes both. Group 6 is track info and groups 1 to 4 are
        // ringtone, notification, alarm and share.
        if ((playlist != null) && playlist.isValidIndex(itemNumber))
        {
            AudioItem item = playlist.getItem(itemNumber);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns an item for the row.
                menu.add(6, itemNumber, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);    
            }

            // A ringtone entry also requires a phone, as setItemAsSound would refuse it anyway.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, itemNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, itemNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, itemNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string is used as the analytics title.
        return getString(R.string.Radio107703_activity_title);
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
        return parentHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission; if settings are now
        // writable the pending request continues into the storage permission check, otherwise it
        // is forgotten.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ( (permissionType != -1) && (pendingItemIndex != -1) )
                {
                    setAsSoundWithPermission(permissionType, pendingItemIndex);
                }
            }
            else
            {
                permissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Save info about where we are in the UI
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list position and playback state so refreshPlaylistUi can scroll back.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The user might have changed playback in the Preferences activity
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is still connecting.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;

            // Binds with a START intent carrying player type 3; the connection callback hands over
            // the playlist.
            Intent createIntent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
            createIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
            bindService(createIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null because onStop unregisters and nulls them, so each
        // register pairs with one unregister; they go through LocalBroadcastManager, which relies
        // on localBroadcaster set in onCreate.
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
	    			localBroadcaster.registerReceiver(audioServiceReceiver, filter);
	    		}
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
	    		setRingtoneReceiver = new SetRingtoneReceiver();
	    		if (setRingtoneReceiver != null)
	    		{
	    			localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
	    		}
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
	    		playlistManagerReceiver = new PlaylistManagerReceiver();
	    		if (playlistManagerReceiver != null)
	    		{
	    			localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
	    		}
        }

        // Catches up with playback changes that happened while the receivers were unregistered.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The cache file is updated only for expandable playlists and only while the manager is
        // not already saving or expanding.
        if (playlistExpandable && !Radio107703_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();  // update the playlist cache file
        }

        if (cacheSyncTask != null)
        {
            // Cancelling makes CacheSyncTask's loop stop at its next isCancelled check and skip
            // the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when a bind was started but not yet connected.
        if ( serviceBound || serviceBinding )
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int textColor)
    {
        // -1 means the swatch has no background color, so the controls keep theirs.
        if (bkgndColor != -1)
        {
            toolbarColor = bkgndColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Needed before onStart registers the receivers through it.
            localBroadcaster = LocalBroadcastManager.getInstance(this);

            int titleId = R.string.Radio107703_activity_title;
            setToolbarTitle(titleId);

            // The stub is replaced by the radio controls layout; NO_ID keeps the inflated root's
            // own id, so later lookups by R.id.music_controls find the inflated layout.
            ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
            if (musicControlsStub != null)
            {
                musicControlsStub.setLayoutResource(R.layout.radio_controls);
                musicControlsStub.setInflatedId(View.NO_ID);
                View musicControlsView = musicControlsStub.inflate();
                if (musicControlsView == null)
                {
                    musicControlsStub.setVisibility(View.GONE);
                }
            }

            // Play, pause and stop route their clicks to onClick.
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);  // save for later use
            }
            if (playButton != null)
            {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);  // save for later use
            }
            if (pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }

            if (stopButton == null)
            {
                stopButton = (ImageButton) findViewById(R.id.stop);  // save for later use
            }
            if (stopButton != null)
            {
                stopButton.setOnClickListener(this);
            }

            audioList = (RecyclerView) findViewById(R.id.recycler);
            // setHasFixedSize lets the list skip relayout of its own size when the adapter
            // changes.
            audioList.setHasFixedSize(true);  // performance optimization

            layoutManager = new LinearLayoutManager(this);
            audioList.setLayoutManager(layoutManager);

            if (stationIndex == -1)
            {
                stationIndex = StationInfo.getStationId(this);
            }

            boolean getTrackInfo = false;
            // Restores dialog and toolbar state after recreation; a saved pending track item means
            // a track info fetch was running.
            if (savedInstanceState != null)
            {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
                getTrackInfo = (pendingTrackItem != null);

                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                {
                    setTrackTitle(statusText);
                }

                refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            boolean isFromNotification = false;
            Intent activityIntent = getIntent();
            if (activityIntent != null)
            {
                // A notification launch or a recreation turns off the fresh-start auto-play of the
                // first track.
                autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
                isFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
            }

            autoPlayPending = (savedInstanceState == null) && !isFromNotification;

            // If the manager is already loading or expanding, its broadcast will deliver the
            // playlist; otherwise this decides between the manager and the resource arrays.
            if (!Radio107703_PlaylistManager.isLoadingOrExpanding(this))
            {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107703_track_types, R.array.Radio107703_track_files);
                if (playlistExpandable)
                {
                    needRefresh = true;
                    // Age 0 when a track info dialog is being restored, otherwise 86400000 ms (24
                    // hours).
                    long ageMillisec = ((showingTrackInfo || getTrackInfo) ? 0 : 86400000L);
                    loadPlaylist(ageMillisec);
                }
                else
                {
                    // build the playlist straight from the resources
                    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                    builder.basePath = "Radio107703/radio_playlist_480839_504518_107703";
                    // withResources reads the file, title, description and type arrays; the
                    // playlist is then shown at once without the manager.
                    builder = builder.withResources(this, R.array.Radio107703_track_files,
                            R.array.Radio107703_track_titles,
                            R.array.Radio107703_track_descriptions,
                            R.array.Radio107703_track_types);
                    builder.source = Playlist.PlaylistSource.AUTOMATIC;
                    builder.order = getPlaylistMode();
                    builder.repeatMode = Playlist.RepeatMode.OFF;
                    builder.id = getClass().getName();
                    playlist = builder.build();
                    refreshPlaylistUi();
                }
            }
            else
            {
                // When restoring, the saved playlistExpandable is kept; only a fresh start
                // recomputes it.
                if (savedInstanceState == null)
                {
                    playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107703_track_types, R.array.Radio107703_track_files);
                    needRefresh = playlistExpandable;  // user can refresh an expandable playlist
                }
                // Resumes the refresh spinner while an expansion is still running.
                if (Radio107703_PlaylistManager.isExpanding(this))
                {
                    startRefreshProgress();
                }
            }
            
            // Volume keys adjust the music stream on this screen.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // ads
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.loadInto(this, linearLayout);

            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                displayRotation = display.getRotation();
            }

            // -1 takes the text color from the toolbar theme.
            applyToolbarTheme(-1);

        }

        @Override
        protected Dialog onCreateDialog(int id)
        {
            Dialog dialog;
            // Id 3 is the progress dialog shown while info is fetched, id 2 the info dialog
            // itself; any other id goes to the superclass.
            switch (id)
            {
                case 3:  // track info progress
                    ProgressDialog pd = new ProgressDialog(this);
                    String generating = getString(R.string.getting_track_info);
                    pd.setMessage(generating);
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the fetch and discards the dialog so it is rebuilt
                            // next time; with no task running nothing happens.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = pd;
                    break;

                case 2:  // track info
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Inflated once per created dialog and kept in a field so onPrepareDialog and
                    // onSaveInstanceState reach its views.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            });

                    AlertDialog dialog0 = dialogBuilder.create();
                    dialog = dialog0;
                    break;

                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }

            return dialog;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.radio_list_options_menu, menu);

            MenuItem shareItem;
            // The share item is forced into the toolbar with its icon; with shareVisible false it
            // is removed from the menu.
            if (shareVisible)
            {
                shareItem = menu.findItem(R.id.share);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            else
            {
                menu.removeItem(R.id.share);
            }

            // The refresh item stays only for expandable playlists; a spin requested before the
            // menu existed starts now.
            if (needRefresh)
            {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (refreshSpinning)
                {
                    startRefreshProgress();
                }
            }
            else
            {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        public void onDelayedAdLoad()
        {
            // Loads the ad into the content ad layout once the delayed load fires.
            super.onDelayedAdLoad();
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.loadInto(this, linearLayout);
        }

        @Override
        protected void onDestroy()
        {
            // The fetch is cancelled so its callback finds nothing pending.
            if (pendingTask != null)
            {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            pendingTrackItem = null;

            if (blinkTimer != null)
            {
                // Stops the blink timer so its runnable no longer toggles the time view.
                blinkTimer.stop();
            }

            audioService = null;

            super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean handled = false;
            // The shuffle items leave handled false, so after changing the order the superclass
            // also sees them.
            switch (item.getItemId())
            {
                case R.id.shuffle_mode_on:
                    setPlaylistMode(Playlist.Order.SHUFFLE, null);
                    break;

                case R.id.shuffle_mode_off:
                    setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
                    break;

                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                case R.id.repeat_mode_off:
                    if (playlist != null)
                    {
                        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null)
                    {
                        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null)
                    {
                        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, null);
                        handled = true;
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Class<?> audioServiceClass = audioService.getClass();
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioServiceClass);
                        startService(stopIntent);
                    }
                    handled = true;
                    break;

                // Prefers the service's now-playing text unless it is the no_track placeholder and
                // appends a shareable URL; with no current service track it builds the text from
                // the playlist's current item; an empty result falls back to the station name.
                case R.id.share:
                    String listeningTo = "";
                    if ( (audioService != null) && audioService.hasCurrentTrack() )
                    {
                        String title = audioService.getNowPlayingText();
                        if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) )
                        {
                            listeningTo = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ( (audioItem != null) && audioItem.hasShareableUrl() )
                        {
                            if (listeningTo.length() > 0)
                            {
                                listeningTo += " ";
                            }
                            String shoutcast = audioItem.url;
                            listeningTo += shoutcast;
                        }
                    }
                    else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = buildNowPlayingText(currentItem);
                    }

                    if (listeningTo.length() == 0)  // use station name
                    {
                        listeningTo = getString(R.string.listening_to, StationInfo.getStationName(this, stationIndex));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(shareIntent);
                    handled = true;
                    break;

                case R.id.refresh:
                    // Saves the list position before expansion replaces the playlist.
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
            }

            // Unhandled items go to the superclass, whose result is returned when true.
            if (!handled)
            {
                boolean itemHandled = super.onOptionsItemSelected(item);
                if (itemHandled)
                {
                    return true;
                }
            }
            return handled;
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
            super.onPrepareDialog(id, dialog);
            if (id == 2)  // track info
            {
                // The view is filled only while the dialog is meant to be showing.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // A null or empty title shows the track_has_no_title string.
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    showInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                            trackInfoView.findViewById(R.id.artist_line),
                            (TextView) trackInfoView.findViewById(R.id.artist_text),
                            trackInfoArtist);
                    showInfoSection(trackInfoView.findViewById(R.id.album_heading),
                            trackInfoView.findViewById(R.id.album_line),
                            (TextView) trackInfoView.findViewById(R.id.album_text),
                            trackInfoAlbum);
                    showInfoSection(trackInfoView.findViewById(R.id.year_heading),
                            trackInfoView.findViewById(R.id.year_line),
                            (TextView) trackInfoView.findViewById(R.id.year_text),
                            trackInfoYear);
                    showInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                            trackInfoView.findViewById(R.id.shoutcast_line),
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text),
                            trackInfoShoutcast);

                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showInfoSection(trackInfoView.findViewById(R.id.description_heading),
                            trackInfoView.findViewById(R.id.description_line),
                            descriptionView,
                            trackInfoDescription);
                    // The scroll position is restored only when a description is shown.
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0)
                            && (descriptionView != null) )
                    {
                        // restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the current dialog setup has
                            // finished.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            else if (id == 3)  // track info progress
            {
                // A final local copy lets the listeners below use the item after the field is
                // cleared.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    // Streams get server stats unless their URL equals the last bad one, in which
                    // case the info shows at once without stats.
                    if (trackItem.type.isStream())
                    {
                        if (isNotLastBad(trackItem.url))
                        {
                            pendingTrackItem = trackItem;
                            StreamInfoTask statsTask = new StreamInfoTask(new StreamInfoListener()
                            {
                                @Override
                                public void onStreamInfoReceived(ShoutcastStats stats)
                                {
                                    showTrackInfo(trackItem, stats);
                                }
                            });
                            pendingTask = statsTask;
                            // The stream task reports to onStreamInfoReceived, which shows the
                            // dialog via showTrackInfo.
                            statsTask.execute(new String[] {trackItem.url});
                            return;
                        }
                        showTrackInfo(trackItem, ShoutcastStats.empty());
                        return;
                    }

                    pendingTrackItem = trackItem;
                    TrackInfoListener metadataListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfoReceived(final String artist, final String title,
                                final String album, final int year)
                        {
                            // Pending state is cleared before posting so a save in between does
                            // not restart the fetch.
                            pendingTask = null;
                            pendingTrackItem = null;
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // An empty or null title falls back to the playlist title; a
                                    // year of 0 or less becomes "" and hides the year section.
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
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
                        public void onError()
                        {
                            // On error the dialog shows the playlist title and description only.
                            onTrackInfoReceived(null, null, null, 0);
                        }

                    };

                    // Asset tracks are read from the APK; example: folder "music" and url "a.mp3"
                    // open "music/a.mp3", and an empty folder opens "a.mp3".
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        pendingTask = assetTask;
                        try
                        {
                            String fileName = trackItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then shows the info without metadata.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other track has its metadata read from its URL.
                    UrlInfoTask streamTask = new UrlInfoTask(metadataListener);

                    pendingTask = streamTask;
                    streamTask.execute(new String[] {trackItem.url});
                    return;
                }

                // With no pending item the progress dialog is simply removed.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }

        /**
         * Show one heading/line/text group of the track info dialog, or hide
         * it if there is no text
         */
        private void showInfoSection(View heading, View line, TextView textView, String text)
        {
            // A null or empty text hides the heading, line and text with GONE so they take no
            // space; otherwise all three are shown.
            if ( (text != null) && (text.length() > 0) )
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
            return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types used as codes; on a grant the pending track is
        // set as that sound, and a denial does nothing.
        switch (requestCode)
        {
            case 1:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, even for codes passed to the
        // superclass.
        permissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        // Saving the pending item lets onCreate detect an unfinished fetch.
        if (pendingTrackItem != null)
        {
            out.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog only while it shows; otherwise the key
        // is not written and restore uses 0.
        if (showingTrackInfo && (trackInfoView != null) )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload: EXPANDED status expands again and SAVED reloads the
        // cache with a 24-hour age.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio107703_PlaylistManager.readStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change before the superclass returns its retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handle a selection from the context menu of a track row. Every group
     * handled here returns true, whether the action succeeded or not.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index, so -1 means the entry is not one of this activity's
        // rows.
        int itemNumber = item.getItemId();
        if (itemNumber == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Setting the pending item before showDialog(3) lets onPrepareDialog start the fetch
            // for it.
            case 6:  // track info
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemNumber);
                    if (track != null)
                    {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                return true;

            case 1:  // ringtone
                if (ringtoneAllowed)
                {
                    // If settings are writable, the flow continues to the storage permission;
                    // otherwise the settings screen is requested first and onActivityResult
                    // resumes it.
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(1, itemNumber);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemNumber);
                    }
                }
                return true;

            case 2:  // notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(2, itemNumber);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemNumber);
                    }
                }
                return true;

            case 3:  // alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(3, itemNumber);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemNumber);
                    }
                }
                return true;

            case 4:  // share
                // Shares the row's track text, or the station name when that text is empty.
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemNumber);
                        if (track != null)
                        {
                            String listeningTo = buildNowPlayingText(track);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, StationInfo.getStationName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                // True is returned whether or not a share started.
                return true;

            // Download and play: only downloadable, non-stream tracks qualify.
            case 11:  // download and play
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemNumber);
                    if ( (track != null) && track.isDownloadable() && !track.type.isStream() )
                    {
                        // With flags 0, getService returns an existing PendingIntent when the
                        // intent matches and the request code is the same, and extras are not
                        // compared. So each PendingIntent here takes a code from
                        // RequestCodeGenerator.next().
                        int requestCode = RequestCodeGenerator.next();
                        Playlist current = playlist;
                        String title = track.title;
                        // The play intent names the track index, player type, playlist id, manager
                        // prefix and title, plus a PendingIntent that loads this playlist's JSON
                        // file.
                        Intent playIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", itemNumber);
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                        if (current != null)
                        {
                            playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107703_PlaylistManager.getActionPrefix());
                        if ( (title != null) && !title.isEmpty() )
                        {
                            playIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio107703_PlaylistManager.createLoadIntent(this, "Radio107703_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the play PendingIntent to
                            // it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.url, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent =
                                    new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:  // download
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemNumber);
                    // Plain download: a bound cache service downloads only if missing; otherwise a
                    // DOWNLOAD intent with AUTOPLAY false is sent.
                    if ( (track != null) && track.isDownloadable() && !track.type.isStream() )
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadIfMissing(track.url);
                            return true;
                        }
                        Intent downloadIntent =
                            new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:  // cancel download
                // Cancelling a download needs the bound cache service.
                if ( (playlist != null) && (audioCacheService != null) )
                {
                    AudioItem track = playlist.getItem(itemNumber);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:  // play
                playTrack(itemNumber);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service plays.
            case 16:  // pause
                if ( (audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber) )
                {
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;

            case 17:  // stop
                if ( (audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber) )
                {
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;

            case 18:  // rewind to the start
                if ( (audioService != null) && (playlist != null) )
                {
                    boolean changed = false;
                    // The current track is cleared from the service and its progress reset; for
                    // any other row only the stored progress is reset, which needs the cache
                    // service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber))
                    {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.clearCurrentTrack();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItem(itemNumber).url, 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItem(itemNumber).url, 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        // Redraws the rows so progress indicators update.
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:  // delete from cache
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemNumber);
                    if (track != null)
                    {
                        // Deletes through the bound cache service, or sends a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(track.url);
                            return true;
                        }
                        Intent deleteIntent =
                            new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            String toastMsg;
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Class<?> audioServiceClass = audioService.getClass();
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioServiceClass);
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Class<?> audioServiceClass = audioService.getClass();
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioServiceClass);
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Class<?> audioServiceClass = audioService.getClass();
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioServiceClass);
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist it moves to the previous track; otherwise
                // only the displayed selection moves and the list redraws.
                if (isPlayingPlaylist())
                {
                    Class<?> audioServiceClass = audioService.getClass();
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioServiceClass);
                    startService(prevIntent);
                }
                else if (playlist != null)  // if we are just showing it in the selector
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = audioList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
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
                    Class<?> audioServiceClass = audioService.getClass();
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioServiceClass);
                    startService(nextIntent);
                }
                else if (playlist != null)  // if we are just showing it in the selector
                {
                    // Moves the local selection only, with MANUAL as the advance reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = audioList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.Order order = getPlaylistMode();
                if (order == Playlist.Order.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newRepeatMode;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each.
                switch (repeatMode)
                {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, toastMsg);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, toastMsg);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastMsg = getString(R.string.repeat_is_off) ;
                        setRepeatMode(newRepeatMode, toastMsg);
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart; every broadcast is ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
                intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, which valueOf requires.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    // Preparing sets the service's title, shows pause, stops blinking and resets
                    // the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);

                        break;

                    case Playing:
                        refreshPlaybackUi();  // sets title and time and starts progressRunnable

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // Stopped resets progress and clears the title unless it already shows the
                        // no_track placeholder.
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        // do nothing
                        break;
                }

                // Rows are redrawn after every state change so per-track playback indicators
                // match.
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; a non-empty text while stopped, with a
                // title that is not the placeholder, clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ( (audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track)) )
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and updates the seek bar when present and
                    // the time in every case.
                    int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
            }
            else if ("com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do here
            }
            else if ("com.fenvanix.japanese.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title.
                String message = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings the cache state of each track in line with the settings and
     * with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs; doInBackground reads the activity's playlist and
         * services on a worker thread.
         */
        Radio107703 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshUi = false;
            if ( (currentPlaylist != null) && (activity.audioCacheService != null) )
            {
                // downloadingEnabled, from isCachingAllowed, decides whether cached files count;
                // playingEnabled, from isAutoDownloadEnabled, decides whether queued tracks are
                // downloaded.
                boolean downloadingEnabled = CacheSettings.isCachingAllowed();
                boolean playingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // current item, and the isServicePlaylist checks below keep every track from
                    // counting as current.
                    AudioItem serviceAudioItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass so a cancel from onStop ends the loop
                    // early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String url = audioItem.url;

                        boolean isCurrentTrack = audioItem.isSameAs(serviceAudioItem);

                        if (activity.audioCacheService.contains(url))
                        {
                            CacheItem metadata = activity.audioCacheService.getItem(url);
                            // A pinned track stays marked downloaded only while caching is allowed
                            // and its file exists; otherwise the mark is removed.
                            if (metadata.pinned)
                            {
                                if (!(downloadingEnabled && activity.isFileCached(metadata.filePath)))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refreshUi = true;
                                }
                            }
                            else if (metadata.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unpinned DOWNLOADED track is re-marked downloaded if its file
                                // still exists, otherwise reset to NONE.
                                if (downloadingEnabled && activity.isFileCached(metadata.filePath))
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                refreshUi = true;
                            }

                            CacheItem.CacheState cacheState = metadata.state;
                            // Queued tracks download when auto-download is on; a PLAYING or
                            // STREAMING mark on any track other than the service's current one
                            // becomes STOPPED.
                            if (playingEnabled && (cacheState == CacheItem.CacheState.QUEUED) )
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isStream())
                                {
                                    activity.audioCacheService.downloadIfMissing(audioItem.url);
                                }
                            }
                            else if ( ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isServicePlaylist || !isCurrentTrack) )
                            {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                refreshUi = true;
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while playing
                        // and PAUSED while paused.
                        if ( isServicePlaylist && isCurrentTrack )
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                refreshUi = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                refreshUi = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded marks are reconciled; play states are
                    // left untouched.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String url = audioItem.url;
                        if (activity.audioCacheService.contains(url))
                        {
                            CacheItem metadata = activity.audioCacheService.getItem(url);
                            if (metadata.pinned)
                            {
                                if (downloadingEnabled && activity.isFileCached(metadata.filePath))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (metadata.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (downloadingEnabled && activity.isFileCached(metadata.filePath))
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshUi = true;
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any state changed and the list needs
            // redrawing.
            return new Boolean(refreshUi);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshUi = (Boolean) result;

            // A cancelled task, an unchanged state or a missing list skips the redraw.
            if (!isCancelled() && refreshUi && (activity.audioList != null))
            {
                RecyclerView.Adapter adapter = activity.audioList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old playlist.
                boolean currentPlaylist = (audioService != null)
                        && ( (audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = getPlaylistMode();
                Playlist loaded = Radio107703_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // The loaded playlist gets repeat OFF and the saved or derived order before it
                    // is synced with the service, shown and saved.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistUi();

                    savePlaylist();

                    // If the old playlist was the service's, the service gets the new instance.
                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // blink the time if paused
                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable cache, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the load case but without saving, since the expand request asked the
                // manager to save; the spinner stops in either case.
                boolean currentPlaylist = (audioService != null)
                        && ( (audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = getPlaylistMode();
                Playlist loaded = Radio107703_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistUi();

                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();

            }
            else if ("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do here
            }
            else if ("com.fenvanix.japanese.Radio107703.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only an expansion error stops
                // the spinner.
                String statusId = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
                if (statusId != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
