package com.fenvanix.japanese;

/** Receives the tags of a file that AssetInfoTask or UrlInfoTask looked up. */
public interface TrackInfoListener
{
	/** The tags; each String may be null, a year of 0 means none. */
	void onTrackInfoReceived(String artist, String title, String album, int year);

	/** The file could not be read. */
	void onError();
}
