package com.fenvanix.japanese;

/** Shows the loaded track info in the track info dialog. */
final class Radio107698$16 implements TrackInfoCallback
{
  Radio107698$16(Radio107698 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  final Radio107698 radio;
  final AudioItem item;

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    // Old values are cleared first, so nothing from a previous item remains.
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum  = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without track info these fields become empty strings, not null, before the text is
      // rebuilt.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // The Shoutcast line is always empty in this path.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription  = item.description;
    radio.updateTrackInfoText();
    radio.showingTrackInfo = true;

    radio.cancelAutoHideTrackInfo();
    radio.showDialog(2);
  }
}
