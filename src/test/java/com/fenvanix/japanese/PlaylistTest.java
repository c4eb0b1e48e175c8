/*
 * Tests Playlist and its expander and loader directly, without a service. The tests cover
 * expanding two stations' arrays through StationServer, which is started once for the class, and a
 * save and load round trip through the app's files. They also check next and previous under each
 * repeat mode and under shuffle, and the loader's and expander's failure and cancellation ends.
 * The playlist helper builds lists straight from file names and type words.
 */
package com.fenvanix.japanese;

import android.content.Context;

import com.fenvanix.japanese.stubs.StationServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startStationServer() throws IOException
	{
		StationServer.start();
	}

	@Test
	public void stationArraysExpandThroughTheStationServerIntoAStreamAndAFile()
	{
		// 107693 lists a .pls, 107694 an .m3u
		int[][] stations = {
				{R.array.Radio107693_track_files, R.array.Radio107693_track_titles, R.array.Radio107693_track_descriptions, R.array.Radio107693_track_types},
				{R.array.Radio107694_track_files, R.array.Radio107694_track_titles, R.array.Radio107694_track_descriptions, R.array.Radio107694_track_types}};
		for (int[] arrays : stations)
		{
			// The types array id comes before the files array id here, the reverse of the order
			// expand takes.
			assertTrue(Playlist.needsExpansion(context, arrays[3], arrays[0]));
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station", "Station");
			Playlist playlist = expander.expand(strings(arrays[0]), strings(arrays[1]), strings(arrays[2]), strings(arrays[3])).toPlaylist();
			// The station title, for example "Radio 107693"; substring(6) drops "Radio " to give
			// "107693", so the live URL must end with "107693/live".
			String name = strings(arrays[1])[0];
			assertEquals(2, playlist.size());
			AudioItem live = playlist.getItem(0), programme = playlist.getItem(1);
			assertEquals(name + " live", live.title);
			assertTrue(live.type.isStream() && !live.isDownloadable() && live.url.endsWith(name.substring(6) + "/live"));
			assertEquals(name + " programme", programme.title);
			assertTrue(!programme.type.isStream() && programme.isDownloadable() && programme.url.endsWith("/programme.mp3"));
			assertEquals(strings(arrays[2])[0], programme.description);
			// A freshly expanded playlist starts at its first track.
			assertEquals(0, playlist.getCurrentIndex());
		}
	}

	@Test
	public void aSavedPlaylistLoadsBackTheSame() throws IOException
	{
		Playlist saved = playlist(new String[]{"stream", "file", "asset"});
		// A non-zero index and SHUFFLE are set, so the round trip has more than defaults to carry
		// back.
		saved.setCurrentIndex(2);
		saved.order = Playlist.Order.SHUFFLE;
		new Playlist.PlaylistLoader(saved).save(context, "saved.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "saved.json");
		// The file time the loader read is checked below against the file's own lastModified.
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(loaded.matches(saved));
		assertEquals(context.getFileStreamPath("saved.json").lastModified(), loader.lastModified);
		// Five fields are compared as one concatenated string, so any single difference fails the
		// check.
		assertEquals(saved.title + saved.description + saved.folder + saved.order + saved.repeatMode,
				loaded.title + loaded.description + loaded.folder + loaded.order + loaded.repeatMode);
		for (int i = 0; i < saved.size(); i++) assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		assertTrue(loaded.getItem(0).type.isStream() && loaded.getItem(2).isAsset());
	}

	@Test
	public void nextAndPreviousFollowTheOrderAndTheRepeatMode()
	{
		Playlist playlist = playlist(new String[]{"file", "file", "file", "file"});
		// Under OFF, both AUTOMATIC and MANUAL advance: 0 to 1, then 1 to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC) && playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		// At the last track, next returns false and leaves the index at 3.
		assertFalse("no track after the last", playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals("an ended track plays again", 3, playlist.getCurrentIndex());
		// ONE_TRACK holds only for automatic advance; previous still moves from 3 to 2.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		// ALL_TRACKS wraps both ways: next goes from 3 to 0, and previous goes from 0 back to 3.
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertFalse("no track before the first", playlist.previous());

		// SHUFFLE starts at the current track, plays each other track once, and goes back the same way
		playlist.order = Playlist.Order.SHUFFLE;
		playlist.setCurrentIndex(1);
		// The first entry is the starting track 1, and each of the three automatic nexts adds the
		// index it reaches.
		int[] played = new int[4];
		played[0] = 1;
		for (int i = 1; i < 4; i++)
		{
			assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
			played[i] = playlist.getCurrentIndex();
		}
		Set<Integer> distinct = new HashSet<Integer>();
		for (int index : played) distinct.add(index);
		// Four distinct indices among four plays means every track came up exactly once in the
		// round.
		assertEquals(4, distinct.size());
		// Under OFF the shuffled round ends: a fifth next returns false.
		assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertTrue(playlist.previous());
		// Previous retraces the shuffled order, landing on the track played just before the last
		// one.
		assertEquals(played[2], playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From played[2], the first next goes to played[3], and the second begins a new round at
		// track 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL) && playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals("the round starts over", 1, playlist.getCurrentIndex());
	}

	/** Each case ends in what the playlist managers turn into the status named. */
	@Test
	public void missingStaleMalformedUnreachableAndCancelledEndInTheManagersStates() throws IOException
	{
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try
		{
			// A missing file throws FileNotFoundException, which must reach the catch below.
			loader.load(context, "absent.json");
			fail();
		}
		catch (FileNotFoundException e)
		{
			// NOT_FOUND
		}

		// STALE: the loader reports the file's time, from which the manager computes its age
		new Playlist.PlaylistLoader(playlist(new String[]{"file"})).save(context, "old.json");
		// Rounded down to a whole second, so the file time read back can equal this value exactly.
		long twoDaysAgo = System.currentTimeMillis() / 1000 * 1000 - 2 * 86400000L;
		assertTrue(context.getFileStreamPath("old.json").setLastModified(twoDaysAgo));
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "old.json");
		assertEquals(twoDaysAgo, loader.lastModified);

		File malformed = context.getFileStreamPath("malformed.json");
		try (FileOutputStream out = new FileOutputStream(malformed))
		{
			// The JSON is cut off after the first item's title, so it has no url and is not
			// closed.
			out.write("{\"items\": [{\"title\": \"no url\"".getBytes("UTF-8"));
		}
		loader = new Playlist.PlaylistLoader();
		try
		{
			loader.load(context, "malformed.json");
			fail();
		}
		catch (FileNotFoundException e)
		{
			fail();
		}
		catch (IOException e)
		{
			assertTrue(loader.hasFailed()); // ERROR_LOADING
		}

		loader = new Playlist.PlaylistLoader();
		// With the state set to CANCELLED before loading, load returns without throwing and the
		// loader reports itself as cancelled.
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		loader.load(context, "old.json");
		assertTrue(loader.isCancelled()); // CANCELLED_LOADING

		// ERROR_EXPANDING: no server on the port, or a web page instead of a playlist
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// The first URL reaches no server; the second reaches StationServer, but it is a web page
		// and not a playlist.
		for (String url : new String[]{"http://localhost:" + closedPort + "/Radio107693/playlist.pls",
				"http://localhost:" + StationServer.PORT + "/index.html"})
		{
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station", "Station");
			assertNull(url, expander.expand(new String[]{url}, new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}).toPlaylist());
			// A failed expansion ends neither cancelled nor running, which tells it apart from a
			// cancellation.
			assertFalse(expander.isCancelled() || expander.isRunning());
		}

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station", "Station");
		// Cancelled before expanding, so expand produces no playlist even for the real station
		// arrays.
		expander.cancel();
		assertNull(expander.expand(strings(R.array.Radio107693_track_files), strings(R.array.Radio107693_track_titles),
				strings(R.array.Radio107693_track_descriptions), strings(R.array.Radio107693_track_types)).toPlaylist());
		assertTrue(expander.isCancelled()); // CANCELLED_EXPANDING
	}

	private String[] strings(int id)
	{
		return context.getResources().getStringArray(id);
	}

	/** A playlist of one track of each given type, without fetching anything. */
	private static Playlist playlist(String[] types)
	{
		// Asset entries get bare file names and all others get localhost URLs; the type words
		// themselves are passed as the track types.
		int n = types.length;
		String[] files = new String[n], titles = new String[n], descriptions = new String[n];
		for (int i = 0; i < n; i++)
		{
			files[i] = (types[i].equals("asset") ? "track" + i + ".mp3" : "http://localhost/track" + i);
			titles[i] = "Track " + i;
			descriptions[i] = "Description " + i;
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
		expander.description = "About the list";
		expander.basePath = "Radio107693/radio_playlist_480839_504518_107693";
		return expander.expand(files, titles, descriptions, types).toPlaylist();
	}
}
