/*
 * Shows a radio playlist in a scrolling list with play, pause and stop controls, and drives
 * playback by sending intents to AudioService while also binding to it to read its state. In
 * onCreate the playlist is either built directly from resource arrays or, when those resources
 * need expansion, requested from Radio107705_PlaylistManager, whose local broadcasts later install
 * it through PlaylistManagerReceiver and refreshList. onStart binds the service and registers
 * three local receivers and onStop undoes both, so service state reaches the UI only while the
 * activity is started. Shuffle and repeat choices persist in a private preferences file, and track
 * metadata is fetched by background tasks behind a progress dialog before the track info dialog
 * shows it. Context menu entries set system sounds once storage and settings permissions are
 * granted, share text, and manage cached downloads.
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
 * Acts as its own click listener for the transport buttons and as the list adapter's item-click
 * and context-menu callback, so PlaylistAdapter calls onItemClick and populateItemContextMenu on
 * this instance.
 */
public class Radio107705 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name of the private preferences file read by getPrefs, which holds the shuffle
	 * (PLAYLIST_MODE) and repeat (REPEAT_MODE) choices as enum names. The list scroll index and
	 * playback state go instead to the activity's own getPreferences file.
	 */
	private static final String			PREFS_NAME = "com.fenvanix.japanese.AudioActivity";

	private static final String		PLAYLIST_MODE		= "PLAYLIST_MODE";
	private static final String		REPEAT_MODE		= "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
	 * dialog text, its scroll offset, the pending metadata item, the status line and the refresh
	 * flags survive recreation.
	 */
	private static final String		SIS_trackInfoTitle					= "TrackInfoTitle";
	private static final String		SIS_trackInfoAlbum					= "TrackInfoAlbum";
	private static final String		SIS_trackInfoArtist					= "TrackInfoArtist";
	private static final String		SIS_trackInfoYear						= "TrackInfoYear";
	private static final String		SIS_trackInfoShoutcast				= "TrackInfoShoutcast";
	private static final String		SIS_trackInfoDescription			= "TrackInfoDescription";
	private static final String		SIS_trackInfoScrollY					= "TrackInfoScrollY";
	private static final String		SIS_startProgressWhenActionReady	= "StartProgressWhenActionReady";
	private static final String		SIS_needRefreshAction				= "NeedRefreshAction";
	private static final String		SIS_playlistIsExpandable			= "PlaylistIsExpandable";
	private static final String		SIS_statusText							= "StatusText";
	private static final String		SIS_showingTrackInfo					= "ShowingTrackInfo";
	private static final String		SIS_fileData							= "GettingTrackInfo";
	private static final String		SIS_lastBad7Html						= "LastBad7Html";

	/**
	 * Key in the activity preferences for the first fully visible row; savePlaybackState writes it
	 * and refreshList scrolls back to it.
	 */
	private static final String		LAST_LIST_INDEX	= "listIndex";

	// Broadcast handling
	private AudioServiceReceiver				audioServiceReceiver;
	private SetRingtoneReceiver 				setRingtoneReceiver;
	private PlaylistManagerReceiver			playlistManagerReceiver;

	private LocalBroadcastManager				localBroadcastManager;

	// Service info
	private AudioService							audioService;
	/**
	 * Set only by audioCacheServiceConnection; where it is null, download and delete requests fall
	 * back to intents sent to AudioCacheService instead of direct calls.
	 */
	private AudioCacheService					audioCacheService;
	private boolean									cacheBound			= false;

	// Audio data
	private Playlist								playlist;

	private CacheLoader						playlistTask;
	private CacheSyncTask						syncTask;

	// Metadata
	private View										trackInfoView;
	/**
	 * Text shown by the track info dialog. showTrackInfo fills these on the UI thread,
	 * onPrepareDialog copies them into the views, and they are saved and restored across
	 * recreation; trackInfoScrollY is the description scroll offset reapplied after layout.
	 */
	int												trackInfoScrollY;
	String											trackInfoTitle;
	String											trackInfoAlbum;
	String											trackInfoArtist;
	String											trackInfoYear;
	String											trackInfoShoutcast;
	String											trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is set before showDialog(DIALOG_GETTING_INFO) and
	 * cleared on success, failure or cancel, and a non-null value in the saved state tells
	 * onCreate that a fetch was in progress.
	 */
	AudioItem										pendingTrackInfoItem;

	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask									trackInfoTask;

	/**
	 * URL of the last stream whose metadata parse failed; isNewHtml compares against it so the
	 * same failing URL is not fetched again. It is volatile so writes made in task callbacks on
	 * any thread are seen by the UI thread.
	 */
	volatile String								lastBadHtml;

	/**
	 * True when the playlist must be produced by the playlist manager rather than built directly
	 * from resources; it gates the refresh action, saving in onStop and reloading in onRestart.
	 */
	private boolean									playlistExpandable;
	/**
	 * True only for a fresh launch not opened from a notification. It is consumed once, by
	 * whichever of refreshList or onServiceConnected first runs with both a playlist and a
	 * connected service.
	 */
	private boolean									autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean									retainingInstance;

	// Tracks list
	protected RecyclerView						recycler;
	protected LinearLayoutManager				layoutManager;

	// Progress handling
	private MenuItem								refreshMenuItem;
	/**
	 * refreshAnimating records a request to show refresh progress that could not be applied yet
	 * because refreshMenuItem did not exist; onCreateOptionsMenu applies it later.
	 * needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean									refreshAnimating;
	private boolean									needRefreshAction	= false;

	// Dialog IDs
	private static final int					DIALOG_TRACK_INFO		= 2;
	private static final int					DIALOG_GETTING_INFO	= 3;
	boolean												showingTrackInfo;

	/**
	 * Stays -1 until onCreate looks it up; used for the station-name fallback in share text.
	 */
	int stationId = -1;
	/**
	 * Sound kind (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission.
	 * The kind also serves as the permission request code, and both fields return to -1 when the
	 * request completes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;		// Default

	private Toast toast = null;
	private String statusText;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int toolbarColor;
	/**
	 * ARGB colors, mostly opaque white, used until applyToolbarColors resolves a theme or swatch
	 * color.
	 */
	private int textColor = 0xdfffffff;
	private int controlColor = 0xdfffffff;

	/**
	 * serviceBindPending covers the gap between bindService and onServiceConnected so onStart does
	 * not bind twice; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Decide which context menu entries populateItemContextMenu offers and which of them
	 * onContextItemSelected acts on.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;

	private boolean showShareAction = true;

	// Blink timer logic
	private boolean blinkVisible = false;

	/**
	 * Each run flips the elapsed-time text between visible and invisible, giving a blinking time
	 * display. The receiver starts it for the playing, preparing and stopped states and stops it
	 * on pause, and onDestroy stops it.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable(){
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Reads the service position, updates the seek bar when one has been found and the time text,
	 * then reposts itself after 1000 ms only while the service reports playing, so polling ends by
	 * itself on pause or stop. A position of -1 means no position, and the text then falls back to
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable(){
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					// No seek bar: only the time text is updated, and the repost goes through the
					// time view that setCurrentTimeText looked up just before.
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private int rotation = -1;

	/**
	 * Builds share text: the title followed by the non-empty parts of artist, album and year in
	 * parentheses, then the item URL when it is shareable; with no title the URL alone is used.
	 * Example: title "Song", artist "A", empty album, year "1999" gives "Song (A, 1999)", which is
	 * then wrapped in the listening_to string.
	 */
	private String describeItem(final AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				// Separators are chosen so no leading or doubled comma appears whichever of the
				// three parts are missing.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
							title += (", " + album);

						if (hasYear)
							title += (", " + year);
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
							title += (", " + year);
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// The URL is separated by one space; the title is non-empty at this point, so the
				// space is always added here.
				if (item.hasShareableUrl())
				{
					if (title.length() > 0)
						title += " ";

					title += item.url;
				}

				description = title;
			}
			else
			{
				final String url = item.url;
				if (url != null && url.length() > 0)
					description = item.url;
			}
		}

		// An empty string is returned for a null item or one with neither title nor URL, so
		// callers can fall back to the station name.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Request code 50 is the system settings screen opened by requestWriteSettingsPermission. That
	 * screen returns no grant result, so the permission is checked again here: if granted, the
	 * pending sound request resumes through setSoundWithPermission, otherwise the pending pair is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Transport button handler. Play, pause and stop are sent to the service as intents through
	 * startService instead of direct calls, and every branch needs the bound service except the
	 * local previous and next fallback.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch(v.getId())
			{
				// The playlist is handed to the service before the play intent, so playback starts
				// at this playlist's current index, or 0 without a playlist; player type 3 is set
				// both on the service field and as an extra.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// When the service is playing this playlist, navigation goes through the service;
				// otherwise only the local playlist's current index moves and the list redraws,
				// without starting playback.
				case R.id.prev:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Toggles between SEQUENTIAL and SHUFFLE starting from the persisted mode returned
				// by getPlaylistMode, so a stored preference wins over playlist.order.
				case R.id.indicator_shuffle:
				{
					final Playlist.Order newMode;
					final String message;
					final Playlist.Order oldMode = getPlaylistMode();

					if (oldMode == Playlist.Order.SEQUENTIAL)
					{
						newMode = Playlist.Order.SHUFFLE;
						message = getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						newMode = Playlist.Order.SEQUENTIAL;
						message = getString(R.string.audio_shuffle_is_off);
					}

					setPlaylistMode(newMode, message);
					break;
				}

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
				// local playlist's mode, or OFF when there is no playlist.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					String message = "";
					Playlist.RepeatMode oldMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(oldMode)
					{
						case OFF:
							newMode = Playlist.RepeatMode.ONE_TRACK;
							message = getString(R.string.repeating_current_song);
							break;

						case ONE_TRACK:
							newMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							break;

						case ALL_TRACKS:
							newMode = Playlist.RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							break;
						}

					setRepeatMode(newMode, message);
					break;
				}
			}
		}
	}

	/**
	 * Each context menu entry carries the track index as its item ID and the action as its group
	 * ID, as populateItemContextMenu adds them. Groups not listed go to the superclass; a listed
	 * group that breaks out of the switch still reaches the shared return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();

		if (index != RecyclerView.NO_POSITION)
		{
			switch(item.getGroupId())
			{
				// Only records the item and shows the progress dialog; onPrepareDialog then starts
				// the metadata fetch for pendingTrackInfoItem.
				case 6:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				}

				// Groups 1 to 3 set the item as ringtone, notification or alarm sound. Without
				// WRITE_SETTINGS the settings screen is requested first and the sound is set later
				// from onActivityResult.
				case 1:
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}

						return true;
					}

					break;

				case 2:
					if (showNotificationMenu)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}

						return true;
					}

					break;

				case 3:
					if (showAlarmMenu)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}

						return true;
					}

					break;

				// Shares the row's description, or the station name when describeItem returns an
				// empty string; the share intent is started only when an item was found.
				case 4:
				{
					if (showShareMenu)
					{
						Intent intent = null;

						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String shareText = describeItem(audioItem);

								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}

					break;
				}

				// Both groups play the selected row through playTrack, which also moves the
				// playlist's current index.
				case 14:
				case 15:
				{
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();

					return true;
				}

				// Pause and stop act only when the service is playing this playlist and the row is
				// its current track, so a stale menu on another row does nothing.
				case 16:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;

				// Resets the item's cached progress to 0. When the row is the service's current
				// track, the service's current track is cleared first; with no matching track and
				// no bound cache service nothing changes and no redraw happens.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean clearQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (clearQueue)
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							audioService.clearCurrentTrack();

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItem(index).url, 0);

							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItem(index).url, 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();

							return true;
						}
					}
					break;
				}

				// Downloads a non-stream item and plays it when done. The PLAY intent for
				// AudioService carries the index, player type, playlist id, manager prefix, title
				// and a PendingIntent that reloads the saved playlist file; it is wrapped in a
				// PendingIntent and handed to the cache service directly, or through a DOWNLOAD
				// intent when that service is not bound.
				case 11:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodeGenerator.next(). With flags 0, a matching intent with the same
							// code would reuse an earlier PendingIntent instead of creating a new
							// one.
							final int id = RequestCodeGenerator.next();
							// Captured into a final local that shadows the field; inside this
							// block it is already known to be non-null.
							final Playlist playlist = this.playlist;

							String trackTitle = audioItem.title;
							Intent autoplayIntent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
							autoplayIntent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								autoplayIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", playlist.id);

							autoplayIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_MANAGER_PREFIX", Radio107705_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								autoplayIntent.putExtra("com.fenvanix.japanese.extra.TITLE", trackTitle);

							// A second PendingIntent with its own request code lets whoever fires
							// the autoplay intent also load the saved playlist file first.
							Intent loadPlaylistIntent = Radio107705_PlaylistManager.createLoadIntent(this, "Radio107705_playlist.json");
							int loadPlaylistId = RequestCodeGenerator.next();
							PendingIntent loadPlaylist = PendingIntent.getService(this, loadPlaylistId, loadPlaylistIntent, 0);
							autoplayIntent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

							PendingIntent autoplay = PendingIntent.getService(this, id, autoplayIntent, 0);
							if (autoplay != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url, false, true, autoplay);
								}
								else
								{
									Intent cacheIntent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY_INTENT", autoplay);

									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}

							return true;
						}
					}
					break;
				}

				// Queues the download only when the file is missing, with no autoplay; stream
				// items and non-downloadable items are skipped.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadIfMissing(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.fenvanix.japanese.extra.AUTOPLAY", false);

								startService(intent);
							}

							return true;
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; there is no intent fallback here,
				// unlike download and delete.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;
				}

				// Deletes the cached copy, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.fenvanix.japanese.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.japanese.extra.FROM_URI", audioItem.url);
								startService(intent);
							}

							return true;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable delegates to it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

	/**
	 * Sets up the control bar, list and saved state, then decides where the playlist comes from.
	 * Binding to the service waits for onStart, so nothing here may use audioService.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio107705_activity_title);

		// Inflates the radio control bar into the stub; setInflatedId(View.NO_ID) leaves the
		// inflated root with the ID from its own layout instead of overriding it.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons may already be set, so each is looked up only when still null before the
		// click listener is attached.
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		// Specify a LinearLayoutManager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Looked up only once; a value already set is kept.
		if (stationId == -1)
			stationId = StationInfo.getStationId(this);

		// Did we have any track information being displayed?
		boolean showTrackInfo = false;
		// Managed dialogs opened with showDialog are restored by the framework after recreation,
		// so the dialog text and pendingTrackInfoItem must be restored here before onPrepareDialog
		// runs again.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SIS_showingTrackInfo);
			lastBadHtml = savedInstanceState.getString(SIS_lastBad7Html);
			pendingTrackInfoItem = savedInstanceState.getParcelable(SIS_fileData);
			// A non-null pending item means a fetch was running; here it only changes the playlist
			// load age below.
			showTrackInfo = (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString(SIS_trackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(SIS_trackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(SIS_trackInfoArtist);
			trackInfoYear = savedInstanceState.getString(SIS_trackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(SIS_trackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(SIS_trackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(SIS_trackInfoScrollY, 0);

			statusText = savedInstanceState.getString(SIS_statusText);
			// Restoring the status text also writes it into the title view.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean(SIS_startProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(SIS_needRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(SIS_playlistIsExpandable);
		}
		
		// Was autoPlayTrack provided?
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// A track index from the launching intent, -1 when absent; it is played once the
			// playlist and service are both ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Only when the manager is not already loading or expanding does this activity start work.
		// Expandable resources are loaded with a maximum age of 86400000 ms (24 × 60 × 60 × 1000,
		// one day), or 0 while track info is showing or being fetched; static resources are built
		// right here.
		if (!Radio107705_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107705_track_types, R.array.Radio107705_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load playlist, refresh daily (unless showing metadata)
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// This static playlist will not change
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The id is the class name, the same id expandPlaylist gives, so both paths
				// produce playlists with one identity for isSameAs checks.
				expander.basePath = "Radio107705/radio_playlist_480839_504518_107705";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio107705_track_files, R.array.Radio107705_track_titles, R.array.Radio107705_track_descriptions, R.array.Radio107705_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			// The manager is busy: only a fresh start recomputes the flags, while after recreation
			// the saved values are kept. If expansion is under way the refresh indicator is
			// requested, and it is deferred until the menu exists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Radio107705_track_types, R.array.Radio107705_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio107705_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Ensure correct volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner ad
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded in the rotation field.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 means no swatch color is known yet, so colors come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Chooses the text color (newColor, or the toolbar theme's color for -1, keeping the current
	 * value when no theme resolves) and derives controlColor from the theme tint against it. Play,
	 * pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its
	 * pixels with the color.
	 */
	private void applyToolbarColors(int newColor)
	{
		if (newColor == -1)
		{
			int attr = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				// Get primary color to act as default
				int color = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, attr));
				this.textColor = color;
			}
		}
		else
		{
			// Use new color as text
			this.textColor = newColor;
		}

		// Control coloring may need to be adjusted
		controlColor = textColor;

		int attr = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			controlColor = ThemeUtils.getToolbarTintAlt(ThemeUtils.getThemeStyle(this, attr), textColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds each managed dialog once; its contents are filled in onPrepareDialog on every
	 * display.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the AlertDialog supplies one; the reference is
				// kept for onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so onSaveInstanceState stops
							// saving the scroll offset.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case DIALOG_GETTING_INFO:
			{
				// Cancelling aborts the fetch and removes the dialog instead of only dismissing
				// it, so the next showDialog builds a fresh one; removal happens only while a task
				// is running.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});

				dialog = pd;
				break;
			}

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean hasStandardOptionsMenu = false;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is kept as an always-visible toolbar icon, or removed entirely when
		// disabled.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a start request deferred by
		// startRefreshAnimation is applied now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, hasStandardOptionsMenu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the metadata task and stops the blink timer so no callback updates views after
	 * destruction.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		if (blinkController != null)
			blinkController.stop();

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items not handled here, and the shuffle items below, are passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch(item.getItemId())
		{
			// Prefers what the service reports as playing, adding the shareable URL of its current
			// item; otherwise describes this playlist's current item; otherwise falls back to the
			// station name. The no_track placeholder is never shared as a title.
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String currentTrack = audioService.getNowPlayingText();

					if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, currentTrack);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = describeItem(audioItem);
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			// The three repeat items are handled only when a playlist exists; otherwise the
			// superclass gets them.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else
				{
					handled = false;
				}
				break;

			// After applying the mode the item is still offered to the superclass, since handled
			// stays false.
			case R.id.shuffle_mode_off:
			{
				final Playlist.Order mode = Playlist.Order.SEQUENTIAL;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				final Playlist.Order mode = Playlist.Order.SHUFFLE;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Saves the scroll position and playback state before requesting a fresh expansion
			// from resources.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				handled = false;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Applies the order to the UI playlist and to the service's playlist, which may be the same
	 * object, then persists it with commit, which writes synchronously, so getPlaylistMode reads
	 * it back at once. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(final Playlist.Order mode, final String message)
	{
		if (playlist != null)
			playlist.order = mode;

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
			audioServicePlaylist.order = mode;

		// Save it in the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Send message to user
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sends the mode to the service first, then to the local playlist, and persists it under
	 * REPEAT_MODE like setPlaylistMode does.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		// Pass repeat mode request to audio service to pass along
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// Save it in the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Send message to user
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stores the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Runs before every display of a managed dialog. For track info it fills five sections, title,
	 * artist, album, year, stream statistics and description, hiding heading, divider and text
	 * when a field is empty; for the progress dialog it starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					View labelView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (labelView != null)
							labelView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelView != null)
							labelView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (labelView != null)
							labelView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelView != null)
							labelView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (labelView != null)
							labelView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelView != null)
							labelView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (labelView != null)
							labelView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (labelView != null)
							labelView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (labelView != null)
							labelView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog's layout pass;
							// scrolling before layout would have no content height to scroll in.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (labelView != null)
							labelView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;

			// Chooses the fetch by item kind: server statistics for streams, tag reading from an
			// asset descriptor for packaged files, or a URL task for everything else. Every
			// failure path clears the task and pending item and removes the dialog.
			case DIALOG_GETTING_INFO:
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null)
				{
					// A stream URL equal to lastBadHtml is not retried; the item is shown at once
					// with empty statistics.
					if (audioItem.type.isStream())
					{
						// Prepare task but don't run unless the URL is different
						String currentUrl = audioItem.url;

						if (isNewHtml(currentUrl))
						{
							pendingTrackInfoItem = audioItem;
							StreamInfoListener metadataTaskCallback = new StreamInfoListener()
							{
								public void onStreamInfoReceived(ShoutcastStats trackInfo)
								{
									lastBadHtml = null;		// reset HTML flag so show runs
									showTrackInfo(audioItem, trackInfo);
								}

								public void metadataParsingFailed(Exception ex)
								{
									String currentUrl = audioItem.url;

									lastBadHtml = currentUrl;	// prevent loop on failure

									trackInfoTask = null;
									pendingTrackInfoItem = null;

									// Dialog removal is posted to the handler, created on the main
									// thread with the activity, so it runs on the UI thread
									// whatever thread the callback uses.
									if (handler != null)
									{
										handler.post(new Runnable(){
											public void run()
											{
												removeDialog(DIALOG_GETTING_INFO);
											}
										});
									}
								}
							};

							StreamInfoTask metadataTask = new StreamInfoTask(metadataTaskCallback);
							trackInfoTask = metadataTask;
							metadataTask.execute(currentUrl);
						}
						else
						{
							// Same URL failed before, so show the item without stream metadata
							ShoutcastStats empty = ShoutcastStats.empty();
							showTrackInfo(audioItem, empty);
						}
					}
					else
					{
						// Bookmark this file data in case of rotation
						pendingTrackInfoItem = audioItem;
						// The tag title from the callback is not used; the new item keeps the
						// original title, URL, description and type, takes artist and album from
						// the tags, and a year of 0 or less becomes an empty string.
						TrackInfoListener metadataTaskCallback = new TrackInfoListener()
						{
							public void onTrackInfoReceived(String artist, String title, String album, int year)
							{
								lastBadHtml = null;		// reset HTML flag
								showTrackInfo(new AudioItem(audioItem.title, audioItem.url, audioItem.description, artist, album,
										(year > 0) ? String.valueOf(year) : "", audioItem.type), ShoutcastStats.empty());
							}

							public void onError()
							{
								lastBadHtml = null;

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable(){
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);
										}
									});
								}
							}
						};

						// Asset paths are prefixed with the playlist folder when it is non-empty;
						// for example folder "music" and URL "a.mp3" open "music/a.mp3". An
						// IOException from openFd ends the fetch and removes the dialog.
						if (audioItem.isAsset())
						{
							AssetInfoTask metadataTask = new AssetInfoTask(metadataTaskCallback);
							trackInfoTask = metadataTask;
							
							try
							{
								String fromUrl = audioItem.url;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									fromUrl = folder + "/" + fromUrl;

								AssetFileDescriptor afd = getAssets().openFd(fromUrl);
								metadataTask.execute(afd);
							}
							catch (IOException ex)
							{
								ex.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask metadataTask = new UrlInfoTask(metadataTaskCallback);
							trackInfoTask = metadataTask;
							metadataTask.execute(audioItem.url);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	/**
	 * Request codes 1 to 3 are the sound kinds passed by setSoundWithPermission; each sets the
	 * sound only when the first result is a grant. The pending pair is cleared for every code,
	 * including those handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the background, an expandable playlist is rechecked with the manager:
	 * EXPANDED triggers a new expansion request and SAVED a load with a one-day maximum age; other
	 * statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Upon return, check on the playlist
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Radio107705_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the dialog is showing; otherwise the
	 * key is absent and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable(SIS_fileData, pendingTrackInfoItem);

		outState.putString(SIS_lastBad7Html, lastBadHtml);

		outState.putBoolean(SIS_showingTrackInfo, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(SIS_trackInfoScrollY, trackInfoScrollY);
			}
		}

		outState.putString(SIS_trackInfoTitle, trackInfoTitle);
		outState.putString(SIS_trackInfoAlbum, trackInfoAlbum);
		outState.putString(SIS_trackInfoArtist, trackInfoArtist);
		outState.putString(SIS_trackInfoYear, trackInfoYear);
		outState.putString(SIS_trackInfoShoutcast, trackInfoShoutcast);
		outState.putString(SIS_trackInfoDescription, trackInfoDescription);

		outState.putBoolean(SIS_startProgressWhenActionReady, refreshAnimating);
		outState.putBoolean(SIS_needRefreshAction, needRefreshAction);
		outState.putBoolean(SIS_playlistIsExpandable, playlistExpandable);
		outState.putString(SIS_statusText, statusText);
	}

	/**
	 * Binding with BIND_AUTO_CREATE also creates the service, and both the bind and the receiver
	 * registrations are guarded so a repeated start does not duplicate them. syncPlaybackUi does
	 * nothing until the service connects, after which onServiceConnected calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Load preferences
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;

			Intent intent = new Intent("com.fenvanix.japanese.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.fenvanix.japanese.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvanix.japanese.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.fenvanix.japanese.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioFilter.addAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioFilter.addAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioFilter.addAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioFilter.addAction("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
		}

		syncPlaybackUi();
	}

	/**
	 * Undoes everything onStart set up. The playlist is saved only when the manager is not already
	 * saving or expanding, and any running cache sync is cancelled.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Has a playlist manager operation completed?
		if (playlistExpandable && !Radio107705_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBindPending)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so they are looked up again after restart; a null titleView also lets
		// syncPlaybackUi rewrite the title.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The muted swatch color becomes the control bar background and the vibrant one the text and
	 * icon color; -1 means the swatch has no muted color.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
	{
		if (mutedColor != -1)
		{
			toolbarColor = mutedColor;

			// Apply the muted color to the background of the buttons
			final LinearLayout buttons = findViewById(R.id.music_controls);
			if (buttons != null)
				buttons.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return parentNavigation.check(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles local broadcasts from the audio service. Every action is ignored unless the
	 * service's playlist is this one, so playback started from another screen does not change this
	 * UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore audio state changes for this playlist unless it is playing it
			if (!isPlayingThisPlaylist())
				return;

			if ("com.fenvanix.japanese.broadcast.STATE_CHANGED".equals(action))
			{
				String newStateName = intent.getStringExtra("com.fenvanix.japanese.extra.STATE");
				intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name, so the service must send one
				// of the PlaybackState constant names.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
				switch(newState)
				{
					// Playing re-syncs title, time and polling, shows the pause button and makes
					// the time visible before the blink timer runs.
					case Playing:
						syncPlaybackUi();

						updatePlayPauseButtons(true);

						// Ensure playing state shows with time
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Preparing resets the position display to 0 while keeping the pause button,
					// since playback is about to start.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.stop();
						break;

					// The seek bar may not be cached yet, so it is looked up here. Any real status
					// text is cleared, while the no_track placeholder is left showing.
					case Stopped:
						// Get seekbar if not already set
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// Redraws every row so each row's playing or paused indicator follows the new
				// state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.japanese.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvanix.japanese.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenvanix.japanese.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.japanese.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles manager results. Loaded and expanded playlists replace the UI playlist with repeat
	 * mode OFF and the persisted order, a failed load triggers an expansion, and an expansion
	 * error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The match with the service is computed before the playlist is replaced, so it
			// compares the service with the old UI playlist; it is also true when the service has
			// no playlist yet.
			if ("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist is freshly loaded and will also be marked as current playlist
				boolean sameAsServicePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlaylistMode();

				Playlist loadedPlaylist = Radio107705_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Update UI with playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncServicePlaylist(playlist);

					refreshList();

					// The freshly loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (sameAsServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					// Ensure proper time displays according to playback state
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
								blinkController.stop();
						}
					}
				}
			}
			else if ("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Did audio service refer to the now-expanded playlist?
				boolean servicePlaylistMatch = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlaylistMode();

				// Playlist is freshly expanded and will also be marked as current playlist
				Playlist expandedPlaylist = Radio107705_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// Update UI with playlist
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncServicePlaylist(playlist);

					refreshList();

					// If audio service was using this playlist, also update its reference
					if (servicePlaylistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.japanese.Radio107705.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
				// UI, by stopping the refresh indicator.
				String errorMessage = intent.getStringExtra("com.fenvanix.japanese.PlaylistManager.extra.STATUS");
				if (errorMessage != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorMessage);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives results from SetRingtoneService; registered in onStart and unregistered in onStop
	 * with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.japanese.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvanix.japanese.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's playback state on a
	 * background thread, reaching everything through its activity field. It returns whether
	 * anything changed so onPostExecute can redraw the list, and the loops stop early once the
	 * task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio107705 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean cacheAllowed = CacheSettings.isCachingAllowed();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				// Update cache list
				if (activity.audioService != null)
				{
					// Process list that matches service list, otherwise everything is stopped
					boolean sameAsServicePlaylist = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
					AudioItem siAudioItem = sameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.url;
							boolean matches = item.isSameAs(siAudioItem);
							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry whose file is missing, or for which caching is
								// not allowed, is marked not downloaded.
								if (cacheItem.pinned)
								{
									boolean exists = (cacheAllowed
											&& activity.audioCacheService != null && cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (!exists)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = (cacheAllowed
											&& activity.audioCacheService != null && cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (exists)
										activity.audioCacheService.setDownloaded(url, true);
									else
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								boolean isStreamingOrPlaying = (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING);

								// Queued items start downloading when downloads are allowed
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isStream())
										activity.audioCacheService.downloadIfMissing(item.url);
								}
								// This list isn't playing, so stop streaming or playing
								else if (isStreamingOrPlaying && (!sameAsServicePlaylist || !matches))
								{
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item copies its state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (sameAsServicePlaylist && matches)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setState(url, newState);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{					
					// Only cache those items that are stored in the cache
					int count = activity.playlist.size();
					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									boolean exists = (cacheAllowed
											&& activity.audioCacheService != null && cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (!exists)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = (cacheAllowed
											&& activity.audioCacheService != null && cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

									if (exists)
										activity.audioCacheService.setDownloaded(url, true);
									else
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{				
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		/**
		 * Redraws on the UI thread only when the task finished uncancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private static String getEventName()
	{
		// Lowercases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio107705_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Asks the playlist manager to load the saved playlist if it is not older than the given age
	private void loadPlaylist(long validForMs)
	{
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver; load, save and expand all use the same file name.
		Intent intent = new Intent("com.fenvanix.japanese.Radio107705.PlaylistManager.action.LOAD", null, this, Radio107705_PlaylistManager.class);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107705_playlist.json");

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.MAX_AGE_MILLISECS", validForMs);

		startService(intent);
	}

	// Fills the track info fields and shows the track info dialog on the UI thread
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats trackInfo)
	{
		// Cleared before posting, so a recreation in the meantime does not restart the fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);

					String info = "";
					// This is a reference comparison, so only the very instance ShoutcastStats.empty()
					// returns is treated as having no stream data.
					if (trackInfo != null && trackInfo != ShoutcastStats.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						// The stream description, when present, follows the title after one blank
						// line.
						trackInfoTitle = (trackInfo.getDescription().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getDescription() : audioItem.title;

						// Combine shoutcast/icecast status information
						info = (getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator);
						info += (getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator);
						info += (getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator);
						info += (getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator);
						info += (getString(R.string.metadata_bitrate, trackInfo.bitrate));
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = info;
					// Streams have no tag data, so artist, album and year are blanked for them.
					trackInfoArtist = audioItem.type.isStream() ? "" : audioItem.artist;
					trackInfoAlbum = audioItem.type.isStream() ? "" : audioItem.album;
					trackInfoYear = audioItem.type.isStream() ? "" : audioItem.year;

					trackInfoDescription = audioItem.description;

					// A new dialog always starts at the top of the description.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back or outside goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final Dialog.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button replaces play only when asked for and the service is playing this playlist.
	 * For example, with another screen's playlist playing, this screen keeps play visible and
	 * pause hidden.
	 */
	private void updatePlayPauseButtons(boolean showingAudioControls)
	{
		boolean show = (showingAudioControls && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/*
	 * Checks if the given URL differs from the last one that failed
	 */
	private boolean isNewHtml(String html)
	{
		// Null is never new, so an item without a URL falls to the empty-statistics path.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Setting playback sounds requires WRITE_SETTINGS in v6.0+
		pendingRequestCode = requestCode;
		// Remembered so onActivityResult can resume the same request after the settings screen
		// returns.
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_POSITIVE:
						// Opens the system page where the user grants WRITE_SETTINGS to this
						// package; the result returns through onActivityResult with code 50.
						Intent write_settings_intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						write_settings_intent.setData(Uri.parse("package:com.fenvanix.japanese"));
						startActivityForResult(write_settings_intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible, plus the
	 * playlist's playback state name and current index, in the activity's own preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LAST_LIST_INDEX, listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * One Toast is reused so rapid toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns the persisted order, else the playlist's order, else the service's order, else
	 * SEQUENTIAL. A stored name that is not an Order constant makes valueOf throw.
	 */
	private Playlist.Order getPlaylistMode()
	{
		String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
		Playlist.Order playerMode = (savedMode != null) ? Playlist.Order.valueOf(savedMode) : null;

		if (playerMode == null)
		{
			if (playlist != null)
				return playlist.order;

			if (audioService != null)
				return audioService.getOrder();

			playerMode = Playlist.Order.SEQUENTIAL;
		}

		return playerMode;
	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE. When it is missing, the request uses the sound kind as
	 * request code, so onRequestPermissionsResult can map codes 1 to 3 back to sound types; when a
	 * rationale is due it is shown first. When already granted, the sound is set at once and the
	 * pending pair cleared.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		// Accessing external storage requires WRITE_EXTERNAL_STORAGE permission
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio107705.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission already granted
			switch(requestCode)
			{
				case 1:
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int typeId;

		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeId);
	}

	/**
	 * Requires mounted external storage and a valid index, rejects live streams, and rejects the
	 * ringtone type on devices without telephony. The item, the playlist folder and the type are
	 * then sent to SetRingtoneService.
	 */
	private void setSystemSound(int index, int type)
	{
		// Only attempt to save to SD card if mounted and available
		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState))
		{
			// Look for selected audio
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				
				if (audioItem != null)
				{
					if (audioItem.type.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.fenvanix.japanese.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.japanese.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The text is also kept in statusText so it can be saved and restored.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;

		if (titleView == null)
			titleView = findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(newTitle);
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as a row no longer bound to an adapter position, are ignored.
		if (index < 0)
			return;

		// Start new track
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries are added with the action as group ID and the index as item ID, matching
	 * onContextItemSelected. Track info is offered only when the item exists, and the ringtone
	 * entry only on devices with telephony.
	 */
	@Override
	public void populateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasPhoneService())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (showNotificationMenu)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (showAlarmMenu)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (showShareMenu)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Always moves the playlist's current index, but starts playback only when the adapter has the
	 * item and the service is connected. Nulling titleView makes syncPlaybackUi write the new
	 * now-playing text; when not yet bound, the same play intent is used to bind.
	 */
	private void playTrack(final int index)
	{
		// Update currently playing index in playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);

		RecyclerView.Adapter adapter = recycler.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);

			startService(intent);

			// New audio file (different from list file)
			titleView = null;

			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

    /**
     * Connection for AudioService. On connect it adopts the service's playlist when it is this
     * one, or gives the service this playlist when the service has none, and then runs any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
			// The binder hands over the service through serviceRef; the null checks below cover an
			// empty reference.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

			syncPlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.stop();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					final Playlist audioPlaylist = audioService.getPlaylist();
					if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
					{
						// Same playlist: the service's instance is adopted so the list shows the
						// service's current index and playback state.
						if (playlist.isSameAs(audioPlaylist))
						{
							// Transfer playlist changes to UI so that state is correct
							playlist = audioPlaylist;

							audioService.playerType = 3;

							// Don't autostart playing previous track
							audioService.setCachingEnabled(false);

							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								((PlaylistAdapter)adapter).setPlaylist(audioPlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
					}

					// A requested track index takes precedence over general autoplay, and both are
					// consumed here so a later refreshList does not replay.
					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;

						// Cancel autoplay on resume
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart)
					{
						// Start playing track while the service is stopped, or paused on another playlist
						boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

						// Autoplay starts track 0 only when the service is stopped, or paused on a
						// different playlist; if it is already playing anything, or paused on this
						// playlist, playback is left alone.
						if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist))
							playTrack(0);

						// Cancel autoplay on resume
						autoPlayOnStart = false;
					}
				}
			}
        }

		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; once connected, the shared cache file is merged in before
	 * the station's own cache file is selected.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Radio107705_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistTask = null;
		}
	};

	// Copies the state of the service playlist into a freshly loaded or expanded playlist and hands it to the service
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkLoaded();

				// When the service playlist differs from the UI playlist but has the same identity
				// as the loaded one, the current track is found again in the loaded list. The old
				// index is kept while it still points at the service's current item, else the item
				// is searched for, then its URL; for example, an item moved from index 3 to 5
				// gives index 5.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;

					// Has current index moved?
					int newIndex = RecyclerView.NO_POSITION;
					int oldIndex = servicePlaylist.getCurrentIndex();
					if (oldIndex == RecyclerView.NO_POSITION || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = loadedPlaylist.indexOf(currentItem);
							if (newIndex == RecyclerView.NO_POSITION)
								newIndex = loadedPlaylist.indexOf(currentItem.url);
						}
					}
					else
					{
						newIndex = oldIndex;
					}

					// Ensure index is valid before setting it
					if (loadedPlaylist.isValidIndex(newIndex))
						loadedPlaylist.setCurrentIndex(newIndex);
				}

				// Transfer playback state so that state is correct
				loadedPlaylist.playbackState = audioService.getState();
			}

			// Update audio service
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	// Sync playback UI components to current state
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is rewritten only when the view is not cached, which happens after
				// onStop or playTrack clears it.
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getPosition();
				setCurrentTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");

				// Starts the one-second position polling while playing; progressRunnable stops
				// itself once playback ends.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTimeText(String value)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	private boolean isPlayingThisPlaylist()
	{
		// Identity is decided by Playlist.isSameAs, not by object reference.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 WRITE_SETTINGS is granted at install, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	// Starts the refresh indicator, or defers it until the menu item exists
	private void startRefreshAnimation()
	{
		// The flag stays true only when the menu item does not exist yet, for onCreateOptionsMenu
		// to pick up.
		refreshAnimating = true;
		if (refreshMenuItem != null)
		{
			refreshAnimating = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshAnimating = false;
	}

	// Asks the playlist manager to expand the playlist resources and save the result
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107705_PlaylistManager.class);

		// A playlist with the same base path, order, repeat mode and id is set as the manager's
		// current playlist before the service starts. The array resource IDs tell the manager what
		// to expand, and the result is saved and broadcast as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander uiPlaylist = new Playlist.PlaylistExpander(this);
		uiPlaylist.basePath = "Radio107705/radio_playlist_480839_504518_107705";
		uiPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
		uiPlaylist.order = getPlaylistMode();
		uiPlaylist.repeatMode = Playlist.RepeatMode.OFF;
		uiPlaylist.id = getClass().getName();

		Radio107705_PlaylistManager.setCurrentPlaylist(uiPlaylist.build());

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107705_track_files);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107705_track_titles);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107705_track_descriptions);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107705_track_types);
		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107705_playlist.json");

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
	 * saved row. Autoplay follows the same rules as onServiceConnected, and without a connected
	 * service it waits for that callback.
	 */
	private void refreshList()
	{
		// Ensure recycler is available
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null)
		{
			final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio107705);
			recycler.setAdapter(adapter);
		}
		else
		{
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
				((PlaylistAdapter)adapter).setPlaylist(playlist);
		}

		// Restore state from preferences
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LAST_LIST_INDEX, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Launch audio if a valid auto play index was specified
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A requested track plays only when the service is stopped, or paused on another
				// playlist; either way the request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist))
					playTrack(autoPlayTrackIndex);

				// Cancel autoplay until next activity start
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist))
					playTrack(0);

				autoPlayOnStart = false;
			}
		}
	}

	// Hands the current playlist to the playlist manager for saving
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.japanese.Radio107705.PlaylistManager.action.SAVE", null, this, Radio107705_PlaylistManager.class);

		intent.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107705_playlist.json");
		// The manager reads the playlist from its static current slot, so it must be set before
		// the service starts.
		Radio107705_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Track index to play once ready, -1 when none; set from the launching intent in onCreate.
	 */
	private int autoPlayTrackIndex = -1;
}
