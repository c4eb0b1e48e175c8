/*
 * Shows fetched track info: it copies artist, album and year into the owner's fields along with
 * the item's title and description, then fills the dialog data, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.fenvanix.japanese;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio107699 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio107699 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.createShowTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blanked rather than
        // left over from an earlier track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.getDialogData();
        owner.showingTrackInfo = true;
        owner.removeShowTrackInfoDialog();
        owner.showDialog(2);
    }

}// End TrackInfoLoadedCallback
