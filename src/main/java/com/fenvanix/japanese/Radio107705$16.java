/*
 * Fills the radio's track-info fields for one AudioItem and shows dialog 2 after removing dialog
 * 3. Title and description always come from the item; artist, album and year come from the
 * TrackInfo, or are empty when it is null.
 */
package com.fenvanix.japanese;

final class Radio107705$16 implements com.fenvanix.japanese.TrackInfoCallback
{
    final Radio107705 radio;
    final com.fenvanix.japanese.AudioItem item;

    Radio107705$16(Radio107705 radio, com.fenvanix.japanese.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.fenvanix.japanese.TrackInfo info)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        // The showing flag is set before prepareTrackInfo runs, and both happen after
        // refreshTrackInfo.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);

    }
}
