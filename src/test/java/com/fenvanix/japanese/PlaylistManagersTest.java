/*
 * Runs the same tests once per station against its own playlist manager class, an IntentService
 * found by name. Intents are handed to the manager's onHandleIntent by reflection on the test
 * thread, and the main looper is then idled so that its local broadcasts reach the receiver. The
 * manager's playlist and status are static and differently named in each class, so callStatic
 * picks them out by return type and parameter types. setUp clears that static playlist, because it
 * is shared with every other test of the same class.
 */
package com.fenvanix.japanese;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.japanese.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each station's playlist manager (RadioNNN_PlaylistManager) driven with the intents its screen
 * sends: LOAD, EXPAND, SAVE and CANCEL, seen through its broadcasts, its status and its static
 * playlist. The statics go by other names in each manager, so they are found by their signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * The extras prefix is the same for all managers, while actions and broadcasts use the
	 * station-specific prefix.
	 */
	private static final String EXTRA = "com.fenvanix.japanese.PlaylistManager.extra.";
	private static final String FILE = "playlist.json";

	/**
	 * One run per station, from 107693 to 107711, nineteen in all, each named by its station.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations()
	{
		List<Object[]> stations = new ArrayList<Object[]>();
		for (int n = 107693; n <= 107711; n++) stations.add(new Object[]{"Radio" + n});
		return stations;
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final String station;
	private final String prefix;
	private final Class<? extends IntentService> type;
	private final List<String> broadcasts = new ArrayList<String>();
	private ServiceController<? extends IntentService> controller;
	private Playlist base;

	public PlaylistManagersTest(String station) throws ClassNotFoundException
	{
		this.station = station;
		// For example, "com.fenvanix.japanese.Radio107693.PlaylistManager.", the prefix of both
		// the actions and the broadcasts.
		prefix = "com.fenvanix.japanese." + station + ".PlaylistManager.";
		// asSubclass throws ClassCastException if the class is not an IntentService, which fails
		// the run at construction.
		type = Class.forName("com.fenvanix.japanese." + station + "_PlaylistManager").asSubclass(IntentService.class);
	}

	/**
	 * Records the broadcast name after the prefix and "broadcast.", followed by whichever of
	 * STATUS, FILENAME and PLAYLIST_ID it carries, in that order, for example "ERROR
	 * ERROR_EXPANDING com.fenvanix.japanese.Radio107693".
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String reply = intent.getAction().substring(prefix.length() + "broadcast.".length());
			for (String extra : new String[]{"STATUS", "FILENAME", "PLAYLIST_ID"})
				if (intent.hasExtra(EXTRA + extra)) reply += " " + intent.getStringExtra(EXTRA + extra);
			broadcasts.add(reply);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		StationServer.start(); // (again: a server of another test run may have gone)
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Only onCreate runs here; intents are then fed to onHandleIntent by handle.
		controller = Robolectric.buildService(type).create();
		// The manager's playlist is static and outlives a test, so each test starts with none.
		setPlaylist(null);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Returns the result of the first declared static method with the given return type and
	 * argument count that passes the parameter checks, so each shape must match only one method.
	 * With one argument, a Context selects a parameter declared exactly as ContextWrapper;
	 * anything else, including null, selects a Playlist parameter. With two arguments, the second
	 * parameter must be a String.
	 */
	private Object callStatic(Class<?> returns, Object... args) throws Exception
	{
		for (Method method : type.getDeclaredMethods())
		{
			Class<?>[] params = method.getParameterTypes();
			if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != returns || params.length != args.length) continue;
			// setPlaylist(null) passes args = {null}: null is no Context, so the setter taking
			// Playlist is chosen.
			if (args.length == 1 && params[0] != (args[0] instanceof Context ? ContextWrapper.class : Playlist.class)) continue;
			if (args.length == 2 && params[1] != String.class) continue;
			method.setAccessible(true);
			return method.invoke(null, args);
		}
		// The message names the return type and argument count that found no match.
		throw new NoSuchMethodException(returns + " " + args.length);
	}

	private void setPlaylist(Playlist playlist) throws Exception
	{
		callStatic(void.class, playlist);
	}

	private Playlist getPlaylist() throws Exception
	{
		return (Playlist) callStatic(Playlist.class);
	}

	private PlaylistStatus status() throws Exception
	{
		return (PlaylistStatus) callStatic(PlaylistStatus.class, context);
	}

	/** Runs the intent as the manager's worker thread would, and returns the broadcasts it gave. */
	private String handle(Intent intent) throws Exception
	{
		broadcasts.clear();
		// onHandleIntent is protected, so it is called through reflection with access granted.
		Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(controller.get(), intent);
		// LocalBroadcastManager delivers through the main looper, so without this idle the
		// receiver would not yet have run when the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.toString();
	}

	private Intent intent(String action)
	{
		// Every action carries the same FILENAME, so all loads and saves use playlist.json in the
		// app's files directory.
		return new Intent(prefix + "action." + action, null, context, type).putExtra(EXTRA + "FILENAME", FILE);
	}

	/** The screen's EXPAND: its base playlist handed over first, the four arrays, save after expanding. */
	private String expand(String filesArray) throws Exception
	{
		// The base playlist is kept in the field, so the tests can check that a failed expansion
		// leaves exactly this object in the manager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "com.fenvanix.japanese." + station;
		base = expander.build();
		setPlaylist(base);
		Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
		// Only the files array can be swapped; passing "titles" feeds titles where playlist file
		// entries are expected.
		String[] arrays = {filesArray, "titles", "descriptions", "types"};
		for (int i = 0; i < 4; i++)
			intent.putExtra(EXTRA + extras[i], context.getResources().getIdentifier(station + "_track_" + arrays[i], "array", context.getPackageName()));
		return handle(intent);
	}

	@Test
	public void expandFetchesTheStationsPlaylistAndSavesIt() throws Exception
	{
		String id = "com.fenvanix.japanese." + station;
		// A successful EXPAND gives two broadcasts: the expansion with the playlist id, then the
		// save with the file name.
		assertEquals("[PLAYLIST_EXPANDED " + id + ", PLAYLIST_SAVED " + FILE + "]", expand("files"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = getPlaylist();
		assertEquals(id, expanded.id);
		// Each station's expansion gives two tracks: a live stream first, then a downloadable
		// file.
		assertEquals(2, expanded.size());
		assertTrue(expanded.getItem(0).type.isStream() && expanded.getItem(1).isDownloadable());
		assertTrue(context.getFileStreamPath(FILE).exists());

		// a file that is no playlist: files from the titles array
		assertEquals("[ERROR ERROR_EXPANDING " + id + "]", expand("titles"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		// After the failed expansion, the manager still holds the very base object it was given.
		assertSame(base, getPlaylist());
	}

	@Test
	public void loadGivesTheSavedPlaylistWhileFreshElseSaysWhyNot() throws Exception
	{
		// The id "saved" marks the playlist, so the test can recognise it after it is loaded back.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "saved";
		setPlaylist(expander.build());
		assertEquals("[PLAYLIST_SAVED " + FILE + "]", handle(intent("SAVE")));
		assertEquals(PlaylistStatus.SAVED, status());

		File file = context.getFileStreamPath(FILE);
		// Rounded down to a whole second, so the file times set below are whole seconds.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// One hour old still counts as fresh, while two days old, below, counts as stale.
		assertTrue(file.setLastModified(now - 3600000L));
		// Cleared first, so the id checked afterwards can only come from the loaded file.
		setPlaylist(null);
		assertEquals("[PLAYLIST_LOADED " + FILE + " saved]", handle(intent("LOAD")));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("saved", getPlaylist().id);

		assertTrue(file.setLastModified(now - 2 * 86400000L));
		assertEquals("[PLAYLIST_NOT_LOADED STALE " + FILE + "]", handle(intent("LOAD")));
		assertEquals(PlaylistStatus.STALE, status());
		// The manager's static Intent factory taking a context and a file name, createLoadIntent
		// in Radio107693_PlaylistManager; its intent loads the two-day-old file that a plain LOAD
		// refused.
		Intent anyAge = (Intent) callStatic(Intent.class, context, FILE);
		assertEquals("[PLAYLIST_LOADED " + FILE + " saved]", handle(anyAge));

		assertTrue(file.delete());
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND " + FILE + "]", handle(intent("LOAD")));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// With no playlist held, a SAVE ends in ERROR_SAVING.
		setPlaylist(null);
		assertEquals("[ERROR ERROR_SAVING " + FILE + "]", handle(intent("SAVE")));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelStopsTheLoadsAndExpansionsThatFollow() throws Exception
	{
		// CANCEL reaches the manager through startCommand, while the LOAD and EXPAND after it go
		// through onHandleIntent.
		controller.withIntent(new Intent(prefix + "action.CANCEL", null, context, type)).startCommand(0, 1);
		assertEquals("[ERROR CANCELLED_LOADING " + FILE + "]", handle(intent("LOAD")));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// (every manager then goes on to report ERROR_EXPANDING too, as nothing was expanded)
		assertTrue(expand("files").startsWith("[ERROR CANCELLED_EXPANDING com.fenvanix.japanese." + station + ","));
		// The cancelled expansion leaves the base object in place.
		assertSame(base, getPlaylist());
	}
}
