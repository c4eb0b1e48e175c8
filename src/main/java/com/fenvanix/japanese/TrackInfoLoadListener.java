/*
 * Fills the radio's track-info fields from a loaded TrackInfo plus the item's title and
 * description, then shows dialog 2 after dropping dialog 3 and any scheduled track-info fetch or
 * display.
 */
package com.fenvanix.japanese;

final class TrackInfoLoadListener implements TrackInfoCallback {
    private final AudioItem item;
    private final Radio107708 radio;

    TrackInfoLoadListener(Radio107708 r, AudioItem i) {
        radio = r;
        item = i;
    }
    
    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.cancelScheduledGetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked instead.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadTrackInfoIntoDialog();
        radio.showingTrackInfo = true;
        radio.cancelScheduledShowTrackInfo();
        radio.showDialog(2);
    }
}
