/*
 * Callback that fills the activity's track fields from the item and the looked-up track info, then
 * refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.japanese;

final class Radio107706$16
	implements TrackInfoCallback
{
	final Radio107706	this$0;
	final AudioItem		item;

	Radio107706$16(Radio107706 radio107706, AudioItem audioitem)
	{
		this$0 = radio107706;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Radio107706.resetTrackInfo(this$0);
		this$0.trackTitle = item.title;
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		}
		else
		{
			// A null result still opens the dialog, with blank artist, album and year.
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackNotes = "";
		this$0.trackDescription = item.description;
		Radio107706.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Radio107706.updateTrackInfoDisplay(this$0);
		this$0.showDialog(2);
	}
}
