/*
 * Turns a track-info lookup result into the activity's track-info fields and shows dialog 2 in
 * place of dialog 3. A failed lookup clears the fields and hands off to Radio107694$18.
 */
package com.fenvanix.japanese;

final class Radio107694$16 implements TrackInfoListener
{
	final Radio107694 radio;
	final AudioItem item;

	Radio107694$16(Radio107694 r, AudioItem item) { radio = r; this.item = item; }

	@Override
	public final void onTrackInfoReceived(String artist, String title, String album, int year) {
		TrackInfo trackInfo = new TrackInfo();
		trackInfo.artist = artist;
		trackInfo.album = album;
		// A year of zero or less, such as 0, becomes an empty string.
		trackInfo.year = (year > 0 ? String.valueOf(year) : "");
		onTrackInfoLoaded(trackInfo);
	}

	// The file could not be read: the error toast, with the lookup ended.
	@Override
	public final void onError() {
		Radio107694.resetTrackInfo(radio);
		new Radio107694$18(radio).run();
	}

	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio107694.resetTrackInfo(radio);   
		// The title always comes from item, not from the lookup; a null trackInfo blanks artist,
		// album and year.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio107694.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio107694.refreshTrackInfoView(radio);
		radio.showDialog(2);
	}
}
