/*
 * Runnable that shows dialog 2 using only the item's title and description, with every other track
 * field blank; unlike Radio107706$16, no lookup result is used.
 */
package com.fenvanix.japanese;

final class Radio107706$17
	implements Runnable
{
	final Radio107706	this$0;
	final AudioItem		item;

	Radio107706$17(Radio107706 radio107706, AudioItem audioitem)
	{
		this$0 = radio107706;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio107706.resetTrackInfo(this$0);
		Radio107706.updateTrackInfoDisplay(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackNotes = "";
		this$0.trackDescription = item.description;
		Radio107706.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
