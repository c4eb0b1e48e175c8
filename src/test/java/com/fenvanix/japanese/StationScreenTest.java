/*
 * Checks each of nineteen stations' screens by driving them with StartApp's actions, as a user
 * would. Before each test the home screen is built and the station is tapped, which starts the
 * host and AudioService. After each test the screen goes through pause, stop and destroy, and the
 * host's services are destroyed. Helpers read state from the screen's views, from the AudioService
 * instance StartApp keeps, and from the latest dialog, toast or started intent Robolectric
 * records. Most steps go through act, which settles after every action, so services and background
 * work are done before anything is asserted.
 */
package com.fenvanix.japanese;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of a station's screen, opened from the home screen as a user does (StartApp's actions). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations()
	{
		// Each entry is the simple class name of a station on the home screen. openStation throws
		// if a name is not in home_station_classes.
		return Arrays.asList(new Object[][]{{"Radio107693"}, {"Radio107694"}, {"Radio107695"}, {"Radio107696"}, {"Radio107697"}, {"Radio107698"}, {"Radio107699"}, {"Radio107700"}, {"Radio107701"}, {"Radio107702"}, {"Radio107703"}, {"Radio107704"}, {"Radio107705"}, {"Radio107706"}, {"Radio107707"}, {"Radio107708"}, {"Radio107709"}, {"Radio107710"}, {"Radio107711"}});
	}

	/** Stations whose file lookup has one callback for every outcome: a file that can't be read gets the title-only info. */
	private static final List<String> UNREADABLE_FILE_SHOWS_TITLE = Arrays.asList("Radio107696", "Radio107697", "Radio107698", "Radio107699", "Radio107700",
			"Radio107701", "Radio107702", "Radio107703", "Radio107706", "Radio107707", "Radio107708", "Radio107709", "Radio107710", "Radio107711");

	/**
	 * The station activity's simple class name. It builds the title resource name, the prefs file
	 * name and the playlist file name.
	 */
	private final String station;
	/** The stand-in server's name of the station, e.g. "Radio 107693". */
	private final String name;
	/**
	 * Replaced on every open, including the reopen inside the shuffle test, so helpers read the
	 * current activity through screen.get().
	 */
	private ActivityController<? extends Activity> screen;

	public StationScreenTest(String station)
	{
		this.station = station;
		// Drops the five-letter "Radio" prefix and puts a space before the digits: "Radio107693"
		// becomes "Radio 107693".
		this.name = "Radio " + station.substring(5);
	}

	@Before
	public void openFromHome() throws Exception
	{
		// openStation starts the host before the tap, so the server, the media info and
		// AudioService are ready when the screen starts.
		screen = StartApp.openStation(Robolectric.buildActivity(HomeActivity.class).setup().get(), station);
	}

	@After
	public void closeTheApp()
	{
		// stopHost then destroys every service StartApp created and empties its table, so the next
		// open builds fresh ones.
		screen.pause().stop().destroy();
		StartApp.stopHost();
	}

	private void act(String... actions) throws Exception
	{
		for (String action : actions)
		{
			StartApp.act(screen, action);
			// Settling after each step, not only after the last, lets a dialog opened by one
			// action exist before a following pick looks for it.
			StartApp.settle();
		}
	}

	private String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private View row(int position)
	{
		// The lookup uses the adapter position and is made afresh on every call, because actions
		// can replace the screen and its views.
		return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioService service()
	{
		// The same instance the screen uses, since StartApp keeps one controller per service
		// class.
		return StartApp.service(AudioService.class);
	}

	private View dialogShown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is no longer showing, so tests can
		// assert that nothing is on top.
		return (dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
	}

	private String shared()
	{
		// Takes the next started activity off Robolectric's queue, so each call consumes one share
		// intent and a later share can still be read.
		Intent share = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTheStationsPlaylistAndPlaysItsFirstTrack()
	{
		Activity activity = screen.get();
		// The expected title is looked up by name, station plus "_activity_title", so each station
		// is checked against its own string.
		assertEquals(activity.getString(activity.getResources().getIdentifier(station + "_activity_title", "string", activity.getPackageName())),
				activity.getTitle().toString());
		// Two rows: the station's live stream, then its recorded programme.
		assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(name + " live", text(row(0), R.id.row_title));
		assertEquals(name + " programme", text(row(1), R.id.row_title));
		assertTrue(service().isPlaying());
		// row_state marks the playing row. The other row keeps its space as INVISIBLE rather than
		// GONE.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
		assertTrue(activity.findViewById(R.id.pause).isShown());
		assertEquals(service().getNowPlayingText(), text(activity.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void pausePlayAndStopFollowTheService() throws Exception
	{
		// Each action settles before the check, so the service state and the shown button are
		// compared after the click has reached AudioService.
		act("pause");
		assertTrue(service().isPaused());
		assertTrue(screen.get().findViewById(R.id.play).isShown());
		act("play");
		assertTrue(service().isPlaying());
		assertFalse(screen.get().findViewById(R.id.play).isShown());
		act("stop");
		assertTrue(service().isStopped());
		assertTrue(screen.get().findViewById(R.id.play).isShown());
		// Stopping resets the position display and clears the track title.
		assertEquals("0:00", text(screen.get().getWindow().getDecorView(), R.id.time_current));
		assertEquals("", text(screen.get().getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void tappingARowPlaysIt() throws Exception
	{
		// Row 1 is the programme, so the tap moves away from the live stream that was playing on
		// open.
		act("row 1");
		assertEquals(name + " programme", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception
	{
		// From row 0, next goes to row 1 and prev comes back, with playback going on.
		act("next");
		assertEquals(name + " programme", service().getCurrentItem().title);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
		act("prev");
		assertEquals(name + " live", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreSaved() throws Exception
	{
		// The screen saves both modes here as enum names under PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs = screen.get().getSharedPreferences("com.fenvanix.japanese.AudioActivity", Context.MODE_PRIVATE);
		act("shuffle");
		assertEquals(screen.get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.Order.SHUFFLE, service().getPlaylist().order);
		act("menu shuffle_mode_off");
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		// Two taps of the indicator turn shuffle on and then off, so the last toast and the saved
		// mode are both the off state.
		act("shuffle", "shuffle");
		assertEquals(screen.get().getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		// From OFF, one tap of the repeat indicator gives ONE_TRACK.
		act("repeat");
		assertEquals(screen.get().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		act("menu repeat_mode_all");
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
		// From ALL_TRACKS, set through the menu, one tap of the indicator turns repeat off.
		act("repeat");
		assertEquals(screen.get().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
		// The next launch starts with the saved shuffle, so the indicator turns it off.
		act("shuffle");
		// Calling the lifecycle methods by hand rebuilds the host and the screen within one test.
		// JUnit then runs closeTheApp once more, on the new screen.
		closeTheApp();
		openFromHome();
		act("shuffle");
		assertEquals(screen.get().getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheStationsStats() throws Exception
	{
		// A long-press on row 0 opens the row's menu, and picking Track info opens the info dialog
		// for the live stream.
		act("hold 0", "pick Track info");
		View info = dialogShown();
		// The title text holds the title twice around a blank line. The platform line separator is
		// turned into \n so the check does not depend on it.
		assertEquals(name + " live\n\n" + name + " live", text(info, R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
		String stats = text(info, R.id.shoutcast_text);
		// The stats text begins with the online status and ends with a bitrate of 32.
		assertTrue(stats, stats.startsWith(screen.get().getString(R.string.metadata_status_online)));
		assertTrue(stats, stats.endsWith(screen.get().getString(R.string.metadata_bitrate, 32)));
		// A live stream has no tags, so the artist line is hidden.
		assertFalse(info.findViewById(R.id.artist_text).isShown());
	}

	@Test
	public void trackInfoOfTheProgrammeShowsItsTags() throws Exception
	{
		// The live stream's dialog is closed with OK first, so the dialog found afterwards is the
		// programme's.
		act("hold 0", "pick Track info", "pick OK", "hold 1", "pick Track info");
		View info = dialogShown();
		// These values come from the file's ID3v1 tag, which StartApp hands to the metadata
		// retriever.
		assertEquals(name + " programme", text(info, R.id.title_text));
		assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
		assertEquals(name, text(info, R.id.artist_text));
		assertEquals("Recorded programmes", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
	}

	@Test
	public void aFileThatCannotBeReadGivesNoTrackInfo() throws Exception
	{
		// "unreadable" makes the metadata retriever throw for the programme file before its info
		// is asked for.
		act("unreadable", "hold 1", "pick Track info");
		View shown = dialogShown();
		// 107695 says so in an alert; some show the item's own title and description; the others nothing.
		if (station.equals("Radio107695"))
			assertEquals(screen.get().getString(R.string.track_no_metadata_found, name + " programme"), text(shown, android.R.id.message));
		else if (!UNREADABLE_FILE_SHOWS_TITLE.contains(station)) assertNull(shown);
		else
		{
			// Here the dialog falls back to the item's own title, and the tag lines stay hidden.
			assertEquals(name + " programme", text(shown, R.id.title_text));
			assertFalse(shown.findViewById(R.id.artist_text).isShown());
		}
	}

	@Test
	public void sharingFromTheMenuAndFromARow() throws Exception
	{
		act("menu share");
		// From the menu, the current item's URL comes after the formatted text, separated by a
		// space.
		assertEquals(screen.get().getString(R.string.listening_to, name + " live") + " " + service().getCurrentItem().url, shared());
		act("hold 1", "pick Share");
		// From a row's menu, the URL is part of the formatted argument and follows the title.
		assertEquals(screen.get().getString(R.string.listening_to, name + " programme " + service().getPlaylist().getItem(1).url), shared());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWhileTheSpinnerShows() throws Exception
	{
		// No settle yet: right after the tap, the refresh item's action view, the spinner, must
		// still be expanded.
		StartApp.act(screen, "menu refresh");
		assertTrue(StartApp.toolbar(screen.get()).getMenu().findItem(R.id.refresh).isActionViewExpanded());
		StartApp.settle();
		assertFalse(StartApp.toolbar(screen.get()).getMenu().findItem(R.id.refresh).isActionViewExpanded());
		// Once the refresh has finished, the per-station playlist manager prefs record SAVED.
		assertEquals("SAVED", screen.get().getSharedPreferences("com.fenvanix.japanese." + station + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null));
		assertEquals(2, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void comingBackReloadsTheSavedPlaylist() throws Exception
	{
		Playlist before = service().getPlaylist();
		act("leave");
		// Leaving writes the playlist to a per-station JSON file in app storage.
		assertTrue(screen.get().getFileStreamPath(station + "_playlist.json").exists());
		// Coming back gives the service a new Playlist object whose content isSameAs the old one,
		// so the playlist was reloaded rather than kept.
		assertNotSame(before, service().getPlaylist());
		assertTrue(before.isSameAs(service().getPlaylist()));
		assertEquals(2, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void rotatingKeepsTheTrackInfoDialog() throws Exception
	{
		Activity before = screen.get();
		// "rotate" flips the orientation qualifier and recreates the activity while the info
		// dialog is open.
		act("hold 1", "pick Track info", "rotate");
		// A new activity instance shows the screen was really recreated. The dialog must then be
		// shown again with the same programme tags.
		assertNotSame(before, screen.get());
		assertEquals(name + " programme", text(dialogShown(), R.id.title_text));
		assertEquals("Recorded programmes", text(dialogShown(), R.id.album_text));
	}

	@Test
	public void upGoesBackToTheHomeScreen() throws Exception
	{
		// The up action returns a HomeActivity built from the intent that the toolbar's navigation
		// button started.
		Activity home = StartApp.act(screen, "up");
		assertTrue(home instanceof HomeActivity);
		assertTrue(screen.get().isFinishing());
	}
}
