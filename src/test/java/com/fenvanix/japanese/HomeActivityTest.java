package com.fenvanix.japanese;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Test
	public void homeScreenShowsItsTitleAndListsTheBuiltStations()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
		ListView list = (ListView) home.findViewById(R.id.stations);
		assertEquals(home.getResources().getStringArray(R.array.home_station_classes).length, list.getAdapter().getCount());
	}
}
