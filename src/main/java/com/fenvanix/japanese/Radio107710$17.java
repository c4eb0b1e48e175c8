/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast left blank. Unlike the TrackInfo callback, it prepares the dialog before
 * filling the fields.
 */
package com.fenvanix.japanese;

final class Radio107710$17 implements Runnable
{
    final Radio107710 outer;
    final AudioItem item;

    Radio107710$17(Radio107710 radio107710, AudioItem audioitem1)
    {
        outer = radio107710;
        item = audioitem1;
    }

	@Override
	public final void run()
	{
            outer.removeDialog(3);
            Radio107710.clearTrackInfo(outer);
            Radio107710.prepareTrackInfoDialog(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Radio107710.updateTrackInfoView(outer);
            outer.trackInfoShowing = true;
            outer.showDialog(2);

	}
}
