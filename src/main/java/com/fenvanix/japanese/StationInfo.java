package com.fenvanix.japanese;

import android.content.Context;

import java.util.Arrays;

/** A station screen's station: its id is its row on the home screen, its name that row's title. */
public final class StationInfo
{
	private StationInfo()
	{
	}

	/** The station of the screen, or -1 when the home screen does not list it. */
	public static int getStationId(Context screen)
	{
		return Arrays.asList(screen.getResources().getStringArray(R.array.home_station_classes)).indexOf(screen.getClass().getName());
	}

	/** The station's title, or the app's name for an unknown station. */
	public static String getStationName(Context context, int id)
	{
		String[] titles = context.getResources().getStringArray(R.array.home_station_titles);
		return (id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name));
	}
}
