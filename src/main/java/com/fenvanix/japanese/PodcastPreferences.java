package com.fenvanix.japanese;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings of the station screens. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** The player type set in the app's preferences ("player_type"), STREAM by default. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
