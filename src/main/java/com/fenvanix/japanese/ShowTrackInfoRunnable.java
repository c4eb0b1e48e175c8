/*
 * Shows track info for one item without any lookup: it drops dialog 3 and pending track-info
 * schedules, fills the radio's fields from the item's title and description with the rest blanked,
 * then shows dialog 2.
 */
package com.fenvanix.japanese;

final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Radio107708 radio;

    ShowTrackInfoRunnable(Radio107708 r, AudioItem i) {
        radio = r;
        item = i;
    }
    
    @Override
    public void run() {
        radio.removeDialog(3);
        radio.cancelScheduledGetTrackInfo();
        radio.cancelScheduledShowTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadTrackInfoIntoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
