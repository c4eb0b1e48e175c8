/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, removes dialog
 * 3 and then shows dialog 2.
 */
package com.fenvanix.japanese;

final class Radio107697$16 implements TrackInfoCallback {
	final Radio107697 radio;

	final AudioItem item;

	Radio107697$16(Radio107697 paramRadio107697, AudioItem paramAudioItem) {
		radio = paramRadio107697;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, while the title and
		// description still come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared on this path, whatever the result.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
