/*
 * Fills the activity's track info fields for one audio item from a looked-up TrackInfo, or with
 * blank artist, album and year when the lookup gives null. It removes dialog 3, clears the cache,
 * takes the title and description from the item, builds the info string, prepares the dialog and
 * then shows dialog 2.
 */
package com.fenvanix.japanese;

final class Radio107707$16 implements TrackInfoCallback
{
    final  Radio107707 radio;
    final  AudioItem   item;

    Radio107707$16(Radio107707 radio107707, AudioItem audioitem)
    {
        radio = radio107707;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoCache();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.createTrackInfoString();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
