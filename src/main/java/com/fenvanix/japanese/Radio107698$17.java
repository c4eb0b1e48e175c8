package com.fenvanix.japanese;

/** Shows only the item's own title and description in the track info dialog. */
final class Radio107698$17 implements Runnable
{
  Radio107698$17(Radio107698 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  final Radio107698 radio;
  final AudioItem item;

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    // Artist, album, year and Shoutcast stay empty; only the title and description come from the
    // item.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription  = item.description;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
