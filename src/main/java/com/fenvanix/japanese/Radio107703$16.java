/*
 * On receiving track info, swaps the radio's dialogs, refreshes its collection and fills its
 * track-info fields from the track and the result before showing them.
 */
package com.fenvanix.japanese;

final class Radio107703$16 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		  radio.refreshCollection();
		  
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track do not stay
		// on screen.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		  radio.updateTrackInfoImageViews();
		  radio.showingTrackInfo = true;
	      radio.disableActionBarSpinner();
		radio.showDialog(2);
	}
	
	Radio107703$16(Radio107703 paramRadioItem, AudioItem track) { this.radio = paramRadioItem; this.item = track; }
	final Radio107703 radio; final AudioItem item;
}
