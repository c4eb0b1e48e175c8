/*
 * Sets the owner's track-info fields from the item's title and description alone, blanking artist,
 * album, year and Shoutcast text, then removes dialog 3, sets showingTrackInfo and shows dialog 2,
 * filling the fields before getDialogData reads them.
 */
package com.fenvanix.japanese;

final class NoTrackInfoRunnable implements Runnable {

    final Radio107699 owner;
    final AudioItem item;

    NoTrackInfoRunnable(Radio107699 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.createShowTrackInfoDialog();
        owner.removeShowTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.getDialogData();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}// End NoTrackInfoRunnable
