/*
 * Checks, for two stations, that asking for track info on a programme file the host can no longer
 * read ends in the unable-to-get-track-info toast. The test opens the station from home itself. It
 * then makes the file unreadable, long-presses row 1 and picks Track info, settling after each
 * step. The after step takes the screen down and destroys the host's services.
 */
package com.fenvanix.japanese;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Where the track info goes through the station's own helpers (RadioNNN$15..$18): a file that cannot be read gives their error toast. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoHelpersTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations()
	{
		return Arrays.asList(new Object[][]{{"Radio107694"}, {"Radio107704"}});
	}

	private final String station;
	private ActivityController<? extends Activity> screen;

	public TrackInfoHelpersTest(String station)
	{
		this.station = station;
	}

	@Test
	public void aFileThatCannotBeReadGivesTheErrorToast() throws Exception
	{
		screen = StartApp.openStation(Robolectric.buildActivity(HomeActivity.class).setup().get(), station);
		// The file is made unreadable first, so the lookup the pick starts meets the retriever's
		// exception.
		for (String action : new String[]{"unreadable", "hold 1", "pick Track info"})
		{
			StartApp.act(screen, action);
			StartApp.settle();
		}
		assertEquals(screen.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@After
	public void closeTheApp()
	{
		screen.pause().stop().destroy();
		StartApp.stopHost();
	}
}
