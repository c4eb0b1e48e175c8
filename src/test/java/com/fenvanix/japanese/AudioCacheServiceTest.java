/*
 * Drives AudioCacheService by calling onStartCommand with the action intents its callers send,
 * then plays the system's part. runStartedServices builds each service the app asked to start,
 * such as FileDownloader, and calls its onHandleIntent on the test thread; the main looper is then
 * idled so LocalBroadcastManager delivers the replies. Every local broadcast of the cache and
 * downloader actions is collected into broadcasts, which last and count search. setUp starts the
 * local station server and runs AsyncTasks inline; tearDown clears the static cache-map registry.
 * One test uses its own halting HTTP server so it can cancel a transfer midway.
 */
package com.fenvanix.japanese;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.japanese.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache driven by the intents its callers send, against the stand-in station server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * These are the prefixes of the extras, of the cache service's actions and broadcasts, and of
	 * the downloader's broadcasts; the tests append short names to them.
	 */
	private static final String X = "com.fenvanix.japanese.extra.";
	private static final String AC = "com.fenvanix.japanese.AudioCache.";
	private static final String FD = "com.fenvanix.japanese.FileDownloader.broadcast.";
	/**
	 * Address of the station server started in setUp; PROGRAMME is a file it serves that downloads
	 * successfully.
	 */
	private static final String SERVER = "http://localhost:" + StationServer.PORT;
	private static final String PROGRAMME = SERVER + "/Radio107693/programme.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every local broadcast that the filter in setUp matches, in order of delivery.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		StationServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask background work runs at once on the calling thread; its completion still waits
		// for the main looper to be idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Only create() is called here; each test sends its commands by calling onStartCommand
		// itself.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
			filter.addAction(AC + "broadcast." + action);
		filter.addAction(FD + "CANCELLED");
		filter.addAction(FD + "ERROR");
		// A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void downloadFetchesTheFileWithProgressAndFiresTheAutoplayIntent()
	{
		final List<Notification> shown = new ArrayList<Notification>();
		// Registered after the service's receiver: sees the notification each PROGRESS has posted.
		IntentFilter progress = new IntentFilter(FD + "PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				shown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
			}
		}, progress);
		// A plain broadcast, so once fired it shows up among the app's recorded broadcast intents.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

		File file = download(PROGRAMME, autoplay);

		// The last notification posted must show the transfer as complete: progress equal to the
		// maximum, both equal to the file's size, and the file name as its text.
		Bundle last = shown.get(shown.size() - 1).extras;
		assertEquals(file.length(), last.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(file.length(), last.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(file.getName(), last.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(service.isDownloaded(PROGRAMME));
		// get(0) works because local broadcasts do not go through the app's sendBroadcast, so the
		// autoplay intent is the first one recorded.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadingACachedFileAgainAnswersAlreadyInCache()
	{
		File file = download(PROGRAMME, null);
		// Start id 2 is a second command to the same service instance, after the first download's
		// start id 1.
		service.onStartCommand(command("DOWNLOAD", PROGRAMME), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// No downloader is started for a file already in the cache, and the reply names the cached
		// path.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(file.getPath(), last(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getItem(PROGRAMME).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile()
	{
		File file = download(PROGRAMME, null);
		service.onStartCommand(command("DELETE", PROGRAMME), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(PROGRAMME));
		assertEquals(file.getPath(), last(AC + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void savedCacheLoadsBackAndMergesIntoTheCurrentOne()
	{
		File file = download(PROGRAMME, null);
		// runStartedServices runs whatever the command started and idles the looper, so the SAVED
		// reply has arrived before it is checked.
		service.onStartCommand(new Intent(AC + "action.SAVE_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"), 0, 2);
		runStartedServices();
		assertEquals("audio_cache.dat", last(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

		service.onStartCommand(new Intent(AC + "action.LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"), 0, 3);
		runStartedServices();
		// LOAD_CACHE puts a separate map into the static registry under the file name; it does not
		// replace the service's own cacheMap.
		AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
		assertNotSame(service.cacheMap, loaded);
		assertTrue(loaded.isDownloaded(PROGRAMME));
		assertEquals(file.getPath(), loaded.getPath(PROGRAMME));

		// The next start of the service: its new cache takes the saved one in, and the file goes.
		controller.destroy();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// An entry made before the merge must survive it: the merge adds the saved PROGRAMME
		// without overwriting QUEUED.
		service.setState(SERVER + "/Radio107694/programme.mp3", CacheItem.CacheState.QUEUED);
		service.mergeCache("audio_cache.dat");
		runStartedServices();
		assertEquals("audio_cache.dat", last(AC + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(service.isDownloaded(PROGRAMME));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(SERVER + "/Radio107694/programme.mp3").state);
		// The merge uses up the saved file, which is gone afterwards.
		assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
	}

	@Test
	public void aDownloadEndingAfterACacheSwitchIsRecordedInItsOwnCache() throws Exception
	{
		// The first cache chosen keeps what was gathered before it, though it was never saved.
		service.setState(SERVER + "/Radio107694/programme.mp3", CacheItem.CacheState.QUEUED);
		service.selectCache("Radio107693_cache.dat");
		runStartedServices();
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(SERVER + "/Radio107694/programme.mp3").state);
		// The downloader's start request is held back, so the switch to the next cache happens
		// before the download runs.
		service.onStartCommand(command("DOWNLOAD", PROGRAMME), 0, 1);
		Intent request = shadowOf(app).getNextStartedService();
		service.selectCache("Radio107695_cache.dat");
		runStartedServices();
		// Now the held download runs; its result must go to the cache that was selected when it
		// was requested.
		app.startService(request);
		runStartedServices();

		assertEquals(PROGRAMME, last(AC + "broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
		// The current cache knows nothing of the download, while the first cache has it both in
		// the in-memory registry and in its file on disk.
		assertFalse(service.contains(PROGRAMME));
		assertTrue(AudioCacheService.getCache("Radio107693_cache.dat").isDownloaded(PROGRAMME));
		assertTrue(AudioCacheMap.load(app, "Radio107693_cache.dat").isDownloaded(PROGRAMME));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelDuringADownloadStopsItAndDropsThePartDownloaded() throws Exception
	{
		// halting sends the first KiB and then waits on this latch, so the download is caught
		// midway.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer halting = halting(release);
		String uri = "http://localhost:" + halting.getAddress().getPort() + "/programme.mp3";
		try
		{
			service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
			// Unlike runStartedServices, this goes through startCommand, so the transfer runs off
			// the test thread and waitFor has to poll for its replies.
			ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			waitFor(() -> last(AC + "broadcast.DOWNLOADING") != null);

			// cancelDownload sends the downloader a new request, which is handed to the running
			// instance by hand.
			service.cancelDownload(uri);
			downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			// The transfer under way stops at its next progress report; the downloader stops once its queue is done.
			assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
			release.countDown();
			// The test waits for two CANCELLED broadcasts and for the downloader to have stopped
			// itself.
			waitFor(() -> count(FD + "CANCELLED") == 2 && shadowOf(downloader.get()).isStoppedBySelf());
			downloader.destroy();
		}
		finally
		{
			// stop(0) shuts the server down without waiting for open exchanges.
			halting.stop(0);
		}
		// There must be no DOWNLOADED reply, the item must be marked CANCELLED, and no partial
		// file may be left at its path.
		assertNull(last(AC + "broadcast.DOWNLOADED"));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(new File(service.getPath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadErrorsAreReported()
	{
		// index.html fails with the downloader's content-type message, and the item ends in ERROR.
		assertNull(download(SERVER + "/index.html", null));
		assertEquals("Unacceptable content-type.", last(AC + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		assertEquals(SERVER + "/index.html", last(AC + "broadcast.ERROR").getStringExtra(X + "FILE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(SERVER + "/index.html").state);

		// A missing file gives an error message that starts with the HTTP status 404.
		assertNull(download(SERVER + "/Radio107693/none.mp3", null));
		assertTrue(last(AC + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").startsWith("404"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A request carrying FROM_URI alone is rejected with the invalid-parameters message before
		// any transfer.
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent().putExtra(X + "FROM_URI", PROGRAMME));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error_invalid_parameters), last(FD + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
	}

	@After
	public void tearDown()
	{
		// The registry of cache maps is static: leave no map behind for the tests that follow.
		for (String file : new String[] {"audio_cache.dat", "Radio107693_cache.dat", "Radio107695_cache.dat"})
			AudioCacheService.putCache(file, null);
	}

	/** DOWNLOAD as the screens send it, then the downloader it starts; the file downloaded, if any. */
	private File download(String uri, PendingIntent autoplay)
	{
		// AUTOPLAY is true only when an intent is given, and both extras go with the DOWNLOAD
		// command.
		service.onStartCommand(command("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", autoplay != null).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
		runStartedServices();
		Intent downloaded = last(AC + "broadcast.DOWNLOADED");
		// Returns null when no DOWNLOADED reply came, as after a failed download.
		return downloaded != null ? new File(downloaded.getStringExtra(X + "TO_PATH")) : null;
	}

	private static Intent command(String action, String uri)
	{
		return new Intent(AC + "action." + action).putExtra(X + "FROM_URI", uri);
	}

	/** Runs each service the app has started through its work, as the system would, and delivers the replies. */
	@SuppressWarnings("unchecked")
	private void runStartedServices()
	{
		Intent intent;
		// Loops until no start request is left, so services started by the services it runs are
		// run too.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> type;
			try
			{
				// The component's class name picks the Service class to build; a class that cannot
				// be loaded fails the test.
				type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create();
			// Called by reflection because the class is known only as a Service; the work runs on
			// the test thread and finishes before the next step.
			ReflectionHelpers.callInstanceMethod(started.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
			started.destroy();
			// Idling the main looper after each service delivers the local broadcasts it sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Delivers the replies of work on other threads until the condition holds (at most 10 s). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms, idling the main looper so replies from other threads reach the
		// receivers; after 1000 tries, about 10 s, the assertion fails.
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue(i < 1000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent last(String action)
	{
		// Searches from the newest entry, so a repeated action yields its latest broadcast;
		// returns null if there is none.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().equals(action)) return broadcasts.get(i);
		return null;
	}

	private int count(String action)
	{
		int n = 0;
		for (Intent intent : broadcasts) if (intent.getAction().equals(action)) n++;
		return n;
	}

	/**
	 * Serves 2 KiB, the second half only once released: a download that can be caught midway (the
	 * stand-in station server sends its files whole at once).
	 */
	private static HttpServer halting(final CountDownLatch release) throws IOException
	{
		// Port 0 lets the system pick a free loopback port, which the test reads back from
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length of 2048 keeps the client waiting for the second half instead of
			// ending early.
			exchange.sendResponseHeaders(200, 2048);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[1024]);
				out.flush();
				// Blocks the handler until the test counts the latch down.
				release.await();
				out.write(new byte[1024]);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		return server;
	}
}
