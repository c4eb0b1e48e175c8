package com.fenvanix.japanese;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. The station screens bind to it (action START), hand it their playlist and
 * send it commands by startService (the actions from get{Play,Pause,Stop,Next,Previous}Action). It
 * plays the playlist's current item through MediaPlayer and reports by local broadcast: STATE_CHANGED,
 * POSITION_CHANGED (every second while playing), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 * While it plays it runs in the foreground; its notification opens the station's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PREFIX = "com.fenvanix.japanese.audio.action.";
	private static final String BROADCAST_PREFIX = "com.fenvanix.japanese.broadcast.";
	private static final String EXTRA_PREFIX = "com.fenvanix.japanese.extra.";
	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, for the static hooks that the playlist managers call on their worker thread. */
	private static volatile AudioService instance;

	/** Written by the screens at every hand-over; sent with each STATE_CHANGED. */
	public int playerType;

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean cachingEnabled;

	/** A PLAY for a playlist the service does not hold waits here until its manager has loaded it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private PendingIntent pendingLoadIntent;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
			broadcastManager.sendBroadcast(intent);
			handler.postDelayed(this, 1000L);
		}
	};

	/**
	 * Called by a playlist manager (worker thread) when it has loaded a playlist. A PLAY that waits
	 * for this playlist takes it and starts its track; otherwise the screens hand it over themselves.
	 */
	static void onPlaylistLoaded(Playlist loaded)
	{
		post(loaded, true);
	}

	/**
	 * Called by a playlist manager (worker thread) with the playlist as it was before expansion. A
	 * service playing that station goes on with its copy until a screen hands over the expanded one.
	 * A PLAY that waits for the station asks its manager once more for a load: that load is queued
	 * behind the expansion and its save, so it finds the expanded playlist.
	 */
	static void onPlaylistExpanded(Playlist unexpanded)
	{
		post(unexpanded, false);
	}

	/** Hands a manager's playlist to the running service, on its main thread. */
	private static void post(final Playlist playlist, final boolean loaded)
	{
		final AudioService service = instance;
		if (service == null || playlist == null) return;
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (service.pendingPlaylistId == null || !service.pendingPlaylistId.equals(playlist.id)) return;
				if (loaded)
				{
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingTrackIndex);
				}
				else
				{
					service.sendLoadIntent();
					service.pendingLoadIntent = null;
				}
			}
		});
	}

	public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

	public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

	public String getStopAction() { return ACTION_PREFIX + "STOP"; }

	public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

	public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

	public Playlist getPlaylist() { return playlist; }

	/** The state of each change is kept on the playlist too, for the rows the screens draw from it. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null) playlist.playbackState = state;
	}

	/** When on, a downloadable track is also handed to AudioCacheService to be kept as it starts. */
	public void setCachingEnabled(boolean enabled) { cachingEnabled = enabled; }

	/** The track being played, paused or prepared, or left stopped; null when there is none. */
	public AudioItem getCurrentItem() { return currentItem; }

	public boolean hasCurrentTrack() { return currentItem != null; }

	/** The current track's title, else its address; empty without a track. */
	public String getNowPlayingText()
	{
		if (currentItem == null) return "";
		if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
		return currentItem.url != null ? currentItem.url : "";
	}

	public PlaybackState getState() { return state; }

	public boolean isPlaying() { return state == PlaybackState.Playing; }

	public boolean isPaused() { return state == PlaybackState.Paused; }

	public boolean isStopped() { return state == PlaybackState.Stopped; }

	public boolean isStreaming() { return currentItem != null && currentItem.type.isStream(); }

	/** Milliseconds into the current track, -1 while none is prepared. */
	public int getPosition()
	{
		return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	public Playlist.Order getOrder() { return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL; }

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	/** Stops and forgets the current track (a row of the list is being reset). */
	public void clearCurrentTrack()
	{
		stop();
		currentItem = null;
		sendNowPlayingText();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacksAndMessages(null);
		if (player != null) player.release();
		player = null;
		state = PlaybackState.Stopped;
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = (intent != null ? intent.getAction() : null);
		if (getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Not this service's playlist (a track downloaded for a station whose screen is gone):
				// its manager loads it, and onPlaylistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingLoadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				sendLoadIntent();
			}
			else play(index);
		}
		else if (getPauseAction().equals(action))
		{
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) stop();
		else if (getNextAction().equals(action)) skip(true);
		else if (getPreviousAction().equals(action)) skip(false);
		return START_NOT_STICKY;
	}

	/** Plays the playlist's track at index (-1: its current one); a paused track resumes. */
	private void play(int index)
	{
		if (playlist == null) return;
		if (index == -1) index = playlist.getCurrentIndex();
		if (!playlist.isValidIndex(index)) return;

		if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		start();
	}

	/** Next or previous track in play order; at either end (unless all tracks repeat) it plays on. */
	private void skip(boolean forward)
	{
		if (playlist != null && (forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())) start();
	}

	/** Prepares the playlist's current item from the start. */
	private void start()
	{
		final AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			stop();
			return;
		}
		if (player == null)
		{
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else player.reset();

		currentItem = item;
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		sendNowPlayingText();
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else player.setDataSource(item.url);
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | SecurityException e)
		{
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		if (cachingEnabled && item.isDownloadable())
		{
			Intent download = new Intent("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			startService(download.putExtra(EXTRA_PREFIX + "FROM_URI", item.url).putExtra(EXTRA_PREFIX + "AUTOPLAY", false));
		}
	}

	private void stop()
	{
		if (player != null) player.reset();
		setState(PlaybackState.Stopped);
	}

	private void sendLoadIntent()
	{
		try
		{
			if (pendingLoadIntent != null) pendingLoadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			pendingPlaylistId = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on as the playlist's order and repeat mode say: the same track again, the next, or stop at the end. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) start();
		else stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void fail()
	{
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
		broadcastManager.sendBroadcast(intent);
		stop();
	}

	/**
	 * Keeps the playlist's copy of the state, tells the screens, and keeps the service in the
	 * foreground while it prepares or plays (the notification stays, dismissable, while paused).
	 */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) playlist.playbackState = newState;

		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);

		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) positionUpdater.run();

		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
		{
			startForeground(R.id.audio_playback_notification, buildNotification(true));
		}
		else if (newState == PlaybackState.Paused)
		{
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, buildNotification(false));
		}
		else
		{
			stopForeground(true);
			stopSelf();
		}
	}

	/** Shows the playing title; a tap opens the station's screen (the playlist id is its class name). */
	private android.app.Notification buildNotification(boolean ongoing)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(ongoing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getNowPlayingText()).setOngoing(ongoing).setOnlyAlertOnce(true).setShowWhen(false);
		if (playlist != null && playlist.id != null)
		{
			builder.setContentText(playlist.title);
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void sendNowPlayingText()
	{
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
