/*
 * Tests AudioService under Robolectric in the way the station screens use it. setUp expands the
 * first entry of each of two stations' files, titles, descriptions and types arrays into one
 * playlist through StationServer. It gives every item a duration and preparation time in
 * ShadowMediaPlayer, registers for the service's local broadcasts, and binds to reach the service
 * instance. Each test sends commands through startCommand, then advances the main looper with idle
 * so that preparation, playback time and completion happen. It then compares the broadcasts
 * recorded since the last command, or the last explicit clear, with expected strings.
 */
package com.fenvanix.japanese;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.japanese.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service driven as the station screens drive it: a playlist handed over, then the
 * commands by startService; the screens' view of it is the broadcasts and the binder calls. The
 * playlist is two stations' expanded playlists on the stand-in server: live, programme, live, programme.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/** A live stream has no end: an hour is past any test. */
	private static final int PROGRAMME_MS = 2000, PREPARING_MS = 100, LIVE_MS = 3600000;
	/** A station's playlist id: its screen's class name. */
	private static final String STATION = "com.fenvanix.japanese.Radio107693";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last clear, in arrival order, each reduced by the receiver to
	 * a short string such as "Playing 3" or "at 1000"; command clears it, idle does not.
	 */
	private final List<String> broadcasts = new ArrayList<String>();
	private ServiceController<AudioService> controller;
	/**
	 * The instance reached through the binder's serviceRef rather than through controller.get();
	 * all commands and checks use this reference.
	 */
	private AudioService service;
	private Playlist playlist;

	/**
	 * Reduces each broadcast to one string: STATE_CHANGED becomes "<state> <player type>", the
	 * text, position and error broadcasts get the prefixes "text ", "at " and "error ", and
	 * TRACK_CHANGED is kept as its bare name.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			// Keeps only the part of the action after the common broadcast prefix, so the action
			// is recorded as, for example, "TRACK_CHANGED".
			String name = intent.getAction().substring("com.fenvanix.japanese.broadcast.".length());
			// A missing PLAYER_TYPE reads as 0 and a missing SEEK_POSITION as -2, so an absent
			// extra shows up in the recorded string instead of failing here.
			if (name.equals("STATE_CHANGED")) name = intent.getStringExtra("com.fenvanix.japanese.extra.STATE")
					+ " " + intent.getIntExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 0);
			else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) name = "text " + intent.getStringExtra("com.fenvanix.japanese.extra.NOW_PLAYING_TEXT");
			else if (name.equals("POSITION_CHANGED")) name = "at " + intent.getIntExtra("com.fenvanix.japanese.extra.SEEK_POSITION", -2);
			else if (name.equals("ERROR")) name = "error " + intent.getStringExtra("com.fenvanix.japanese.extra.ERROR_MESSAGE");
			broadcasts.add(name);
		}
	};

	@Before
	public void setUp() throws IOException
	{
		StationServer.start(); // (again: a server of another test run may have gone)
		String[] stations = {"Radio107693", "Radio107694"};
		// Indexed [kind][station]: for example, arrays[0] holds the first files entry of
		// Radio107693, then that of Radio107694, so each kind is passed to expand as one
		// two-element array.
		String[][] arrays = new String[4][2];
		String[] kinds = {"files", "titles", "descriptions", "types"};
		// Resources are looked up by name, for example "Radio107694_track_types", and only element
		// [0] of each array is used.
		for (int k = 0; k < 4; k++)
			for (int s = 0; s < 2; s++)
				arrays[k][s] = context.getResources().getStringArray(context.getResources()
						.getIdentifier(stations[s] + "_track_" + kinds[k], "array", context.getPackageName()))[0];
		// Expansion fetches the listed playlists from StationServer, which is why the server is
		// started first; the id STATION is what the notification's content intent must open.
		playlist = new Playlist.PlaylistExpander(STATION, "Radio 107693")
				.expand(arrays[0], arrays[1], arrays[2], arrays[3]).toPlaylist();
		// Streams get LIVE_MS so they never complete during a test; programmes get PROGRAMME_MS so
		// a test can play one to its end; every item takes PREPARING_MS to prepare.
		for (int i = 0; i < playlist.size(); i++)
		{
			AudioItem item = playlist.getItem(i);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url),
					new ShadowMediaPlayer.MediaInfo(item.type.isStream() ? LIVE_MS : PROGRAMME_MS, PREPARING_MS));
		}

		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction("com.fenvanix.japanese.broadcast." + name);
		// An IntentFilter only matches an intent whose categories are all in the filter, so the
		// default category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		Intent bind = new Intent("com.fenvanix.japanese.audio.action.START", null, context, AudioService.class);
		// create() runs only onCreate; every command comes later through startCommand in
		// command().
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// onBind returns a ServiceBinder whose serviceRef holds the service; the cast assumes that
		// binder type.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
	}

	@After
	public void tearDown()
	{
		// Unregisters the receiver so that it stops recording into this test's list once the test
		// ends.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** What a screen does for its play button or a row: hand the playlist over, then PLAY with the index. */
	private void play(int index)
	{
		service.setPlaylist(playlist);
		service.playerType = 3;
		// Caching is switched off on every call, so a test that wants a download, like the
		// next-and-previous test, must turn caching on after play.
		service.setCachingEnabled(false);
		// The player type 3 is set on the service and also sent in the intent, which is why every
		// state broadcast reads "<state> 3".
		Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
		intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", index);
		intent.putExtra("com.fenvanix.japanese.extra.PLAYER_TYPE", 3);
		command(intent);
	}

	private void command(Intent intent)
	{
		// Clearing first means the assertions that follow see only what this command, and any idle
		// after it, produced.
		broadcasts.clear();
		controller.withIntent(intent).startCommand(0, 1);
	}

	private void command(String action)
	{
		command(new Intent(action, null, context, service.getClass()));
	}

	private void idle(long millis)
	{
		// Advances the main looper's clock by millis and runs every task that falls due; media
		// preparation, completion and position ticks happen only here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesResumesAndStopsATrackWithItsBroadcastsAndNotification()
	{
		// Index 1 is the first station's programme, a finite file, so playback here is not
		// streaming.
		play(1);
		idle(PREPARING_MS);
		// One PREPARING_MS of idle is enough for preparation to finish, giving this order: track
		// change, text, Preparing, Playing, and then the first position.
		assertEquals("[TRACK_CHANGED, text Radio 107693 programme, Preparing 3, Playing 3, at 0]", broadcasts.toString());
		assertTrue(service.isPlaying() && service.hasCurrentTrack() && !service.isStreaming());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertNull("caching off: nothing to download", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// The foreground notification carries the item title, and its content intent opens the
		// station screen for the playlist's id, flagged as coming from the notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Radio 107693 programme", shadowOf(notification).getContentTitle());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(STATION, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// Cleared by hand because idle does not clear the list.
		broadcasts.clear();
		idle(1000);
		// One second of play yields exactly one position broadcast, at 1000.
		assertEquals("[at 1000]", broadcasts.toString());
		command(service.getPauseAction());
		// While paused, a further second of idle yields no position broadcast, and the position
		// stays at 1000.
		idle(1000);
		assertEquals("[Paused 3]", broadcasts.toString());
		assertTrue(service.isPaused() && service.getPosition() == 1000);
		assertTrue("paused: the notification stays, out of the foreground", shadowOf(service).isForegroundStopped());
		assertFalse(shadowOf(service).getNotificationShouldRemoved());

		// A PLAY for the paused current track resumes it at once, so no idle is needed before the
		// check.
		play(1);
		assertEquals("resumed, not prepared again", "[Playing 3, at 1000]", broadcasts.toString());
		command(service.getStopAction());
		assertEquals("[Stopped 3]", broadcasts.toString());
		// Stop resets the position to -1 but keeps the current track; removing the notification
		// and stopping the service happen in the same command.
		assertTrue(service.isStopped() && service.getPosition() == -1 && service.hasCurrentTrack());
		assertTrue(shadowOf(service).getNotificationShouldRemoved() && shadowOf(service).isStoppedBySelf());

		// The current track is gone only after clearCurrentTrack, and the now-playing text then
		// becomes empty.
		service.clearCurrentTrack();
		assertFalse(service.hasCurrentTrack());
		assertEquals("", service.getNowPlayingText());
	}

	/** With caching on, a downloadable track is handed to AudioCacheService as it starts. */
	@Test
	public void nextAndPreviousMoveThroughThePlaylistAndPlayOnAtItsEnds()
	{
		// Index 0 is the first station's live stream, so isStreaming holds once it has prepared.
		play(0);
		idle(PREPARING_MS);
		assertTrue(service.isStreaming());
		// Enabled after play, because play turns caching off.
		service.setCachingEnabled(true);
		command(service.getNextAction());
		idle(PREPARING_MS);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("[TRACK_CHANGED, text Radio 107693 programme, Preparing 3, Playing 3, at 0]", broadcasts.toString());
		// Moving to the downloadable programme with caching on starts a DOWNLOAD whose FROM_URI
		// extra is that item's URL.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.fenvanix.japanese.AudioCache.action.DOWNLOAD", download.getAction());
		assertEquals(playlist.getItem(1).url, download.getStringExtra("com.fenvanix.japanese.extra.FROM_URI"));

		// No idle is needed: the index changes inside the PREVIOUS command itself, here from 1 to
		// 0.
		command(service.getPreviousAction());
		assertEquals(0, playlist.getCurrentIndex());
		command(service.getPreviousAction());
		assertEquals("before the first track it plays on", "[]", broadcasts.toString());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aCompletedTrackMovesOnAsTheRepeatModeSays()
	{
		// Each case is {repeat mode, start index, expected index after completion or "stop"}; the
		// start indices 1 and 3 are programmes, so PROGRAMME_MS of idle plays each to its end.
		String[][] cases = {{"OFF", "1", "2"}, {"OFF", "3", "stop"}, {"ONE_TRACK", "1", "1"}, {"ALL_TRACKS", "3", "0"}};
		for (String[] c : cases)
		{
			// The same service and playlist are reused across cases, and each play(...) starts the
			// next case afresh.
			play(Integer.parseInt(c[1]));
			service.setRepeatMode(Playlist.RepeatMode.valueOf(c[0]));
			idle(PREPARING_MS);
			broadcasts.clear();
			// The full programme duration passes, so the track completes and the repeat mode picks
			// what follows: OFF from 1 goes to 2, OFF from 3 stops, ONE_TRACK stays at 1, and
			// ALL_TRACKS wraps 3 to 0.
			idle(PROGRAMME_MS);
			String message = c[0] + " from " + c[1];
			if (c[2].equals("stop"))
			{
				assertTrue(message, service.isStopped() && broadcasts.get(broadcasts.size() - 1).equals("Stopped 3"));
				// A stopped case has no next track, so its checks end here.
				continue;
			}
			assertEquals(message, Integer.parseInt(c[2]), playlist.getCurrentIndex());
			// Checked by membership rather than as an exact list, so other broadcasts sent around
			// the change do not matter.
			assertTrue(message, broadcasts.contains("TRACK_CHANGED") && broadcasts.contains("Preparing 3"));
			// The next track still needs its own preparation time before it reports playing.
			idle(PREPARING_MS);
			assertTrue(message, service.isPlaying());
		}
	}

	@Test
	public void aTrackThatCannotBePlayedIsReportedAndStops()
	{
		// Makes ShadowMediaPlayer throw the IOException for the programme's URL, so the failure
		// happens without any idle.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).url), new IOException("unreachable"));
		play(1);
		// No Preparing state is reported: the error message is built from the item title and is
		// followed directly by Stopped.
		assertEquals("[TRACK_CHANGED, text Radio 107693 programme, error Unable to play Radio 107693 programme, Stopped 3]",
				broadcasts.toString());
	}

	/**
	 * A PLAY for a playlist the service does not hold (a downloaded track of a station whose screen is
	 * gone) sends the station's load intent, and plays once the station's manager hands the playlist
	 * over: here the file is missing at first, so it comes after the manager's expansion (which the
	 * screen asks for) and its save. A later expansion of the station leaves it playing.
	 */
	@Test
	public void aPlayForAnotherPlaylistWaitsForItsManager()
	{
		// The service has been given no playlist in this test, so this PLAY carries the playlist
		// id and a way to load it.
		Intent intent = new Intent("com.fenvanix.japanese.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.fenvanix.japanese.extra.TRACK_INDEX", 1);
		intent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_ID", STATION);
		Intent load = Radio107693_PlaylistManager.createLoadIntent(context, "Radio107693_playlist.json");
		// The manager's load intent is wrapped as a PendingIntent, so the service can start it as
		// a service.
		intent.putExtra("com.fenvanix.japanese.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		command(intent);
		// A separate manager instance whose onHandleIntent is called directly, on the test thread,
		// with the intents started so far.
		Radio107693_PlaylistManager manager = Robolectric.buildService(Radio107693_PlaylistManager.class).create().get();
		// The next started service is the load intent fired from the PendingIntent; at this point
		// the file has not been saved yet.
		manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Zero idle runs the posted tasks, such as broadcast delivery, without moving the clock.
		idle(0);
		assertNull("not found: still waiting", service.getPlaylist());

		for (int expansion = 0; expansion < 2; expansion++)
		{
			// As a screen does before EXPAND, a base playlist with the station's id is put into
			// the manager's static playlist.
			Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(context);
			base.id = STATION;
			Radio107693_PlaylistManager.setCurrentPlaylist(base.build());
			Intent expand = new Intent(Radio107693_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Radio107693_PlaylistManager.class);
			expand.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107693_track_files);
			expand.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107693_track_titles);
			expand.putExtra("com.fenvanix.japanese.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107693_track_descriptions);
			expand.putExtra("com.fenvanix.japanese.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107693_track_types);
			expand.putExtra("com.fenvanix.japanese.PlaylistManager.extra.FILENAME", "Radio107693_playlist.json");
			// SAVE_AFTER_EXPANDING writes Radio107693_playlist.json, which is the file the earlier
			// load could not find.
			manager.onHandleIntent(expand.putExtra("com.fenvanix.japanese.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
			idle(0);
			// After the first expansion a started-service intent is waiting and is handled by the
			// manager; after the second expansion none is.
			Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (expansion == 0) manager.onHandleIntent(again);
			else assertNull("asked once only", again);
			idle(PREPARING_MS);
			// These checks run after both expansions, so the second expansion must leave the
			// service on the same playlist, at index 1 and still playing.
			assertEquals(STATION, service.getPlaylist().id);
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			assertEquals("Radio 107693 programme", service.getNowPlayingText());
			assertTrue(service.isPlaying());
		}
	}
}
