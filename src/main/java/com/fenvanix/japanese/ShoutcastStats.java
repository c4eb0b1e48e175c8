package com.fenvanix.japanese;

import android.text.Html;

/**
 * A Shoutcast server's statistics of its stream, from its status page /7.html, whose body is the
 * line "current,status,peak,max,unique,bitrate,title".
 */
public class ShoutcastStats
{
	private static final ShoutcastStats EMPTY = new ShoutcastStats();

	public int currentListeners;
	/** Non-zero while the stream is online. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbit/s. */
	public int bitrate;
	private String description = "";

	/** The one "no statistics" instance. */
	public static ShoutcastStats empty()
	{
		return EMPTY;
	}

	/** Parses a status page; a page without the status line gives empty(). */
	public static ShoutcastStats parse(String page)
	{
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) return EMPTY;

		ShoutcastStats stats = new ShoutcastStats();
		try
		{
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return EMPTY;
		}
		stats.description = fields[6].trim();
		return stats;
	}

	/** The title the stream is playing; empty, never null, when there is none. */
	public String getDescription()
	{
		return description;
	}
}
