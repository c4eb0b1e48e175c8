/*
 * Shows the track-info dialog using only the item's own title and description. It removes dialog
 * 3, clears the track info and blanks artist, album, year and Shoutcast, then refreshes the views,
 * marks the info as showing and opens dialog 2.
 */
package com.fenvanix.japanese;

final class TrackInfoFallbackTask implements Runnable {

  final Radio107701 owner;
  final AudioItem item;

  TrackInfoFallbackTask(Radio107701 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.hideTrackInfoProgress();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
