/*
 * Fills the activity's track info fields from a track info lookup and opens dialog 2. Success and
 * error both go through onInfoLoaded, which closes dialog 3, clears old info, takes title and
 * description from the item, and blanks artist, album and year when no result came.
 */
package com.fenvanix.japanese;

/** Shows the loaded track info in the track info dialog. */
final class Radio107698$16 implements TrackInfoListener
{
  Radio107698$16(Radio107698 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  final Radio107698 radio;
  final AudioItem item;

  @Override
  public final void onTrackInfoReceived(String artist, String title, String album, int year)
  {
    TrackInfo trackInfo = new TrackInfo();
    trackInfo.artist = artist;
    trackInfo.album = album;
    // A non-positive year is shown as blank: 1999 becomes "1999", while 0 becomes "".
    trackInfo.year = (year > 0 ? String.valueOf(year) : "");
    onInfoLoaded(trackInfo);
  }

  @Override
  public final void onError()
  {
    // Null makes onInfoLoaded blank the looked-up fields.
    onInfoLoaded(null);
  }

  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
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
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription  = item.description;
    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }
}
