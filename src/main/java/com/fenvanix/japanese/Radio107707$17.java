/*
 * Shows dialog 2 for an audio item using only its title and description, with artist, album, year
 * and Shoutcast text left blank. Unlike the TrackInfo callback, it prepares the dialog before
 * setting the fields.
 */
package com.fenvanix.japanese;

final class Radio107707$17 implements Runnable
{
    final  Radio107707 radio;
    final  AudioItem   item;

    Radio107707$17(Radio107707 radio107707, AudioItem audioitem)
    {
        radio = radio107707;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoCache();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.createTrackInfoString();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
