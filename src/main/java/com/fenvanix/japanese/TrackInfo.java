package com.fenvanix.japanese;

/** A file's tags, as the track-info lookups read them; each may be null. */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;

	/** The year as a number, from the digits it starts with ("1999", "1999-05-01"); 0 if none. */
	public int getYearNumber()
	{
		int number = 0;
		for (int i = 0; year != null && i < year.length() && i < 4 && Character.isDigit(year.charAt(i)); i++)
			number = number * 10 + (year.charAt(i) - '0');
		return number;
	}
}
