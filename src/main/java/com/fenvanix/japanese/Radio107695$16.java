/*
 * Fills the radio's track-info fields once details arrive for an item, then shows dialog 2 after
 * removing dialog 3.
 */
package com.fenvanix.japanese;

final class Radio107695$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio107695 radio;

Radio107695$16(Radio107695 paramRadio107695, AudioItem paramAudioItem) {
  radio = paramRadio107695;
  item = paramAudioItem;
}

@Override
public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio107695.access$5200(radio);
    radio.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings, so the dialog still shows
    // with the item's own title and description.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio107695.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio107695.access$5400(radio);
    radio.showDialog(2);
  }
}
