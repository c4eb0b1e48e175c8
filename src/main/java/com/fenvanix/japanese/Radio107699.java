/*
 * Shows a radio station's playlist in a RecyclerView and drives a bound AudioService to play,
 * pause, stop and step through tracks. The playlist comes from one of two places: it is built at
 * once from resource arrays, or it is loaded or expanded in the background by
 * Radio107699_PlaylistManager. In the second case the manager's broadcasts replace the playlist,
 * match it up with the service and refresh the adapter. onStart binds the service and registers
 * three local receivers, and onStop undoes both and saves an expandable playlist; the UI follows
 * the service through its state, position and now-playing broadcasts. Context-menu actions show a
 * track-info dialog filled by background tasks, share a track, and manage the audio cache. Some
 * actions set a track as ringtone, notification or alarm sound, after a write-settings step and
 * then a storage-permission step. Shuffle and repeat modes are pushed to both the local and the
 * service playlist and written to a shared preferences file.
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

public class Radio107699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; it is used only by isParentReachable, which checks it against
	 * "material".
	 */
	private static AndromoActivity.ParentChecker themeHelper;
	static {
		themeHelper = new AndromoActivity.ParentChecker();
	}

	/**
	 * Set in onCreate and used without a null check by playTrack, onClick and the receivers, so
	 * those paths assume onCreate has already run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Radio107699.CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Radio107699.AudioServiceReceiver audioServiceReceiver;
	private CacheLoader statusTask;
	private AudioCacheService audioCacheService;
	private Radio107699.SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private Radio107699.PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast;
	/**
	 * Both binding flags are set around bindService. serviceBinding goes true when a bind is
	 * requested and serviceBound goes true in onServiceConnected. onStart binds only when both are
	 * false, and onStop unbinds when either is true, so a bind still in flight is undone as well.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private int themeColor;
	private int themeAccentColor;
	private int swatchColor;
	private boolean cacheBound;
	/**
	 * Together with pendingTrackIndex this holds the sound kind (1 ringtone, 2 notification, 3
	 * alarm) and list position while the permission dialogs or the system settings screen are
	 * open. -1 in either field means nothing is pending.
	 */
	private int pendingPermissionRequest;
	private int pendingTrackIndex;
	/**
	 * These flags decide which context-menu items populateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. Only shareAllowed starts out true.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuVisible;
	/**
	 * True when Playlist.needsExpansion says the resource playlist must be expanded by the manager
	 * service. It selects the load/expand path in onCreate, the reload in onRestart and the save
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; it is kept across recreation
	 * through the saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible. The dialog's OK and cancel
	 * handlers clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Flipped by TimeBlinkStep on each run; it decides whether the next step shows or hides the
	 * time text.
	 */
	private boolean blinkVisible;
	private final Handler handler;
	private int displayRotation;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed, so that
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean progressPending;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Auto-play requests from the launch intent. autoPlayTrackIndex takes priority over
	 * autoPlayPending, which means "play the first track". Both are consumed by whichever of
	 * refreshAdapter or onServiceConnected first finds both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex;
	/**
	 * -1 until onCreate looks it up from StationInfo. It is used to name the station in share text
	 * when no track text is available.
	 */
	int stationId;
	private PlayerType playerType;
	private String statusText;
	private boolean retainingInstance;
	/**
	 * The track-info fields hold the text shown in dialog 2. They are written before
	 * showDialog(2), read in onPrepareDialog and saved in onSaveInstanceState so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved
	 * under "GettingTrackInfo" so a restore in onCreate knows a lookup was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. It is kept so that cancelling dialog 3 or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the stream whose stats query last returned empty stats. isNewBadHtml compares against
	 * it so that the same failing stream is not queried again. It is volatile because it is
	 * written both in stream-info callbacks and in runnables posted to handler.
	 */
	volatile String lastBadHtml;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Runs TimeBlinkStep repeatedly to flash the elapsed-time text while playback is paused.
	 */
	private BlinkTimer blinkController;
	/**
	 * One ProgressTick instance. It reposts itself every 1000 ms while the service is playing, so
	 * the time display advances without a separate timer.
	 */
	private Runnable progressRunnable;

	/**
	 * Sets the -1 sentinels for "none" on the station id, pending permission kind, track index,
	 * rotation and auto-play index. The service connections, blink timer and progress runnable are
	 * created once here and reused for the activity's whole life.
	 */
	public Radio107699() {
		this.stationId = -1;
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
		this.toast = null;
		this.themeColor = -536870913;
		this.themeAccentColor = -536870913;
		this.cacheBound = false;
		this.serviceBinding = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.shareMenuVisible = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.serviceConnection = new Radio107699.AudioServiceConnection();
		this.cacheServiceConnection = new Radio107699.CacheServiceConnection();
		this.blinkController = new BlinkTimer(new Radio107699.TimeBlinkStep());
		this.progressRunnable = new Radio107699.ProgressTick();
	}

	/**
	 * Builds the "listening to" text for a track. Example: title "Song", artist "A", empty album
	 * and year "1999" give "Song (A, 1999)". A shareable track then gets a space and its uri
	 * appended. With no title the uri is used alone; with neither, or a null track, "" is
	 * returned.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String trackName = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				final String artistName = track.artist;
				final String albumName = track.album;
				final String yearText = track.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artistName != null && artistName.length() > 0) {
					hasArtist = true;
				}
				if (albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				}
				if (yearText != null && yearText.length() > 0) {
					hasYear = true;
				}
				// The parenthesis holds only the non-empty parts, joined by ", ". For example,
				// with no artist, album "B" and year "2001" it becomes "(B, 2001)"; with artist
				// only it becomes "(A)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artistName;
						if (hasAlbum) {
							title += ", " + albumName;
						}
						if (hasYear) {
							title += ", " + yearText;
						}
					} else if (hasAlbum) {
						title += albumName;
						if (hasYear) {
							title += ", " + yearText;
						}
					} else if (hasYear) {
						title += yearText;
					}
					title += ")";
				}
				// The url is appended only when the item reports a shareable url, with a single
				// space separating it from the title text.
				if (track.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.url;
				}
				trackName = title;
			} else {
				// With no title the url is used as it stands, with no shareable check. A null or
				// empty url leaves trackName empty, so the method returns "".
				String uri = track.url;
				if (uri != null && uri.length() > 0) {
					trackName = track.url;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format string. Callers treat "" as "no
		// text" and fall back to the station name.
		return trackName.length() > 0 ? this.getString(R.string.listening_to, new Object[] {trackName}) : "";
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once external storage can be written.
	 * requestCode here is the menu kind 1 to 3, not a RingtoneManager constant.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
		// The kind and index are stored before any dialog or request, because the permission
		// result and the rationale dialog's OK button both read them back from these fields.
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			// Permission is already held, so the sound is set at once and the pending state is
			// cleared. A requestCode outside 1 to 3 matches no case and only clears the state.
			switch (requestCode) {
			case 1: {
				this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					// The stored kind is reused as the request code so onRequestPermissionsResult can map it back.
					case DialogInterface.BUTTON_POSITIVE: {
						ActivityCompat.requestPermissions(Radio107699.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio107699.this.pendingPermissionRequest);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Radio107699.this.pendingPermissionRequest = -1;
						Radio107699.this.pendingTrackIndex = -1;
						break;
					}
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					Radio107699.this.pendingPermissionRequest = -1;
					Radio107699.this.pendingTrackIndex = -1;
				}
			});
		} else {
			// No explanation is needed, so the request goes straight out. The answer arrives in
			// onRequestPermissionsResult under the same code 1 to 3, with the index taken from
			// pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file, passing maxAgeMillis
	 * along. onCreate passes 0 while track info is shown or being fetched and 86400000 ms (24
	 * hours) otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107699.PlaylistManager.action.LOAD", null, this, Radio107699_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107699_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Clears the task and item first, so a later onSaveInstanceState no longer records a lookup in
	 * progress. The dialog work is posted to handler because this is also reached from lookup
	 * callbacks.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStats info) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					// Closes the "getting track info" progress dialog before the info dialog
					// opens.
					Radio107699.this.removeDialog(3);
					// Real stats add the station description under the title after a blank line
					// and build a stats block with one line each for status, listeners, peak, max
					// and bitrate. Empty stats show only the title and hide the stats section.
					if (info != null && info != ShoutcastStats.empty()) {
						final String lineSep = System.getProperty("line.separator");
						Radio107699.this.trackInfoTitle = ((info.getDescription().length() > 0) ? (item.title + lineSep + lineSep + info.getDescription()) : item.title);
						Radio107699.this.trackInfoShoutcast = Radio107699.this.getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Radio107699.this.getString(R.string.metadata_current_listeners, new Object[] {info.currentListeners, info.uniqueListeners}) + lineSep + Radio107699.this.getString(R.string.metadata_peak_listeners, new Object[] {info.peakListeners}) + lineSep + Radio107699.this.getString(R.string.metadata_max_listeners, new Object[] {info.maxListeners}) + lineSep + Radio107699.this.getString(R.string.metadata_bitrate, new Object[] {info.bitrate});
					} else {
						Radio107699.this.trackInfoTitle = item.title;
						Radio107699.this.trackInfoShoutcast = "";
					}
					// A stream has no artist, album or year here. They are blanked so that values
					// left from an earlier track are not shown by onPrepareDialog.
					Radio107699.this.trackInfoArtist = "";
					Radio107699.this.trackInfoAlbum = "";
					Radio107699.this.trackInfoYear = "";
					Radio107699.this.trackInfoDescription = item.description;
					Radio107699.this.trackInfoScrollY = 0;
					Radio107699.this.showingTrackInfo = true;
					Radio107699.this.showDialog(2);
					Radio107699.this.isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * The order goes to both the activity's playlist and the service's playlist, which may be
	 * separate objects. It is then stored by enum name under PLAYLIST_MODE, which getShuffleMode
	 * reads back with valueOf. commit writes synchronously before any toast.
	 */
	private void setShuffleMode(final Playlist.Order order, final String announcement) {
		if (this.playlist != null) {
			this.playlist.order = order;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}
		final SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			this.showToast(announcement);
		}
	}

	/**
	 * Repeat mode is pushed to the service through its setter and set directly on the local
	 * playlist, then stored under REPEAT_MODE by enum name. A null or empty announcement skips the
	 * toast, which is how the options-menu callers stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String announcement) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			this.showToast(announcement);
		}
	}

	/**
	 * OK and Cancel share one click listener that switches on the button. Back or a touch outside
	 * goes to the separate cancel listener, so callers must clear their pending state in both.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onConfirmListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirmListener).setNegativeButton(android.R.string.cancel, onConfirmListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only when activeMode is set and the service holds this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(final boolean activeMode) {
		// playingPlaylist is false when the service holds a different playlist, so another
		// screen's playback never shows a pause button here. Buttons are looked up lazily and
		// cached.
		final boolean playingPlaylist = activeMode && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cached file for the given name exists on storage.
	private boolean cacheFileExists(final String fileName) {
		// False when the cache service is not bound or the name is null or empty. Otherwise the
		// name is resolved to a path by the cache service and checked on storage.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null url is never "new". onPrepareDialog uses this to skip the network query for a stream
	 * whose last stats lookup failed, and shows the item's own info instead.
	 */
	private boolean isNewBadHtml(final String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Used on Android M and later when the app cannot write system settings. OK opens the system's
	 * write-settings screen for this app's package with request code 50, and onActivityResult
	 * resumes from the stored kind and index.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvanix.japanese"));
						Radio107699.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Radio107699.this.pendingPermissionRequest = -1;
						Radio107699.this.pendingTrackIndex = -1;
						break;
					}
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					Radio107699.this.pendingPermissionRequest = -1;
					Radio107699.this.pendingTrackIndex = -1;
				}
			});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track.
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkLoaded();
				// When the service's playlist is not the one shown here, it is replaced only if it
				// is the same playlist as the newly loaded one. Otherwise the method returns and
				// leaves the service's other playlist alone.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The current track is carried over. The service's own index is used if it
					// still points at the service's current item; otherwise that item is looked up
					// in the new list by item, then by url. -1 from both lookups leaves
					// newPlaylist's own index.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						final AudioItem serviceTrack = this.audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackIndex = newPlaylist.indexOf(serviceTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(serviceTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the service's state lets the list rows show the right playing or paused
				// marker right away. The new playlist is then handed to the service.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored. One Toast instance is reused and its text replaced.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		// -1 means "no colour given": the colour is read from the toolbar theme attribute, and if
		// no theme resolves, themeColor keeps its earlier value. The accent colour falls back to
		// themeColor when no theme resolves.
		if (color == -1) {
			final int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
				this.themeColor = color;
			}
		} else {
			this.themeColor = color;
		}
		this.themeAccentColor = this.themeColor;
		final int toolbarThemeId2 = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarThemeId2 != 0) {
			this.themeAccentColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, toolbarThemeId2), this.themeColor);
		}
		// The same themeColor tints the play, pause and stop icons with SRC_IN and colours the
		// title and elapsed-time text. Views missing from the inflated controls layout are
		// skipped.
		final ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.themeColor);
		}
		final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.themeColor);
		}
		final ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks its preconditions in this order: external storage "mounted", a playlist, a valid
	 * index, not a live stream, and for ringtones a cellular radio. Each failure shows a long
	 * toast.
	 */
	private void setAsRingtoneOrSound(final int trackIndex, final int ringtoneType) {
		AudioItem selectedItem = null;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isStream()) {
						// getSoundTypeName throws IllegalArgumentException for a type other than
						// the three RingtoneManager kinds. Only those three are passed in this
						// class.
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					} else if (!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The actual file copy and setting is done by SetRingtoneService from the
						// item, the playlist's asset folder and the type. It reports back with
						// RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver listens for.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(final String timeString) {
		// View references are looked up lazily and cached. onStop drops some of them, so the next
		// call finds the current view again.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * The track is taken through the adapter, not the playlist, so nothing is played until the
	 * adapter exists and a service is bound. In that case the playlist is handed over, caching is
	 * turned off, and the play action is started with TRACK_INDEX.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setCachingEnabled(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view forces updateNowPlayingUi to fetch the new
			// now-playing text, since it sets the title only when this view is null.
			this.trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected updates the UI. Otherwise the UI is updated right away.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateNowPlayingUi();
			}
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is what onSaveInstanceState stores and what the Stopped handling compares
		// with the no_track string.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private String getSoundTypeName(final int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			return this.getString(R.string.ringtone);
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			return this.getString(R.string.notification_sound);
		}
		case RingtoneManager.TYPE_ALARM: {
			return this.getString(R.string.alarm_sound);
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
	}

	/**
	 * Always returns "radio_event"; the callers call it and discard the result.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The base playlist is built from the asset path and the current shuffle mode and published
	 * through the manager's static setCurrentPlaylist. The EXPAND intent then carries the resource
	 * array ids and the file name, with SAVE_AFTER_EXPANDING true. The spinner started here is
	 * stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107699.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio107699_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.basePath = "Radio107699/radio_playlist_480839_504518_107699";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio107699_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107699_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107699_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107699_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107699_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107699_playlist.json");
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, so the list keeps its
		// layout manager and scroll state.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio107699));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Scrolls back to the first fully visible row recorded by savePlaybackState, or to 0 when
		// nothing was saved.
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so current playback is never interrupted. The request is used up either
			// way: for example, AutoPlayTrack 4 with a stopped service plays track 4, and the
			// index then returns to -1.
			if (this.autoPlayTrackIndex >= 0) {
				final boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
					this.playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				final boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist)) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * A preferences file shared by name for player settings (PLAYLIST_MODE, REPEAT_MODE). It is
	 * separate from getPreferences, which is private to this activity and holds listIndex,
	 * playerState and currentTrack.
	 */
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.fenvanix.japanese.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins; without one, the local playlist's order is used, then the service's,
	 * then SEQUENTIAL. A stored name that is not an Order constant makes valueOf throw.
	 */
	private Playlist.Order getShuffleMode() {
		final String savedMode = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
		final Playlist.Order shuffleMode = (savedMode != null) ? Playlist.Order.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.order;
			}
			if (this.audioService != null) {
				return this.audioService.getOrder();
			}
		}
		return (shuffleMode != null) ? shuffleMode : Playlist.Order.SEQUENTIAL;
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// -1 (no row fully visible) is stored as 0. Playback state and current index are added
			// only when a playlist exists.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares by isSameAs, not identity, so a service holding an equal copy of this playlist
	 * still counts as playing it.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Does nothing without the time view. Otherwise the view is made visible again, because a
	 * stopped blink can leave it INVISIBLE.
	 */
	private void stopBlinking() {
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M there is no runtime write-settings check, so it is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having a radio.
	 */
	private boolean hasCellularRadio() {
		final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress when the menu exists. Otherwise
	 * progressPending is set, and onCreateOptionsMenu calls back here once the item is available.
	 */
	private void showRefreshProgress() {
		boolean showProgressNeeded = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			showProgressNeeded = false;
		}
		this.progressPending = showProgressNeeded;
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Also clears progressPending, so a menu created later does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}

	/**
	 * Acts only when the service is playing this playlist. The title is refreshed only when the
	 * cached title view is null, which is after onStop or playTrack. A position of -1 shows
	 * "0:00".
	 */
	private void updateNowPlayingUi() {
		if (this.audioService != null) {
			if (this.isPlayingPlaylist()) {
				if (this.audioService.hasCurrentTrack()) {
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int time = this.audioService.getPosition();
					if (time != -1) {
						this.setCurrentTimeText(TimeFormatter.format(time));
					} else {
						this.setCurrentTimeText("0:00");
					}
					// Starts the ProgressTick loop one second later while playing. Without a time
					// view no tick is posted.
					if (this.audioService.isPlaying() && this.currentTimeView != null) {
						this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.setCurrentTimeText("0:00");
				}
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.fenvanix.japanese.Radio107699.PlaylistManager.action.SAVE", null, this, Radio107699_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107699_playlist.json");
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// goes out, because the intent carries only the file name.
		Radio107699_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio107699_activity_title);
	}

	@Override
	public void onItemClick(final int i) {
		// A negative position means no valid row was clicked and is ignored.
		if (i < 0) {
			return;
		}
		this.playTrack(i);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void populateItemContextMenu(final ContextMenu menu, final int position) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
		// and the item id carries the list position. onContextItemSelected reads both back.
		// Ringtone also needs a cellular radio.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem track = this.playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the fixed key "material".
		return Radio107699.themeHelper.check(this, "material");
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// Code 50 returns from the system write-settings screen. If writing is now allowed and a
		// kind and index are pending, the flow moves on to the storage-permission step; otherwise
		// the pending state is dropped.
		case 50: {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermissionThenSet(this.pendingPermissionRequest, this.pendingTrackIndex);
				}
				break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			switch (v.getId()) {
			// Play hands this playlist to the service and starts the play action at the current
			// index, or 0 without a playlist. This works even if the service holds another
			// playlist.
			case R.id.play: {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				break;
			}
			case R.id.pause: {
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					break;
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					break;
				}
				break;
			}
			// While the service plays this playlist, previous and next are sent to it. Otherwise
			// only the local cursor moves and the list is redrawn, so the selection changes
			// without playback.
			case R.id.prev: {
				if (this.isPlayingPlaylist()) {
					final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					break;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						break;
					}
					break;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
			}
			case R.id.next: {
				if (this.isPlayingPlaylist()) {
					final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					break;
				}
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						break;
					}
					break;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
			}
			case R.id.indicator_shuffle: {
				if (this.getShuffleMode() == Playlist.Order.SEQUENTIAL) {
					this.setShuffleMode(Playlist.Order.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					break;
				}
				this.setShuffleMode(Playlist.Order.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				break;
			}
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the mode
			// counts as OFF, so the first tap chooses ONE_TRACK.
			case R.id.indicator_repeat: {
				final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
				break;
			}
			}
		}
	}

	/**
	 * The item id is the list position set in populateItemContextMenu, and an id of -1 goes to super.
	 * Every group handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int listIndex = item.getItemId();
		if (listIndex != -1) {
			switch (item.getGroupId()) {
			// Info stores the item and opens the progress dialog (id 3); the lookup itself starts
			// in onPrepareDialog.
			case 6: {
				if (this.playlist != null) {
					final AudioItem trackItem = this.playlist.getItem(listIndex);
					if (trackItem != null) {
						this.trackInfoItem = trackItem;
						this.showDialog(3);
						break;
					}
					break;
				}
				break;
			}
			// Sound kinds first check system-settings write access, then storage permission. Each
			// result returns true even though the work finishes later in a dialog or callback.
			case 1: {
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionThenSet(1, listIndex);
					} else {
						this.requestWriteSettingsPermission(1, listIndex);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionThenSet(2, listIndex);
					} else {
						this.requestWriteSettingsPermission(2, listIndex);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionThenSet(3, listIndex);
					} else {
						this.requestWriteSettingsPermission(3, listIndex);
					}
					return true;
				}
				break;
			}
			case 14:
			case 15: {
				this.playTrack(listIndex);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; other rows are ignored but still reported as handled.
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					final boolean existingTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex);
					if (existingTrack) {
						this.audioService.playerType = 3;
						this.audioService.setCachingEnabled(false);
						final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						break;
					}
					break;
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					final boolean existingTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex);
					if (existingTrack) {
						this.audioService.playerType = 3;
						this.audioService.setCachingEnabled(false);
						final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						break;
					}
					break;
				}
				break;
			}
			case 4: {
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem track = this.playlist.getItem(listIndex);
						if (track != null) {
							final String nowPlaying = this.buildNowPlayingText(track);
							// An empty result from buildNowPlayingText falls back to "listening
							// to" plus the station name, so shared text is never empty.
							final String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, new Object[] {StationInfo.getStationName(this, this.stationId)}) : nowPlaying;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			// Downloads the track, then plays it. Each PendingIntent gets its own request code
			// from RequestCodeGenerator.next(), because PendingIntents that differ only in their extras
			// would resolve to the same one and share the first extras.
			case 11: {
				if (this.playlist != null) {
					final AudioItem trackItem = this.playlist.getItem(listIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
						final int requestCode = RequestCodeGenerator.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = trackItem.title;
						final Intent audioServiceIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", listIndex);
						audioServiceIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							audioServiceIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioServiceIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107699_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioServiceIntent.putExtra("com.fenvanix.japanese.extra.TITLE", title);
						}
						final Intent playlistLoadIntent = Radio107699_PlaylistManager.createLoadIntent(this, "Radio107699_playlist.json");
						audioServiceIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
						// The play request is handed to the cache as a PendingIntent. A bound
						// cache service gets it directly; otherwise AudioCacheService is started
						// with a DOWNLOAD intent carrying the url, AUTOPLAY true and the
						// PendingIntent.
						final PendingIntent audioServiceIntentPending = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
						if (audioServiceIntentPending != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(trackItem.url, false, true, audioServiceIntentPending);
							} else {
								final Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", trackItem.url);
								downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", audioServiceIntentPending);
								this.startService(downloadIntent);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
				break;
			}
			// Downloads without playing; downloadIfMissing leaves an existing cached copy in
			// place. Streams and non-downloadable items are skipped.
			case 12: {
				if (this.playlist != null) {
					final AudioItem trackItem = this.playlist.getItem(listIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadIfMissing(trackItem.url);
						} else {
							final Intent downloadIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", trackItem.url);
							downloadIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
						break;
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem trackItem = this.playlist.getItem(listIndex);
					if (trackItem != null) {
						this.audioCacheService.cancelDownload(trackItem.url);
						break;
					}
					break;
				}
				break;
			}
			// Resets the track's stored progress to 0. If the row is the service's current track,
			// the service's current track is also cleared. The list redraws only when something
			// was reset.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean pleaseRefresh = false;
					final boolean existingTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex);
					if (existingTrack) {
						this.audioService.playerType = 3;
						this.audioService.setCachingEnabled(false);
						this.audioService.clearCurrentTrack();
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getItem(listIndex).url, 0);
						}
						pleaseRefresh = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getItem(listIndex).url, 0);
						pleaseRefresh = true;
					}
					if (pleaseRefresh) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							break;
						}
						break;
					} else {
						break;
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or an explicit DELETE intent when
			// unbound.
			case 19: {
				if (this.playlist != null) {
					final AudioItem trackItem = this.playlist.getItem(listIndex);
					if (trackItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(trackItem.url);
						} else {
							final Intent deleteIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", trackItem.url);
							this.startService(deleteIntent);
						}
						break;
					}
					break;
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio107699_activity_title);
		final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// stationId is still -1 on first creation, since the constructor set it, so the lookup
		// always runs here.
		if (this.stationId == -1) {
			this.stationId = StationInfo.getStationId(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the dialog texts, the now-playing title and the menu flags. A saved
			// trackInfoItem means an info lookup was running, and is used below to force a fresh
			// playlist load.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is armed only on a fresh launch that did not come from the
		// playback notification; recreation and notification taps leave playback as it is.
		this.autoPlayPending = (savedInstanceState == null && !fromNotification);
		// When the manager is idle, an expandable playlist is loaded asynchronously, with max age
		// 0 if track info is involved and 86400000 ms otherwise. A fixed playlist is instead built
		// at once from the resource arrays and shown.
		if (!Radio107699_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107699_track_types, R.array.Radio107699_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				this.loadPlaylist((this.showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.basePath = "Radio107699/radio_playlist_480839_504518_107699";
				final Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio107699_track_files, R.array.Radio107699_track_titles, R.array.Radio107699_track_descriptions, R.array.Radio107699_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.order = this.getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshAdapter();
			}
		} else {
			// A load is already running, so its broadcast will deliver the playlist. On a fresh
			// start the flags are recomputed; after recreation they came from the saved bundle.
			if (savedInstanceState == null) {
				this.refreshNeeded = (this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107699_track_types, R.array.Radio107699_track_files));
			}
			if (Radio107699_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take its colours from the toolbar theme; onToolbarSwatchReady
		// later applies the real colour.
		this.applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate "getting track info"
		// progress. Cancelling dialog 3 cancels the running lookup and removes the dialog so it is
		// rebuilt next time.
		switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						Radio107699.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						Radio107699.this.showingTrackInfo = false;
					}
				}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						if (Radio107699.this.trackInfoTask != null) {
							Radio107699.this.trackInfoTask.cancel(true);
							Radio107699.this.trackInfoTask = null;
							Radio107699.this.trackInfoItem = null;
							Radio107699.this.removeDialog(3);
						}
					}
				});
			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item exists only when refreshNeeded is set,
	 * and a spinner asked for earlier is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When shown, share is forced onto the toolbar with its icon; otherwise it is removed from
		// the menu.
		if (this.shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup so its callbacks no longer post dialogs. The service reference
		// is dropped; unbinding already happened in onStop.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		if (this.blinkController != null) {
			this.blinkController.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
		// Goto-current-track only shows the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Before refreshing, the list position and playback state are saved, then the playlist
			// is rebuilt from resources through the manager.
			this.savePlaybackState();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			String announcement = null;
			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through to super.
			handled = false;
			if (this.playlist != null) {
				this.setRepeatMode(repeatMode, announcement);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			String announcement = null;
			handled = false;
			if (this.playlist != null) {
				this.setRepeatMode(repeatMode, announcement);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
			String announcement = null;
			handled = false;
			if (this.playlist != null) {
				this.setRepeatMode(repeatMode, announcement);
				handled = true;
				break;
			}
			break;
		}
		case R.id.share: {
			String shareText = "";
			// Share prefers the service's now-playing text, ignoring the no_track placeholder,
			// plus the current item's url if shareable. Without a current track it uses the local
			// current item, and it falls back to the station name when both give "".
			if (this.audioService != null && this.audioService.hasCurrentTrack()) {
				final String trackName = this.audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, new Object[] {trackName});
				}
				final AudioItem trackItem = this.audioService.getCurrentItem();
				if (trackItem != null && trackItem.hasShareableUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += trackItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, new Object[] {StationInfo.getStationName(this, this.stationId)});
			}
			final Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			final Playlist.Order order = Playlist.Order.SEQUENTIAL;
			String announcement = null;
			// Shuffle changes are applied, but handled stays false, so super.onOptionsItemSelected
			// also receives the item.
			handled = false;
			this.setShuffleMode(order, announcement);
			break;
		}
		case R.id.shuffle_mode_on: {
			final Playlist.Order order = Playlist.Order.SHUFFLE;
			String announcement = null;
			handled = false;
			this.setShuffleMode(order, announcement);
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (!handled && super.onOptionsItemSelected(item)) {
			return true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// State is saved on every pause, so the list position survives leaving the screen even
		// without onSaveInstanceState.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stats, description) shows its heading, divider and
		// text only when its field is non-empty, and hides all three otherwise. A missing title
		// shows the track_has_no_title string.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView trackInfoTitleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					trackInfoTitleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View trackInfoArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View trackInfoArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView trackInfoArtistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistView != null) {
						trackInfoArtistView.setText(this.trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtistView != null) {
						trackInfoArtistView.setVisibility(View.GONE);
					}
				}
				final View trackInfoAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View trackInfoAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView trackInfoAlbumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setText(this.trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setVisibility(View.GONE);
					}
				}
				final View trackInfoYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View trackInfoYearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView trackInfoYearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearView != null) {
						trackInfoYearView.setText(this.trackInfoYear);
						trackInfoYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (trackInfoYearView != null) {
						trackInfoYearView.setVisibility(View.GONE);
					}
				}
				final View trackInfoShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View trackInfoShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView trackInfoShoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setText(this.trackInfoShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setVisibility(View.GONE);
					}
				}
				final View trackInfoDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View trackInfoDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView trackInfoDescriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setText(this.trackInfoDescription);
						trackInfoDescriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the dialog has been laid out and the scroll range is known.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, Radio107699.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Streams are queried for live stats unless this url failed last time; in that
				// case the item's own info is shown at once with empty stats.
				if (item.type.isStream()) {
					if (this.isNewBadHtml(item.url)) {
						this.trackInfoItem = item;
						final StreamInfoListener callbacks = new StreamInfoListener() {

							@Override
							public void onStreamInfoReceived(final ShoutcastStats shoutcastStats) {
								Radio107699.this.trackInfoTask = null;
								Radio107699.this.trackInfoItem = null;
								// Empty stats mark a failed query. The item's own description is
								// then shown and its url remembered in lastBadHtml.
								boolean goodHtml = false;
								if (shoutcastStats != ShoutcastStats.empty()) {
									goodHtml = true;
									Radio107699.this.lastBadHtml = null;
								}
								if (goodHtml) {
									Radio107699.this.showTrackInfo(item, shoutcastStats);
								} else if (Radio107699.this.handler != null) {
									Radio107699.this.handler.post(new Runnable() {

										@Override
										public void run() {
											Radio107699.this.removeDialog(3);
											Radio107699.this.lastBadHtml = item.url;
											if (Radio107699.this.trackInfoScrollY < 0) {
												Radio107699.this.trackInfoScrollY = 0;
											}
											Radio107699.this.showingTrackInfo = true;
											Radio107699.this.trackInfoTitle = item.title;
											Radio107699.this.trackInfoAlbum = "";
											Radio107699.this.trackInfoArtist = "";
											Radio107699.this.trackInfoYear = "";
											Radio107699.this.trackInfoShoutcast = "";
											Radio107699.this.trackInfoDescription = item.description;
											Radio107699.this.showDialog(2);
										}
									});
								}
							}
						};
						final StreamInfoTask streamTask = new StreamInfoTask(callbacks);
						this.trackInfoTask = streamTask;
						// The task runs with the stream url as its only parameter; its callback
						// clears trackInfoTask and trackInfoItem before building the dialog.
						streamTask.execute(new String[] { item.url });
					} else {
						this.showTrackInfo(item, ShoutcastStats.empty());
					}
				} else {
					// Non-stream items get tag information (artist, title, album, year) from the
					// file. onError reports all nulls with year 0, which shows only the item's
					// title and description.
					this.trackInfoItem = item;
					final TrackInfoListener callbacks = new TrackInfoListener() {

						@Override
						public void onTrackInfoReceived(final String artist, final String title, final String album, final int year) {
							Radio107699.this.trackInfoTask = null;
							Radio107699.this.trackInfoItem = null;
							// Both branches post to the handler's thread; when showingTrackInfo is
							// false the dialog is filled with the returned tags.
							if (Radio107699.this.showingTrackInfo) {
								if (Radio107699.this.handler != null) {
									Radio107699.this.handler.post(new Runnable() {

										@Override
										public void run() {
											Radio107699.this.lastBadHtml = null;
											Radio107699.this.removeDialog(3);
											Radio107699.this.showTrackInfo(item, ShoutcastStats.empty());
										}
									});
								}
							} else if (Radio107699.this.handler != null) {
								Radio107699.this.handler.post(new Runnable() {

									@Override
									public void run() {
										Radio107699.this.removeDialog(3);
										Radio107699.this.lastBadHtml = null;
										if (Radio107699.this.trackInfoScrollY < 0) {
											Radio107699.this.trackInfoScrollY = 0;
										}
										Radio107699.this.showingTrackInfo = true;
										Radio107699.this.trackInfoTitle = item.title;
										Radio107699.this.trackInfoAlbum = album;
										Radio107699.this.trackInfoArtist = artist;
										// A year of 0 or less shows no year section.
										Radio107699.this.trackInfoYear = (year > 0 ? String.valueOf(year) : "");
										Radio107699.this.trackInfoShoutcast = "";
										Radio107699.this.trackInfoDescription = item.description;
										Radio107699.this.showDialog(2);
									}
								});
							}
						}

						@Override
						public void onError() {
							onTrackInfoReceived(null, null, null, 0);
						}
					};
					// Remote files are read by url. Assets are opened through a file descriptor
					// relative to the playlist folder: folder "a" and url "b.mp3" open "a/b.mp3",
					// and an empty folder uses the url as it stands.
					if (!item.isAsset()) {
						final UrlInfoTask task = new UrlInfoTask(callbacks);
						this.trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						final AssetInfoTask assetTask = new AssetInfoTask(callbacks);
						this.trackInfoTask = assetTask;
						try {
							String path = item.url;
							final String folder = (this.playlist != null) ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							final AssetFileDescriptor afd = this.getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException x) {
							x.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {

									@Override
									public void run() {
										Radio107699.this.removeDialog(3);
										if (Radio107699.this.trackInfoScrollY < 0) {
											Radio107699.this.trackInfoScrollY = 0;
										}
										Radio107699.this.showingTrackInfo = true;
										Radio107699.this.trackInfoTitle = item.title;
										Radio107699.this.trackInfoAlbum = "";
										Radio107699.this.trackInfoArtist = "";
										Radio107699.this.trackInfoYear = "";
										Radio107699.this.trackInfoShoutcast = "";
										Radio107699.this.trackInfoDescription = item.description;
										Radio107699.this.showDialog(2);
									}
								});
							}
						}
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {

					@Override
					public void run() {
						Radio107699.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound kinds, and the track index comes from
	 * pendingTrackIndex. grantResults may be empty when the request is interrupted.
	 * The pending state is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced. EXPANDED status triggers another expand, and
		// SAVED reloads the file with a 24-hour (86400000 ms) max age; other statuses do nothing.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus currentStatus = Radio107699_PlaylistManager.readStatus(this);
			if (currentStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (currentStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change and reset to false in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a lookup runs, and onCreate uses its presence to tell a
		// lookup was in progress. The scroll offset is read from the live dialog so the position
		// is kept.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is re-read on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3 unless already bound or binding.
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// them and nulls the fields, so repeated start/stop cycles never register one twice.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Radio107699.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Radio107699.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Radio107699.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Refreshes the UI from an already bound service; a new binding refreshes it again in
		// onServiceConnected.
		this.updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, so two writes do not overlap.
		if (this.playlistExpandable && !Radio107699_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds even if the connection was never made, and resets both flags so the next onStart
		// binds again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next updates look them up again; hiding the refresh
		// spinner also clears progressPending.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {
		// -1 means no swatch was found and the controls background is left unchanged. The theme
		// colour is applied in either case, with -1 falling back to the toolbar theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final LinearLayout llMusicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (llMusicControls != null) {
				llMusicControls.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Brings the cache records for every playlist track into line with storage and with the
	 * service's playback, using the owner's fields. It returns whether any record changed, so
	 * onPostExecute redraws the list only then. The loop stops early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio107699 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist currentPlaylist = this.owner.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.owner.audioCacheService != null) {
				final boolean storageAvailable = CacheSettings.isCachingAllowed();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					final boolean isServicePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					final AudioItem currentItem = isServicePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem track = this.owner.playlist.getItem(i);
						if (track != null) {
							final String uri = track.url;
							final boolean isCurrent = track.isSameAs(currentItem);
							if (this.owner.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								// A pinned record whose file is missing, or whose caching is no
								// longer allowed, is marked not downloaded. An unpinned DOWNLOADED
								// record is re-marked downloaded if its file exists, and otherwise
								// reset to NONE.
								if (cacheItem.pinned) {
									if (!(storageAvailable && this.owner.cacheFileExists(cacheItem.filePath))) {
										this.owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.owner.cacheFileExists(cacheItem.filePath)) {
										this.owner.audioCacheService.setDownloaded(uri, true);
									} else {
										this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED downloadable non-stream tracks are
								// downloaded if missing. A record still marked PLAYING or
								// STREAMING that is not the service's current track is set to
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isStream()) {
										this.owner.audioCacheService.downloadIfMissing(track.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
									this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other service state it is skipped by
							// continue.
							if (isServicePlaylist && isCurrent) {
								final AudioCacheService service;
								final CacheItem.CacheState newState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										service = this.owner.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.owner.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									service = this.owner.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the storage check runs; a pinned track whose file is
					// present, or an unpinned track not DOWNLOADED, is skipped without counting as
					// a change.
					final int size = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem track = this.owner.playlist.getItem(i);
						if (track != null) {
							final String uri = track.url;
							if (this.owner.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && this.owner.cacheFileExists(cacheItem.filePath)) {
										continue;
									}
									this.owner.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.owner.cacheFileExists(cacheItem.filePath)) {
										this.owner.audioCacheService.setDownloaded(uri, true);
									} else {
										this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				final AudioCacheService service = this.owner.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// The result is ignored if the task was cancelled, so a task stopped in onStop does
			// not touch the list.
			if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run shows the time text if blinkVisible is set and hides it otherwise, then flips the
	 * flag. Since the flag starts false, the first step after start hides the text.
	 */
	final class TimeBlinkStep implements Runnable {

		@Override
		public final void run() {
			if (Radio107699.this.currentTimeView != null) {
				final TextView view = Radio107699.this.currentTimeView;
				view.setVisibility(Radio107699.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio107699.this.blinkVisible = !Radio107699.this.blinkVisible;
			}
		}
	}

	/**
	 * Each tick copies the service position into the seek bar, when present, and the time text,
	 * with -1 shown as "0:00". It reposts itself after 1000 ms only while the service is playing,
	 * so the loop ends by itself when playback stops.
	 */
	final class ProgressTick implements Runnable {

		@Override
		public final void run() {
			if (Radio107699.this.audioService != null) {
				if (Radio107699.this.seekBar != null) {
					final int time = Radio107699.this.audioService.getPosition();
					if (time != -1) {
						Radio107699.this.seekBar.setProgress(time);
						Radio107699.this.setCurrentTimeText(TimeFormatter.format(time));
					} else {
						Radio107699.this.seekBar.setProgress(time);
						Radio107699.this.setCurrentTimeText("0:00");
					}
					if (Radio107699.this.audioService.isPlaying()) {
						Radio107699.this.seekBar.postDelayed(Radio107699.this.progressRunnable, 1000L);
					}
				} else {
					final int time = Radio107699.this.audioService.getPosition();
					if (time != -1) {
						Radio107699.this.setCurrentTimeText(TimeFormatter.format(time));
					} else {
						Radio107699.this.setCurrentTimeText("0:00");
					}
					if (Radio107699.this.audioService.isPlaying()) {
						Radio107699.this.currentTimeView.postDelayed(Radio107699.this.progressRunnable, 1000L);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
	 * current playlist with repeat OFF and the saved shuffle order, match it up with the service
	 * and refresh the list. LOADED also saves the playlist back and updates the now-playing UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldForce is computed before the local playlist is replaced, so it compares
				// the service's playlist with the old list. When the service had none, or had this
				// one, the new list is pushed to it after syncing.
				final boolean shouldForce = Radio107699.this.audioService != null && (Radio107699.this.audioService.getPlaylist() == null || Radio107699.this.audioService.getPlaylist().isSameAs(Radio107699.this.playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.Order shuffleMode = Radio107699.this.getShuffleMode();
				final Playlist playlist = Radio107699_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio107699.this.playlist = playlist;
					Radio107699.this.playlist.repeatMode = repeatMode;
					Radio107699.this.playlist.order = shuffleMode;
					Radio107699.this.syncWithServicePlaylist(Radio107699.this.playlist);
					Radio107699.this.refreshAdapter();
					Radio107699.this.savePlaylist();
					if (shouldForce) {
						Radio107699.this.audioService.setPlaylist(Radio107699.this.playlist);
						Radio107699.this.audioService.playerType = 3;
					}
					Radio107699.this.updateNowPlayingUi();
					// After a load, a service paused on this playlist makes the time start
					// blinking again, since the earlier blink state was not restored.
					if (Radio107699.this.audioService != null && Radio107699.this.isPlayingPlaylist() && Radio107699.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio107699.this.startBlinking();
					}
				}
			} else if ("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved playlist falls back to expanding from resources.
				Radio107699.this.expandPlaylist();
			} else if ("com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean shouldForce = Radio107699.this.audioService != null && (Radio107699.this.audioService.getPlaylist() == null || Radio107699.this.audioService.getPlaylist().isSameAs(Radio107699.this.playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.Order shuffleMode = Radio107699.this.getShuffleMode();
				final Playlist playlist = Radio107699_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio107699.this.playlist = playlist;
					Radio107699.this.playlist.repeatMode = repeatMode;
					Radio107699.this.playlist.order = shuffleMode;
					Radio107699.this.syncWithServicePlaylist(Radio107699.this.playlist);
					Radio107699.this.refreshAdapter();
					if (shouldForce) {
						Radio107699.this.audioService.setPlaylist(Radio107699.this.playlist);
						Radio107699.this.audioService.playerType = 3;
					}
				}
				Radio107699.this.hideRefreshProgress();
			} else if (!"com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvanix.japanese.Radio107699.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
				if (error != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						Radio107699.this.hideRefreshProgress();
						return;
					}
					default: {
						return;
					}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
	 * service is playing this playlist, so another screen's playback does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Radio107699.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
				intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button and resets time to "0:00".
				// Playing refreshes the position and stops blinking; Paused shows play and blinks.
				// Stopped resets progress and clears the title unless it already reads no_track.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				default:
					break;
				case Preparing:
					if (Radio107699.this.audioService != null) {
						Radio107699.this.setTrackTitle(Radio107699.this.audioService.getNowPlayingText());
					}
					Radio107699.this.updatePlayPauseButtons(true);
					Radio107699.this.stopBlinking();
					if (Radio107699.this.seekBar != null) {
						Radio107699.this.seekBar.setProgress(0);
					}
					Radio107699.this.setCurrentTimeText("0:00");
					break;
				case Playing:
					Radio107699.this.updateNowPlayingUi();
					Radio107699.this.updatePlayPauseButtons(true);
					Radio107699.this.stopBlinking();
					break;
				case Paused:
					Radio107699.this.updatePlayPauseButtons(false);
					Radio107699.this.startBlinking();
					break;
				case Stopped:
					Radio107699.this.resetProgress();
					Radio107699.this.updatePlayPauseButtons(false);
					Radio107699.this.stopBlinking();
					if (Radio107699.this.statusText != null && !Radio107699.this.statusText.equals(Radio107699.this.getString(R.string.no_track))) {
						Radio107699.this.setTrackTitle("");
						break;
					}
					break;
				}
				// After any state change the rows are redrawn so their per-track markers follow
				// the new state.
				final RecyclerView.Adapter adapter = Radio107699.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio107699.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					Radio107699.this.seekBar.setProgress(seekPosition);
					Radio107699.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					Radio107699.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the no_track string. When the service is stopped and the title
				// holds something else, the new text is replaced by "", matching the Stopped
				// handling above.
				final String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
				String titleText = "";
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					titleText = nowPlayingText;
					if (Radio107699.this.audioService != null && Radio107699.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio107699.this.statusText != null && !Radio107699.this.statusText.equals(Radio107699.this.getString(R.string.no_track))) {
						titleText = "";
					}
				} else {
					titleText = Radio107699.this.getString(R.string.no_track);
				}
				Radio107699.this.setTrackTitle(titleText);
			} else if (!"com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.japanese.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
				if (error != null) {
					Radio107699.this.setTrackTitle(error);
				}
			}
		}
	}

	final class AudioServiceConnection implements ServiceConnection {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service. After it is
			// stored, the UI is refreshed, and a paused service on this playlist starts the blink.
			Radio107699.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Radio107699.this.serviceBound = true;
			Radio107699.this.updateNowPlayingUi();
			if (Radio107699.this.audioService != null && Radio107699.this.isPlayingPlaylist() && Radio107699.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio107699.this.startBlinking();
			}
			if (Radio107699.this.playlist != null && Radio107699.this.audioService != null) {
				final Playlist servicePlaylist = Radio107699.this.audioService.getPlaylist();
				// A non-empty service playlist equal to ours is adopted as the local object, so
				// activity and service share one list and its current index. A missing or empty
				// service playlist is given ours instead, and different playlists are left as they
				// are.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Radio107699.this.playlist.isSameAs(servicePlaylist)) {
						Radio107699.this.playlist = servicePlaylist;
						Radio107699.this.audioService.playerType = 3;
						Radio107699.this.audioService.setCachingEnabled(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)Radio107699.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Radio107699.this.audioService.setPlaylist(Radio107699.this.playlist);
					Radio107699.this.audioService.playerType = 3;
					Radio107699.this.audioService.setCachingEnabled(false);
				}
				// Same auto-play rule as refreshAdapter: play only if the service is stopped or
				// paused on another playlist. The request is cleared whether or not playback
				// starts.
				final boolean isServicePlaylist = Radio107699.this.playlist.isSameAs(Radio107699.this.audioService.getPlaylist());
				final boolean mayAutoPlay = Radio107699.this.audioService.isStopped() || (Radio107699.this.audioService.isPaused() && !isServicePlaylist);
				if (Radio107699.this.autoPlayTrackIndex >= 0) {
					if (mayAutoPlay) {
						Radio107699.this.playTrack(Radio107699.this.autoPlayTrackIndex);
					}
					Radio107699.this.autoPlayTrackIndex = -1;
					Radio107699.this.autoPlayPending = false;
				} else if (Radio107699.this.autoPlayPending) {
					if (mayAutoPlay) {
						Radio107699.this.playTrack(0);
					}
					Radio107699.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			Radio107699.this.serviceBound = false;
		}
	}

	/**
	 * Receives the audio cache service from the same ServiceBinder type.
	 */
	final class CacheServiceConnection implements ServiceConnection {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			Radio107699.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Radio107699.this.cacheBound = true;
			// The shared cache file is merged in before the station's own cache file is selected.
			Radio107699.this.audioCacheService.mergeCache("audio_cache.dat");
			Radio107699.this.audioCacheService.selectCache("Radio107699_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Clears the bound flag and the status task reference; audioCacheService itself keeps
			// its value.
			Radio107699.this.cacheBound = false;
			Radio107699.this.statusTask = null;
		}
	}
}
