package com.fenvanix.japanese;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvanix.japanese.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host (Robolectric). It launches the home screen and, when
 * -Dstation=RadioNNN is given, taps that station and opens its screen. For each screen it prints
 * the texts it shows and writes a PNG screenshot under target/. -Dactions=... is a comma-separated
 * list of what a user does next on the station's screen, each followed by the texts and a PNG:
 *   play, pause, stop, prev, next, shuffle, repeat   tap that control
 *   row N, hold N                                    tap, long-press the playlist's row N
 *   pick TEXT                                        tap the entry or button TEXT of the open dialog or menu
 *   menu ID                                          tap the options menu item ID (share, refresh, shuffle_mode_on, ...)
 *   rotate, leave (and come back), up, unreadable (the host can no longer read the files)
 *   mvn -B test -Dtest=StartApp [-Dstation=Radio107693 [-Dactions="play,hold 0,pick Track info"]]
 * The host's part: the stand-in station server, the media info and tags of its streams and files,
 * and running the services that the app starts or binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	/** The live stream plays for a day; a file for as long as its MP3 frames at 32 kbit/s last. */
	private static final int LIVE_MILLIS = 24 * 3600 * 1000;
	private static final int PREPARE_MILLIS = 100;

	private static Map<String, ServiceController<? extends Service>> services;
	private static int startId;
	private static CharSequence lastToast;

	@Test
	public void start() throws Exception
	{
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		show(home, "home");

		String station = System.getProperty("station");
		if (station == null || station.isEmpty()) return;
		ActivityController<? extends Activity> screen = openStation(home, station);
		show(screen.get(), station);

		String actions = System.getProperty("actions", "");
		int n = 0;
		for (String action : actions.split(","))
		{
			if (action.trim().isEmpty()) continue;
			Activity shown = act(screen, action.trim());
			settle();
			show(shown, station + "-" + ++n + "-" + action.trim().replaceAll("\\W+", "_"));
		}
		stopHost();
	}

	/** Taps the station on the home screen and opens the screen that the tap starts. */
	static ActivityController<? extends Activity> openStation(Activity home, String station) throws Exception
	{
		startHost(station);
		String[] classes = home.getResources().getStringArray(R.array.home_station_classes);
		int row = Arrays.asList(classes).indexOf(home.getPackageName() + "." + station);
		if (row < 0) throw new IllegalArgumentException(station + " is not on the home screen");
		ListView list = (ListView) home.findViewById(R.id.stations);
		list.performItemClick(list.getChildAt(row), row, row);
		Intent started = shadowOf(home).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
		settle();
		return screen;
	}

	/**
	 * The host's part for a station: its server runs, the media player knows its stream and file,
	 * the metadata retriever the file's tags (its ID3v1 tag), and the app's services are at hand.
	 */
	static void startHost(String station) throws IOException
	{
		StationServer.start();
		String base = "http://localhost:" + StationServer.PORT + "/" + station;
		byte[] file = read(base + "/programme.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/live"), new ShadowMediaPlayer.MediaInfo(LIVE_MILLIS, PREPARE_MILLIS));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/programme.mp3"),
				new ShadowMediaPlayer.MediaInfo((file.length - 128) / 4, PREPARE_MILLIS));
		if (new String(file, file.length - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG"))
		{
			int[][] fields = {{MediaMetadataRetriever.METADATA_KEY_TITLE, 3, 30}, {MediaMetadataRetriever.METADATA_KEY_ARTIST, 33, 30},
					{MediaMetadataRetriever.METADATA_KEY_ALBUM, 63, 30}, {MediaMetadataRetriever.METADATA_KEY_YEAR, 93, 4}};
			for (int[] field : fields)
				ShadowMediaMetadataRetriever.addMetadata(base + "/programme.mp3", field[0],
						new String(file, file.length - 128 + field[1], field[2], StandardCharsets.ISO_8859_1).trim());
		}
		services = new HashMap<String, ServiceController<? extends Service>>();
		startId = 0;
		lastToast = null;
		service(AudioService.class);
	}

	/** The host can no longer read the station's files (their tags). */
	static void makeUnreadable(String station)
	{
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:" + StationServer.PORT + "/" + station + "/programme.mp3"),
				new IllegalArgumentException("unreadable"));
	}

	private static byte[] read(String url) throws IOException
	{
		try (InputStream in = new URL(url).openStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	/**
	 * The running instance of an app's service, created on first use; Robolectric binds every
	 * bindService to the one bindable service (the screens bind only AudioService).
	 */
	static <T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> service = services.get(type.getName());
		if (service == null)
		{
			service = Robolectric.buildService(type).create();
			services.put(type.getName(), service);
			Application app = RuntimeEnvironment.getApplication();
			IBinder binder = service.get().onBind(new Intent());
			if (binder != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
		}
		return type.cast(service.get());
	}

	/** Ends the services, as the device does when the app goes. */
	static void stopHost()
	{
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
		services.clear();
	}

	/**
	 * Lets the device run until it is quiet for a while: hands the started services their intents,
	 * runs the main looper as the clock goes on, and waits for the background work.
	 */
	static void settle() throws Exception
	{
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, round = 0; quiet < 15 && round < 500; round++)
		{
			boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; busy = true)
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			quiet = (busy ? 0 : quiet + 1);
		}
	}

	/** Does what a user does on a station's screen; returns the screen then shown. */
	static Activity act(ActivityController<? extends Activity> screen, String action) throws Exception
	{
		Activity activity = screen.get();
		String[] words = action.split(" ", 2);
		String what = words[0], arg = (words.length > 1 ? words[1] : null);
		int control = Arrays.asList("play", "pause", "stop", "prev", "next", "shuffle", "repeat").indexOf(what);
		if (control >= 0)
		{
			View button = activity.findViewById(new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
					R.id.indicator_shuffle, R.id.indicator_repeat}[control]);
			if (button.isShown()) button.performClick();
			else System.out.println("   (" + what + " is not shown)");
		}
		else if (what.equals("row") || what.equals("hold"))
		{
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			View row = list.findViewHolderForAdapterPosition(Integer.parseInt(arg)).itemView;
			if (what.equals("row")) row.performClick();
			else row.performLongClick();
		}
		else if (what.equals("pick")) pick(arg);
		else if (what.equals("menu"))
			toolbar(activity).getMenu().performIdentifierAction(activity.getResources().getIdentifier(arg, "id", activity.getPackageName()), 0);
		else if (what.equals("rotate"))
		{
			boolean portrait = activity.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
			RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
			screen.recreate();
		}
		else if (what.equals("leave"))
		{
			screen.pause().stop();
			settle();
			screen.restart().resume();
		}
		else if (what.equals("up"))
		{
			Toolbar toolbar = toolbar(activity);
			find(toolbar, v -> v instanceof ImageButton && v.getContentDescription() == toolbar.getNavigationContentDescription()).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			return Robolectric.buildActivity(HomeActivity.class, started).setup().get();
		}
		else if (what.equals("unreadable")) makeUnreadable(activity.getClass().getSimpleName());
		else throw new IllegalArgumentException("Unknown action: " + action);
		return screen.get();
	}

	static Toolbar toolbar(Activity activity)
	{
		return (Toolbar) find(activity.getWindow().getDecorView(), v -> v instanceof Toolbar);
	}

	/** Taps the entry or button with this text in the dialog (or context menu) on top. */
	static void pick(String text)
	{
		View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
		while (!(view.getParent() instanceof AbsListView) && !view.isClickable()) view = (View) view.getParent();
		if (view.getParent() instanceof AbsListView)
		{
			AbsListView list = (AbsListView) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		}
		else view.performClick();
	}

	/** The first view shown in the tree that passes the test, or null. */
	static View find(View view, Predicate<View> test)
	{
		if (!view.isShown()) return null;
		if (test.test(view)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Prints the texts that the screen and its dialog on top show, a new toast and a shared text,
	 * and writes the screenshot to target/NAME.png.
	 */
	static void show(Activity activity, String name) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getTitle());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The screen's dialogs and its context menu's dialog hold the screen's window tokens.
		IBinder token = dialog == null ? null : dialog.getWindow().getAttributes().token;
		if (dialog != null && dialog.isShowing() && (token == activity.getWindow().getAttributes().token || token == root.getWindowToken()))
		{
			View top = dialog.getWindow().getDecorView();
			System.out.println("   -- dialog:");
			printTexts(top);
			if (top.getWidth() == 0)
			{
				top.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(root.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
				top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
			}
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && toast != lastToast) System.out.println("   -- toast: " + toast);
		lastToast = toast;
		Intent started = shadowOf(activity).peekNextStartedActivity();
		if (started != null && Intent.ACTION_SEND.equals(started.getAction()))
			System.out.println("   -- shared: " + shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}

	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		else if (view instanceof ImageButton && view.getContentDescription() != null)
			System.out.println("   [" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
