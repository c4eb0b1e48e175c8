/*
 * Once track info arrives, fills the owner's track-info fields for one item, then removes dialog 3
 * and opens dialog 2. Title and description come from the item, and artist, album and year come
 * from the loaded info.
 */
package com.fenvanix.japanese;

final class TrackInfoLoadCallback implements TrackInfoCallback {

  final Radio107701 owner;
  final AudioItem item;
  
  TrackInfoLoadCallback(Radio107701 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {  
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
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
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.hideTrackInfoProgress();
    owner.showDialog(2);
  }
}
