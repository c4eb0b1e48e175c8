/*
 * Fills the outer activity's track info fields from the item and the returned TrackInfo, using
 * blanks when info is null. It then removes dialog 3, refreshes the view and shows dialog 2.
 */
package com.fenvanix.japanese;

final class Radio107710$16 implements TrackInfoCallback
{
    final Radio107710 outer;
    final AudioItem item;

    Radio107710$16(Radio107710 radio107710, AudioItem audioitem1)
    {
        outer = radio107710;
        item = audioitem1;
    }

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
            outer.removeDialog(3);
            Radio107710.clearTrackInfo(outer);
            outer.trackInfoTitle = item.title;
            if(info != null)
            {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The Shoutcast field is always blanked here, because this path has no stream stats.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Radio107710.updateTrackInfoView(outer);
            outer.trackInfoShowing = true;
            Radio107710.prepareTrackInfoDialog(outer);
            outer.showDialog(2);

	}
}
