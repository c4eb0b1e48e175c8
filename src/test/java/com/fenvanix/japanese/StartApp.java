package com.fenvanix.japanese;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host (Robolectric). It launches the home screen and, when
 * -Dstation=RadioNNN is given, taps that station and opens its screen. For each screen it prints
 * the texts it shows and writes a PNG screenshot under target/.
 *   mvn -B test -Dtest=StartApp [-Dstation=Radio107693]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		show(home, "home");

		String station = System.getProperty("station");
		if (station == null || station.isEmpty()) return;
		String[] classes = home.getResources().getStringArray(R.array.home_station_classes);
		int row = Arrays.asList(classes).indexOf(home.getPackageName() + "." + station);
		if (row < 0) throw new IllegalArgumentException(station + " is not on the home screen");
		ListView list = (ListView) home.findViewById(R.id.stations);
		list.performItemClick(list.getChildAt(row), row, row);
		Intent started = shadowOf(home).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		show(screen, station);
	}

	/** Prints the texts that the screen shows and writes its screenshot to target/NAME.png. */
	static void show(Activity activity, String name) throws Exception
	{
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getTitle());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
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
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
