/*
 * Fills the radio screen's track info fields from a TrackInfo result and the AudioItem's title and
 * description, then refreshes the view and shows dialog 2 after removing dialog 3.
 */
package com.fenvanix.japanese;

final class Radio107709$16
implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio107709.clearTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping earlier values; the
        // shoutcast field is cleared in both cases.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio107709.refreshTrackInfoView(radio);
        radio.trackInfoShowing = true;
        Radio107709.resetTrackInfoSection(radio);
        radio.showDialog(2);
    }

    Radio107709$16(Radio107709 radio107709, AudioItem audioitem) {
        radio = radio107709;
        item = audioitem;
    }

    final Radio107709 radio;
    final AudioItem item;
}
