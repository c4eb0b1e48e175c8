/*
 * Builds HomeActivity, checks its title and the stations list, then taps row 11 and expects the
 * Radio107704 screen as the next started activity.
 */
package com.fenvanix.japanese;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Test
	public void homeScreenListsTheStationsAndOpensTheOneTapped()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
		ListView list = (ListView) home.findViewById(R.id.stations);
		// The 19 rows match the stations Radio107693 to Radio107711 that PlaylistManagersTest runs
		// over; row 11 is 107693 + 11 = Radio107704.
		assertEquals(19, list.getAdapter().getCount());
		assertEquals("Radio 107704", list.getAdapter().getItem(11));
		list.performItemClick(list.getChildAt(11), 11, 11);
		assertEquals(Radio107704.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
