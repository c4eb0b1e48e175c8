/*
 * Shows dialog 2 with only the item's title and description and every other track info field
 * blanked, after removing dialog 3; unlike the TrackInfo callback, it runs resetTrackInfoSection
 * before filling the fields.
 */
package com.fenvanix.japanese;

final class Radio107709$17 implements Runnable {

    Radio107709$17(Radio107709 radio107709, AudioItem audioitem) {
        radio = radio107709;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio107709.clearTrackInfoView(radio);
        Radio107709.resetTrackInfoSection(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio107709.refreshTrackInfoView(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
    
    final AudioItem item;
    final Radio107709 radio;
}
