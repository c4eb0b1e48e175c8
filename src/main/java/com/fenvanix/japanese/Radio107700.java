/*
 * Runs one radio screen: it lists a playlist's tracks, sends play, pause, stop and seek-related
 * commands to AudioService, and redraws its controls from the local broadcasts that service sends
 * back. The playlist comes from one of two paths. It is built at once from resource arrays, or it
 * is loaded or expanded by Radio107700_PlaylistManager, which replies through
 * PlaylistManagerReceiver. The playlist, audioService and cacheService fields are shared by every
 * callback, and most methods check them for null. onStart binds the audio service and registers
 * the three receivers, and onStop undoes both. Context-menu actions chain through permission
 * dialogs using pendingType and pendingIndex.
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
 * The three interfaces route user input. onClick handles the control-bar buttons, onItemClick
 * handles a tap on a playlist row, and populateItemContextMenu builds the long-press menu that
 * onContextItemSelected then decodes.
 */
public class Radio107700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * -1 means not yet resolved; onCreate fills it from StationInfo. It names the station in share
   * text when no track text is available.
   */
  int stationId = -1;
  private int toolbarColor;
  /**
   * The context-menu sound type (1 ringtone, 2 notification, 3 alarm, matching the switches
   * below), kept while permission dialogs or the system settings screen are open. -1 means nothing
   * is pending, and every outcome resets it to -1.
   */
  private int pendingType = -1;
  /**
   * The playlist row paired with pendingType. It is also reused as the sound type's position when
   * onRequestPermissionsResult or onActivityResult resumes the request.
   */
  private int pendingIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused so that fast shuffle or repeat toggles replace the shown text instead
   * of queuing several toasts.
   */
  private Toast toast = null;

  private static boolean firstRun = true;
  /**
   * Only an initial value; applyColors overwrites it from the toolbar theme or from the colour
   * passed in by onToolbarSwatchReady.
   */
  private int textColor = -536870913;
  private int highlightColor = -536870913;


  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
   * as "StatusText" and shown again in onCreate. The receivers compare it with the no_track
   * string.
   */
  private String statusText;

  /**
   * Set in onServiceConnected and cleared in onStop or onServiceDisconnected.
   */
  private boolean serviceBound = false;
  /**
   * True from the bindService call until onStop. Together with serviceBound it stops onStart from
   * binding twice, and it lets onStop unbind a connection that has not reported back yet.
   */
  private boolean serviceBinding = false;
  /**
   * Taken from the binder in onServiceConnected. It stays null until then and is cleared in
   * onDestroy.
   */
  private AudioService audioService;
  private boolean cacheBound;
  /**
   * Set by cacheConnection. When it is null, download and delete requests go to AudioCacheService
   * as intents instead of direct calls.
   */
  private AudioCacheService cacheService;

  /**
   * These flags decide which entries populateItemContextMenu adds; showShareMenu instead controls
   * the toolbar share action.
   */
  private boolean showRingtone = false;
  private boolean showNotification = false;
  private boolean showAlarm = false;
  private boolean showShare = true;
  private boolean showShareMenu = true;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Obtained in onCreate, before onStart uses it to register the receivers.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Cancelled and dropped in onStop so that no reconciliation outlives the visible screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The content view of the track-info dialog (id 2). It is kept so that onPrepareDialog can fill
   * its children and onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * These trackInfo strings are the text the info dialog shows. showTrackInfo or MetadataListener
   * fill them, and they are saved in the bundle so the same dialog reappears after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * The item whose info is being fetched; it is non-null only while progress dialog 3 is active.
   * It is saved as a Parcelable so that a recreated activity knows a fetch was under way.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running fetch. Cancelling the progress dialog or destroying the activity cancels it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The URL of the last stream whose stats came back empty. It is written in the StatsListener
   * callback and read in onPrepareDialog, and volatile makes the write visible across threads.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays need expansion by the playlist manager. This drives the refresh
   * menu action, the save in onStop and the reload in onRestart.
   */
  private boolean playlistIsExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. updateAdapter or
   * onServiceConnected consumes it, after which it is false.
   */
  private boolean autoPlay;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item whose action view is expanded while the playlist is being expanded. It
   * is null when the menu has no refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * honours it once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the info dialog (id 2) is open. Its OK button or cancel clears it, and it survives
   * recreation through the bundle.
   */
  boolean showingTrackInfo;

  /**
   * The activity's own playlist. onServiceConnected may replace it with the service's instance
   * when both describe the same list, so that the two share one current index.
   */
  private Playlist playlist;
  private CacheLoader cacheLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean blinkVisible = false;

  /**
   * Created with the activity on the main thread, so the Runnables posted by the info listeners
   * run there and may touch views.
   */
  private final Handler handler = new Handler();

  /**
   * Static and therefore shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int rotation = -1;

  /**
   * Track index from the "AutoPlayTrack" intent extra, where -1 means none. It is consumed once by
   * updateAdapter or onServiceConnected.
   */
  private int autoPlayTrack = -1;

  private static String getEventName() {

    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isParentReachable() {

    // Delegates to the shared static checker with the key "material".
    return parentChecker.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {

    // The parent activities are listed in a string-array resource instead of in code.
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected boolean getHandleCustomWindowColor() {

    return false;
  }

  @Override
  protected void setContentView() {

    // Inflates the base layout; onCreate then swaps the radio control bar into its music_controls
    // ViewStub.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {

    return getString(R.string.Radio107700_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {

    return "Radio";
  }

  /**
   * Builds "title (artist, album, year) url" from whichever parts are non-empty, inside the
   * listening_to string. For example, title "Song", artist "A" and year "1999" give "Song (A,
   * 1999)" plus a space and the URL. With no title, only the URL is used; with neither, "" is
   * returned.
   */
  private String getNowPlayingText(AudioItem item) {

    String nowPlayingText = "";

    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        nowPlayingText = trackTitle;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // The separators are placed so that no part starts with a comma. For example, with no
        // artist, album "B" and year "2000", the text inside the brackets is "B, 2000".
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum) {
              nowPlayingText += ", " + album;
            }
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else {
            if (hasAlbum) {
              nowPlayingText += album;
              if (hasYear) {
                nowPlayingText += ", " + year;
              }
            } else {
              if (hasYear) {
                nowPlayingText += year;
              }
            }
          }
          nowPlayingText += ")";
        }

        if (item.hasShareableUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.url;
        }
      } else {
        // With no title the URL is used whether or not hasShareableUrl is true, so an item with a
        // URL never yields an empty string.
        String url = item.url;
        if (url != null && url.length() > 0) {
          nowPlayingText = item.url;
        }
      }
    }

    // Empty input stays empty rather than becoming a bare listening_to sentence, so callers can
    // test the length and fall back to the station name.
    String listeningText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

    return listeningText;
  }

  private void setAudioWithPermission(int type, int index) {

    // The request is stored before any dialog appears because the answer arrives later in
    // onRequestPermissionsResult, which reads pendingIndex to know which row to use.
    pendingType = type;
    pendingIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio107700.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                  default:
                    pendingType = -1;
                    pendingIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // The permission is already held, so the sound is set at once. A type other than 1 to 3 does
      // nothing here but still clears the pending request.
      switch (type) {
        case 1:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    // The request code is the sound type from setAudioWithPermission. An empty grantResults array,
    // as when the request is interrupted, counts as a denial.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared after every code, including those passed to super, so a stale row index can never be
    // applied by a later request.
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio107700_activity_title);

    // Puts the radio control bar into the layout. setInflatedId(View.NO_ID) leaves the inflated
    // root with its own id instead of giving it a new one.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up once and cached. Each is null-checked because a control layout may
    // leave one out.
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

    // Use this setting to improve performance if you know that changes in content
    // do not change the layout size of the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);


    // An id already set is kept; only the -1 default is replaced from StationInfo.
    if (stationId == -1) {
      stationId = StationInfo.getStationId(this);
    }

    // showingInfo is true when the info dialog was open or a fetch was in progress. In that case
    // the playlist load below passes a max age of 0 instead of 86400000 ms (24 hours).
    boolean showingInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingInfo = showingTrackInfo;
      // These bundle keys must match the ones written in onSaveInstanceState, or the restored
      // values come back null or false.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        showingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The last title is shown again before the service connects, so the control bar is not blank
      // after rotation.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");

    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Automatic playback happens only on a fresh start. Rotation (a saved bundle exists) or a tap
    // on the playback notification leaves the current playback alone.
    autoPlay = !(savedInstanceState != null || fromNotification);

    // If the manager is idle, there are two paths. An expandable list is loaded from its saved
    // JSON, and the result arrives through PlaylistManagerReceiver. Otherwise the playlist is
    // built synchronously from the resource arrays and shown at once.
    if (!Radio107700_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.needsExpansion(this, R.array.Radio107700_track_types, R.array.Radio107700_track_files);
      if (playlistIsExpandable) {
        // Static resource list: expand
        needRefreshAction = true;

        loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);

      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.basePath = "Radio107700/radio_playlist_480839_504518_107700";
        // The file, title, description and type arrays are read in parallel, so the nth entry of
        // each describes the same track.
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio107700_track_files,
            R.array.Radio107700_track_titles,
            R.array.Radio107700_track_descriptions,
            R.array.Radio107700_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.order = getOrder();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = this.getClass().getName();

        playlist = resourceExpander.build();
        updateAdapter();
      }
    } else {
      // Expanding static resource list.
      if (savedInstanceState == null) {
        // The flags are recomputed only on a fresh create; after recreation they were already
        // restored from the bundle. The manager's pending broadcast supplies the playlist once
        // onStart registers the receiver.
        playlistIsExpandable = Playlist.needsExpansion(this, R.array.Radio107700_track_types, R.array.Radio107700_track_files);
        needRefreshAction = playlistIsExpandable;
      }
      // The progress indicator is shown only for an expansion. A plain load is quick enough to
      // finish without it.
      if (Radio107700_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Allow activity to control device volume keys.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyColors to take the colour from the toolbar theme rather than from a toolbar
    // swatch.
    applyColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // When sharing is enabled the share action is always placed in the toolbar with its own icon;
    // otherwise the entry is removed.
    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry exists only for expandable playlists. If progress was requested before the
    // menu was built, it starts now that refreshItem can be expanded.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public final void populateItemContextMenu(ContextMenu menu, int position) {

    // The group id encodes the action and the item id encodes the row, which is how
    // onContextItemSelected decodes them. Groups used here: 6 info, 1 ringtone, 2 notification, 3
    // alarm and 4 share. An out-of-range position gets no entries.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the flag and telephony hardware, because setAsSound rejects
      // ringtones on devices without a phone.
      if (showRingtone && hasPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // The item id carries the row position set by populateItemContextMenu. An id of -1 marks an
    // item this screen did not create, so it is passed to super.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // The item is stored in gettingTrackInfo before showDialog(3), because onPrepareDialog for
      // the progress dialog reads that field to start the fetch.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            gettingTrackInfo = audioItem;
            showDialog(3);
          }
        }
        return true;
      case 1:
        if (showRingtone) {
          // The WRITE_SETTINGS grant is checked first. Without it, the system settings screen is
          // opened, and onActivityResult resumes with setAudioWithPermission, which then checks
          // storage permission.
          if (canWriteSettings()) {
            setAudioWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
          return true;
        }
        break;
      case 2:
        if (showNotification) {
          if (canWriteSettings()) {
            setAudioWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
          return true;
        }
        break;
      case 3:
        if (showAlarm) {
          if (canWriteSettings()) {
            setAudioWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
          return true;
        }
        break;
      case 4:
        if (showShare) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String nowPlayingText = getNowPlayingText(audioItem);
              // If the item has neither title nor URL, the share text falls back to "listening to"
              // plus the station name.
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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

      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Download-then-play applies only to downloadable non-stream items. For any other item
          // this case breaks out, and the method still returns true.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
            // Each PendingIntent gets its own request code from RequestCodeGenerator.next(). This keeps
            // the play and load PendingIntents distinct, so creating one does not replace the
            // other.
            int downloadRequestCode = RequestCodeGenerator.next();
            Playlist current = playlist;
            String name = audioItem.title;

            // Intent that starts playback once the download is done.
            Intent startIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", position);
            startIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
            if (current != null) {
              startIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", current.id);
            }
            startIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107700_PlaylistManager.getPrefix());
            if (name != null && !name.isEmpty()) {
              startIntent.putExtra("com.fenvanix.japanese.extra.TITLE", name);
            }

            // The start intent also carries a PendingIntent that loads this screen's saved
            // playlist JSON. The service that runs the start intent therefore has a way to rebuild
            // the playlist named by PLAYLIST_ID.
            Intent loadRequestIntent = Radio107700_PlaylistManager.createLoadIntent(this, "Radio107700_playlist.json");
            startIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), loadRequestIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, startIntent, 0);
            if (pendingIntent != null) {
              // With a bound cache service, the download is requested directly. Otherwise an
              // AudioCacheService DOWNLOAD intent with AUTOPLAY true carries the same
              // PendingIntent.
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true, pendingIntent);
              } else {
                Intent downloadServiceIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadServiceIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
                downloadServiceIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
                downloadServiceIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadServiceIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
            // The same as group 11 but without playback. The direct call uses downloadIfMissing,
            // and the intent fallback sets AUTOPLAY to false.
            if (cacheService != null) {
              cacheService.downloadIfMissing(audioItem.url);
            } else {
              Intent downloadServiceIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadServiceIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
              downloadServiceIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
              startService(downloadServiceIntent);
            }
            return true;
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; unlike download and delete, it has no intent
        // fallback.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.url);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop apply only when the service is playing this playlist and the row is its
        // current track. In any other case the method still reports the item as handled.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
          return true;
        }
        break;
      // Resets the row's saved progress to 0. If the row is the service's current track of this
      // playlist, the service's current track is also cleared. The list is redrawn only when
      // something changed, so progress bars update.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);

            audioService.clearCurrentTrack();

            if (cacheService != null) {
              cacheService.setProgress(playlist.getItem(position).url, 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getItem(position).url, 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Deletion works without a bound cache service by sending a DELETE intent with the
            // item's URL.
            if (cacheService != null) {
              cacheService.deleteCached(audioItem.url);
            } else {
              Intent deleteServiceIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteServiceIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
              startService(deleteServiceIntent);
            }
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Cases that break without acting still return true, so super never receives a group this
    // method claims.
    return true;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

    // The same click listener serves both buttons, and callers tell them apart by the which
    // argument. The cancel listener covers back presses and taps outside the dialog.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();

  }

  private void requestWriteSettingsPermission(int type, int index) {

    pendingType = type;
    pendingIndex = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system screen where the user grants WRITE_SETTINGS to this package;
                // the outcome comes back to onActivityResult as request code 50.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.fenvanix.japanese"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingIndex = -1;
                break;
              default:
                pendingType = -1;
                pendingIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch(requestCode) {
      case 50:
        // The settings screen's resultCode is ignored; the grant is checked directly with the
        // system. On success the stored request continues into the storage-permission step, and on
        // refusal it is discarded.
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            setAudioWithPermission(pendingType, pendingIndex);
          }
        } else {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void showToast(String text) {

    // Null or empty text shows nothing, so callers may pass an optional message.
    if (text == null || text.length() == 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  private void setOrder(Playlist.Order order, String toastMessage) {
    // Set current playlist order.
    if (playlist != null) {
      playlist.order = order;
    }

    // Set service's playlist order.
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (audioServicePlaylist != null) {
      audioServicePlaylist.order = order;
    }

    // Save playlist order to preferences.
    SharedPreferences sharedPreferences = getAudioPrefs();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        // commit writes synchronously, so a getOrder call right after this sees the new value.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // Set service's repeat mode.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // Save repeat mode to preferences.
    SharedPreferences sharedPreferences = getAudioPrefs();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;

    switch (item.getItemId()) {
      // The scroll position is saved first because the expansion swaps the playlist and
      // updateAdapter scrolls back to the saved listIndex.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        String nowPlaying = "";
        // Get item to share.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += audioItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlaying = getNowPlayingText(audioItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
        }
        // Build share intent.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      // The shuffle cases do not set handled, so the item is also passed to super after the order
      // changes.
      case R.id.shuffle_mode_off:
        setOrder(Playlist.Order.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setOrder(Playlist.Order.SHUFFLE, null);
        break;

      // The repeat cases act only when a playlist exists; otherwise the item goes to super.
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

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      default:
        break;
    }
    if (!handled) {
      if(super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Every pause records the scroll row and the playlist's playback state and current track, so
    // the next updateAdapter can restore the list position.
    savePosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Progress task?
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
    // otherwise the last stored trackInfoScrollY is not written.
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
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void applyColors(int textColor) {

    // -1 means "derive from the toolbar theme". If no theme resolves (0), textColor keeps its
    // previous value.
    if (textColor == -1) {
      int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.textColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, theme));
      }
    } else {
      this.textColor = textColor;
    }

    // highlightColor defaults to the text colour and is replaced by the theme's alternate tint
    // when a toolbar theme exists.
    highlightColor = this.textColor;
    int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
    if (theme != 0) {
      highlightColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, theme), this.textColor);
    }

    // Play, pause and stop icons are tinted with SRC_IN so their shapes take the text colour; the
    // title and elapsed-time texts get the same colour.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public final void onItemClick(int position) {

    // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
    // are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent("com.fenvanix.japanese.Radio107700.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio107700_PlaylistManager.class);

    // A playlist is built with the same path, source, order, repeat mode and id as onCreate's
    // resource path but without the track arrays. It becomes the manager's current playlist for
    // the EXPAND request to fill.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.basePath = "Radio107700/radio_playlist_480839_504518_107700";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.order = getOrder();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.id = this.getClass().getName();

    Radio107700_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    // Expand as static resource playlist.
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107700_track_files);
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107700_track_titles);
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107700_track_descriptions);
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107700_track_types);
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107700_playlist.json");
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
    // stopRefreshProgress.
    startRefreshProgress();
  }

  private void updateAdapter() {

    if (recyclerView == null) {
      return;
    }

    // The adapter is created once; later calls only swap its playlist, which keeps the
    // RecyclerView's adapter instance.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107700));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    // Use saved index if it exists.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play needs both a playlist and a connected service. Otherwise the pending flags stay
    // set for onServiceConnected to use.
    if (playlist == null || audioService == null) {
      return;
    }

    // An auto-play starts only when the service is stopped, or paused on another playlist, so a
    // user's paused track in this list is not restarted. The flags are cleared either way, so the
    // attempt happens at most once.
    if (autoPlayTrack >= 0) {
      boolean playsOtherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && playsOtherPlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlay = false;
    } else if (autoPlay) {
      boolean playsOtherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && playsOtherPlaylist)) {
        playTrack(0);
      }
      autoPlay = false;
    }
  }

  private boolean isNotLastBad(String html) {

    // A null URL also returns false, so onPrepareDialog treats it like a stream whose stats came
    // back empty.
    return html != null && !html.equals(lastBadHtml);
  }

  private boolean isCachedFilePresent(String filePath) {

    // Needs a bound cache service to map the cache entry's path to a real file, and false for a
    // null or empty path. Used by CacheSyncTask to tell whether a recorded download still exists.
    return cacheService != null && filePath != null && filePath.length() > 0
        && new File(cacheService.getFilePath(filePath)).exists();
  }

  /**
   * Called from StatsListener, or directly when a stream's stats are skipped. UI work is
   * posted to handler, which was created on the activity's main thread.
   */
  private void showTrackInfo(final AudioItem trackInfoAudioItem, final ShoutcastStats stats) {
    // Task is finished.
    trackInfoTask = null;
    // The fetch state is cleared before posting, so an onSaveInstanceState that runs in between
    // does not record a finished fetch as still running.
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog discards the managed progress dialog instead of merely dismissing it, so
          // the next showDialog(3) builds and prepares a fresh one.
          removeDialog(3);

          CharSequence shoutcast;

          // ShoutcastStats.empty() is compared by identity, so only that exact sentinel instance
          // counts as "no stats".
          if (stats != null && stats != ShoutcastStats.empty()) {
            String newLine = System.getProperty("line.separator");
            // Show station's details in track title.
            trackInfoTitle = stats.getDescription().length() > 0
                ? (trackInfoAudioItem.title + newLine + newLine +
                stats.getDescription())
                : trackInfoAudioItem.title;

            shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners,
                    stats.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners,
                    stats.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, stats.bitrate);
          } else {
            trackInfoTitle = trackInfoAudioItem.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast.toString();
          // Streams carry no tag data, so artist, album and year are blanked and onPrepareDialog
          // hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackInfoAudioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNotLastBad(trackInfoAudioItem.url);
        }
      });
    }
  }

  /**
   * Receives the StreamInfoTask result for one stream item and passes it to showTrackInfo together
   * with that item.
   */
  final class StatsListener implements com.fenvanix.japanese.StreamInfoListener {

    private final AudioItem trackInfoAudioItem;

    StatsListener(AudioItem trackInfoAudioItem) {

      this.trackInfoAudioItem = trackInfoAudioItem;
    }

    @Override
    public void onStreamInfoReceived(ShoutcastStats stats) {

      // Empty stats record the URL in lastBadHtml. onPrepareDialog then skips later queries for
      // that stream and shows empty stats instead.
      if (stats == ShoutcastStats.empty()) {
        // Don't query this stream's statistics again.
        lastBadHtml = trackInfoAudioItem.url;
      }
      showTrackInfo(trackInfoAudioItem, stats);
    }
  }

  /**
   * Receives tag data for a file or asset item and fills the info dialog on the main thread
   * through the handler.
   */
  final class MetadataListener implements TrackInfoListener {

    private final AudioItem trackInfoAudioItem;

    MetadataListener(AudioItem trackInfoAudioItem) {

      this.trackInfoAudioItem = trackInfoAudioItem;
    }

    @Override
    public void onTrackInfoReceived(final String artist, final String title, final String album, final int year) {

      trackInfoTask = null;
      gettingTrackInfo = null;
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            // An empty or missing tag title falls back to the playlist item's title; a year of 0
            // or less is shown as blank.
            trackInfoTitle = title != null && title.length() > 0
                ? title : trackInfoAudioItem.title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year > 0 ? String.valueOf(year) : "";
            trackInfoShoutcast = "";
            trackInfoDescription = trackInfoAudioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        });
      }
    }

    @Override
    public void onError() {
      // Errors still open the dialog, using empty tags and a null title, so the item's own title
      // and description are shown instead.
      onTrackInfoReceived("", null, "", 0);
    }

  }

  private void setTimeText(String timeText) {

    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private void setTrackTitle(String title) {

    // statusText is updated even if the view is missing, so the title survives recreation through
    // onSaveInstanceState.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
    case 2:
      // The dialog's view is kept in trackInfoView because onPrepareDialog fills it each time
      // dialog 2 is shown, not only when it is created.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Both OK and cancel clear showingTrackInfo, so a later save does not reopen the
                  // dialog after rotation.
                  showingTrackInfo = false;
                }
              })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
    case 3:
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running task with interruption and drops the
      // managed dialog. If no task exists, cancel only dismisses it.
      dialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                gettingTrackInfo = null;
                removeDialog(3);
              }
            }
          });
      return dialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section (artist, album, year, stream stats, description) shows its heading, divider
      // and text together, and only when its text is non-empty; otherwise all three are GONE.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // A missing or empty title shows the track_has_no_title string.
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restoring the scroll offset is posted so that it runs after the ScrollView has
              // laid out the new text; scrolling earlier would be clamped to the old content
              // height.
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
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }

      }
    } else if (id == 3) {
      final AudioItem audioItem = gettingTrackInfo;
      if (audioItem != null) {
        // Streams query station stats unless the URL is lastBadHtml, in which case empty stats are
        // shown at once. Assets and URLs read tag data through MetadataListener instead.
        if (audioItem.type.isStream()) {
          if (isNotLastBad(audioItem.url)) {
            gettingTrackInfo = audioItem;
            StatsListener statsListener = new StatsListener(audioItem);
            StreamInfoTask streamInfoTask = new StreamInfoTask(statsListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.url});
          } else {
            showTrackInfo(audioItem, ShoutcastStats.empty());
          }
        } else {
          gettingTrackInfo = audioItem;
          MetadataListener tagsListener = new MetadataListener(audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(tagsListener);
            trackInfoTask = assetInfoTask;

            try {
              String url = audioItem.url;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are joined with the playlist folder; for example, folder "radio" and
              // URL "a.mp3" give "radio/a.mp3". A null or empty folder uses the URL alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;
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
            UrlInfoTask urlInfoTask = new UrlInfoTask(tagsListener);
            trackInfoTask = urlInfoTask;

            urlInfoTask.execute(new String[]{audioItem.url});
          }
        }
      } else {
        // There is no item to fetch, as when the dialog is restored without a saved item, so the
        // spinner is removed right away.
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

  private void setAsSound(int index, int type) {
    // The ringtone is written from external storage, so an unmounted card stops the request with a
    // message naming the sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem file = null;
        if (playlist.isValidIndex(index)) {
          file = playlist.getItem(index);
        }
        if (file != null) {
          if (file.type.isStream()) {
            // Show result
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            // Devices without telephony cannot take a ringtone; notification and alarm sounds are
            // still allowed.
            if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)  {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // Do set and show result when done
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", file);
              intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Show error
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private boolean hasPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE means
    // no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // Before Android M (API 23), WRITE_SETTINGS is granted at install, so no runtime check is
    // made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private String getSoundTypeName(int soundType) {

    int resId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  private void playTrack(int index) {

    // Set to playlist's track.
    if (playlist != null) {
      // The local playlist's current index is set even when the service is unavailable, so the
      // selection is kept for a later play.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read through the adapter, so the adapter must hold this same playlist for the
    // index to match. Nothing is sent when the row is missing or the service is not connected.
    AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      // Set service's playlist.
      audioService.setPlaylist(playlist);

      audioService.playerType = 3;
      audioService.setCachingEnabled(false);
      // Start the service at this position.
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Nulling trackTitleView makes the next syncPlaybackUi look the view up again and also
      // refresh the displayed title, which it does only when that field is null.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        // If not bound, the play intent is also used to bind. onServiceConnected then runs
        // syncPlaybackUi and the auto-play checks.
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  private void updateControls(boolean playing) {

    // The controls show "playing" only when the service plays this screen's playlist, so playback
    // started elsewhere leaves the play button visible.
    playing = playing && isPlayingOwnPlaylist();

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

  private SharedPreferences getAudioPrefs() {
    // A named preferences file for order and repeat mode, separate from getPreferences, which
    // holds this screen's scroll row and playback state.
    return getSharedPreferences("com.fenvanix.japanese.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.Order getOrder() {
    String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
    // A stored name that is not an Order constant makes valueOf throw IllegalArgumentException.
    // Without a stored value, the order comes from the local playlist, then the service, then
    // SEQUENTIAL.
    Playlist.Order playlistOrder = storedMode != null ? Playlist.Order.valueOf(storedMode) : null;
    if (playlistOrder == null) {
      if (playlist != null) {
        playlistOrder = playlist.order;
      } else {
        playlistOrder = audioService != null ? audioService.getOrder() : Playlist.Order.SEQUENTIAL;
      }
    }
    return playlistOrder;
  }

  private void savePosition() {

    if (layoutManager == null) {
      return;
    }

    // Save playlist position
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
   * is playing. It stops once playback stops. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  private boolean isPlayingOwnPlaylist() {
    // Uses isSameAs, so an equivalent playlist counts even if it is a different object from the
    // service's.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void restartBlinkTimer() {
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.start();
      // The time text is forced visible on restart so it does not stay hidden from an earlier
      // blink phase.
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlinkTimer() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist; callers pass the playlist field itself, so
    // both comparisons below test the freshly loaded list.
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist oldPlaylist = audioService.getPlaylist();
    if (oldPlaylist != null) {
      Playlist.checkLoaded();
      // A service playlist that neither matches the new list nor is the same playlist belongs to
      // another screen, so the service is left untouched.
      if (!oldPlaylist.matches(playlist)) {
        if (!oldPlaylist.isSameAs(newPlaylist)) {
          return;
        }
        int foundIndex = oldPlaylist.getCurrentIndex();
        // When the old index is missing or no longer points at the service's current item, that
        // item is looked up in the new list, first as an item and then by URL. For example, if it
        // moved from index 4 to 2, index 2 becomes current.
        if (foundIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            foundIndex = newPlaylist.indexOf(audioItem);
            if (foundIndex == -1) {
              foundIndex = newPlaylist.indexOf(audioItem.url);
            }
          } else {
            foundIndex = -1;
          }
        }
        if (newPlaylist.isValidIndex(foundIndex)) {
          newPlaylist.setCurrentIndex(foundIndex);
        }
      }
      // The new list takes the service's playback state, so rows show the right playing or paused
      // indicator.
      newPlaylist.playbackState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 3;
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is decided before the playlist field is swapped. A service with no playlist counts
        // as playing this screen's list, so it receives the new one below.
        boolean isPlayingOwnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.Order playlistOrder = getOrder();
        Playlist loadedPlaylist = Radio107700_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded playlist always gets repeat OFF and the stored order before it is synced,
          // shown and saved back to the JSON file.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = playlistOrder;
          syncServicePlaylist(playlist);

          updateAdapter();
          savePlaylist();
          if (isPlayingOwnPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlaybackUi();
          // After a load, a paused service stops the blink timer, matching the Paused branch of
          // AudioServiceReceiver.
          if (audioService != null && isPlayingOwnPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            stopBlinkTimer();
          }
        }
      } else if ("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist: do full expansion.
        expandPlaylist();
      } else if ("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingOwnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.Order playlistOrder = getOrder();

        // Unlike the load case, nothing is saved here, because the EXPAND request already asked
        // the manager to save after expanding.
        Playlist loadedPlaylist = Radio107700_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = playlistOrder;
          syncServicePlaylist(playlist);

          updateAdapter();
          if (isPlayingOwnPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshProgress();
      } else if (!"com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      // Broadcasts from playback of another playlist are ignored, so they cannot change this
      // screen's controls or title.
      if (!isPlayingOwnPlaylist()) {
        return;
      }

      if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
        intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

        // The STATE extra must be a PlaybackState name; a null or unknown value makes valueOf
        // throw.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the pause control and a zeroed position before audio starts; Stopped
          // additionally clears the title unless it already shows the no_track placeholder.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            restartBlinkTimer();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updateControls(false);
            restartBlinkTimer();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            syncPlaybackUi();
            updateControls(true);
            restartBlinkTimer();
            break;
          case Paused:
            updateControls(false);
            // Paused stops the blink timer, leaving the time text in whatever visibility the last
            // blink tick set.
            stopBlinkTimer();
            break;
          default:
            break;
        }
        // Need to invalidate progress bars, playing the buffering GIF, etc.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder. A non-empty text arriving while the
        // service is stopped is blanked unless the title already shows the placeholder.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action)
          && "com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title unchanged.
        String message = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // serviceRef.get() can return null, so audioService is checked again before it is used
      // below.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      syncPlaybackUi();

      if (audioService != null && isPlayingOwnPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        stopBlinkTimer();
      }

      if (playlist == null || audioService == null) {
        return;
      }

      Playlist serviceListPlaylist = audioService.getPlaylist();
      // A service with no playlist or an empty one is given this screen's list. If the service
      // already holds the same list, its instance is adopted here and in the adapter so that both
      // share one current index.
      if (serviceListPlaylist == null || serviceListPlaylist.size() == 0) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setCachingEnabled(false);
      } else {
        if (playlist.isSameAs(serviceListPlaylist)) {
          playlist = serviceListPlaylist;
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(serviceListPlaylist);
          }
        }
      }

      // Here a requested AutoPlayTrack plays without the stopped or paused check used in
      // updateAdapter; track 0 of a fresh launch uses it. The flags are cleared so it happens once.
      if (autoPlayTrack >= 0) {
        playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlay = false;
      } else if (autoPlay) {
        boolean playsOtherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && playsOtherPlaylist)) {
          playTrack(0);
        }
        autoPlay = false;
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles the cache service's records for each playlist URL with the files on disk and with
   * playback state. It runs in the background and returns whether anything changed, so
   * onPostExecute redraws the list only when needed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
      boolean modified = false;
      if (playlist != null && cacheService != null) {
        boolean keepCachedPreference = CacheSettings.isCachingAllowed();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // The loop checks isCancelled on each row so that onStop's cancel ends the work early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              boolean current = audioItem.isSameAs(currentItem);
              if (cacheService.contains(url)) {
                CacheItem cacheItem = cacheService.getItem(url);
                // A pinned entry whose file is gone, or kept while caching is disallowed, is
                // marked as not downloaded. An unpinned DOWNLOADED entry is confirmed when its
                // file exists and caching is allowed, and reset to NONE otherwise.
                if (cacheItem.pinned) {
                  if (!(keepCachedPreference && isCachedFilePresent(cacheItem.filePath))) {
                    cacheService.setDownloaded(url, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCachedPreference && isCachedFilePresent(cacheItem.filePath)) {
                    cacheService.setDownloaded(url, true);
                  } else {
                    cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, QUEUED non-stream items are requested. PLAYING or
                // STREAMING marks left on rows that are no longer the service's current track
                // become STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    cacheService.downloadIfMissing(audioItem.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!currentPlaylist || !current)) {
                  cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }
              // The service's current row is given the live state: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (currentPlaylist && current) {
                if (audioService.isPlaying()) {
                  cacheService.setState(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  modified = true;
                } else if (audioService.isPaused()) {
                  cacheService.setState(url, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          // Without an audio service there is no playback state to apply, so only the
          // file-presence checks run. Rows whose records need no change are skipped with continue.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              if (cacheService.contains(url)) {
                CacheItem cacheItem = cacheService.getItem(url);
                if (cacheItem.pinned) {
                  if (keepCachedPreference && isCachedFilePresent(cacheItem.filePath)) {
                    continue;
                  }
                  cacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCachedPreference && isCachedFilePresent(cacheItem.filePath)) {
                    cacheService.setDownloaded(url, true);
                  } else {
                    cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                }
                modified = true;
              }
            }
          }
        }
      }
      return new Boolean(modified);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // A cancelled task, or one that changed nothing, leaves the list as it is.
      if (!isCancelled() && result && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The shared "audio_cache.dat" records are merged in before this screen's own cache file is
      // selected.
      cacheService.mergeCache("audio_cache.dat");
      cacheService.selectCache("Radio107700_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Clears cacheLoader and the bound flag; cacheService keeps its reference.
      cacheLoader = null;
    }
  };

  /**
   * Each tick flips the elapsed-time text between visible and invisible, which makes the time
   * blink.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void syncPlaybackUi() {

    // Only playback of this screen's playlist updates the controls.
    if (audioService == null || !isPlayingOwnPlaylist()) {
      return;
    }

    if (audioService.hasCurrentTrack()) {
      // The title is taken from the service only when trackTitleView is null, which happens after
      // onCreate, onStop or playTrack, so a title from a later broadcast is not overwritten.
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int position = audioService.getPosition();
      setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

      // Starts the one-second progress loop when the service is playing; progressUpdater keeps
      // itself going from then on.
      if (audioService.isPlaying() && timeCurrentView != null) {
        timeCurrentView.postDelayed(progressUpdater, 1000L);
      }
    } else {
      setTimeText("0:00");
    }
    updateControls(audioService.isPlaying());
  }

  private void startRefreshProgress() {
    // Before the menu exists, refreshItem is null and the request is remembered in
    // startProgressWhenReady for onCreateOptionsMenu to honour.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // Cleared even without a menu item, so a request made before the menu existed is not carried
    // out after the work has finished.
    startProgressWhenReady = false;
  }

  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.fenvanix.japanese.Radio107700.PlaylistManager.action.LOAD", null, this,
        Radio107700_PlaylistManager.class);
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107700_playlist.json");
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.fenvanix.japanese.Radio107700.PlaylistManager.action.SAVE", null, this,
        Radio107700_PlaylistManager.class);
    intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107700_playlist.json");
    // The SAVE intent carries only the file name, so the playlist is set as the manager's current
    // one before the service starts.
    Radio107700_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onClick(View view) {

    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The play button hands this screen's playlist to the service and plays its current index,
        // or index 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this list, it moves the track. Otherwise only the local selection
      // moves and the rows are redrawn, with nothing played.
      if (isPlayingOwnPlaylist()) {
        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(previousIntent);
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
      if (isPlayingOwnPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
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
      Playlist.Order order = getOrder();
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored order, and shows
      // a toast for the new state.
      if (order == Playlist.Order.SEQUENTIAL) {
        order = Playlist.Order.SHUFFLE;
        String toastMessage = getString(R.string.audio_shuffle_is_on);
        setOrder(order, toastMessage);
      } else {
        order = Playlist.Order.SEQUENTIAL;
        String toastMessage = getString(R.string.audio_shuffle_is_off);
        setOrder(order, toastMessage);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is
      // no playlist.
      Playlist.RepeatMode repeatMode = playlist != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          String toastMessage = getString(R.string.repeating_current_song);
          setRepeatMode(repeatMode, toastMessage);
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          toastMessage = getString(R.string.repeating_all_songs);
          setRepeatMode(repeatMode, toastMessage);
          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          toastMessage = getString(R.string.repeat_is_off);
          setRepeatMode(repeatMode, toastMessage);
          break;
        default:
          break;
      }
    }


  }

  @Override
  protected void onStart() {

    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the Service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null. onStop unregisters them and nulls
    // the fields, so each start registers exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter audioIntentFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneIntentFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
      setRingtoneIntentFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
      setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistIntentFilter = new IntentFilter("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.fenvanix.japanese.Radio107700.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
      }
    }

    // Refreshes the controls right away in case the service is already connected from an earlier
    // start.
    syncPlaybackUi();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding, which
    // would overwrite or race with that work.
    if (playlistIsExpandable && !Radio107700_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the Service
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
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

    // The cached views are dropped so that the next start looks them up again and syncPlaybackUi
    // refreshes the title.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists reload on restart. EXPANDED status leads to a re-expansion, and SAVED
    // status leads to a load of the JSON if it is under 86400000 ms (24 hours) old.
    if (playlistIsExpandable) {
      AdHelper.refresh();
      PlaylistStatus playlistStatus =
          Radio107700_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Places the ad into the content ad layout again once the delayed ad load is signalled.
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onToolbarSwatchReady(int background, int text) {

    // A background of -1 means there is no swatch colour, so the control bar keeps its background.
    // The text colour is passed on, and -1 again means "use the toolbar theme".
    if (background != -1) {
      toolbarColor = background;
    // Adjust controls
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyColors(text);

  }


  @Override
  protected void onDestroy() {

    // The info fetch is cancelled so its listener does not post dialog work to a destroyed
    // activity. The blink timer is also stopped before super runs.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;

    audioService = null;

    stopBlinkTimer();

    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    return super.onPrepareOptionsMenu(menu);
  }
}
