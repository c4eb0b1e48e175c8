/*
 * Fills the radio's track-info fields when track info arrives, closing dialog 3 and then opening
 * dialog 2.
 */
package com.fenvanix.japanese;

final class Radio107696$16 implements TrackInfoCallback {
	final Radio107696 radio;
	final AudioItem item;
	
	Radio107696$16(Radio107696 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio107696.access$5200(radio);
		
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year and only the
		// item's title and description.
		if (null != trackInfo) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year; 
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = ""; 
		}
		radio.trackInfoShoutcast = ""; // no shoutcast
		radio.trackInfoDescription = item.description;
		Radio107696.access$5000(radio);
		
		radio.showingTrackInfo = true;
		Radio107696.access$5400(radio);
		radio.showDialog(2);
	}
}
