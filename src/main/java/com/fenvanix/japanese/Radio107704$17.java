/*
 * Shows the info dialog for an item using only its title and description, with artist, album, year
 * and stream fields left blank.
 */
package com.fenvanix.japanese;

final class Radio107704$17 implements Runnable {

	final AudioItem item;
	final Radio107704 radio;

	Radio107704$17(Radio107704 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio107704.resetTrackInfo(radio);
		// Here the view is refreshed before the fields are filled, unlike the order in the lookup
		// listener.
		Radio107704.refreshTrackInfoView(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio107704.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
