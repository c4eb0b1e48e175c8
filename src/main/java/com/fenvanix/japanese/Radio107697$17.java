/*
 * Shows dialog 2 for one AudioItem using only its title and description, after removing dialog 3
 * and emptying the other fields.
 */
package com.fenvanix.japanese;

final class Radio107697$17 implements Runnable {
	final Radio107697 radio;

	final AudioItem item;

	Radio107697$17(Radio107697 paramRadio107697, AudioItem paramAudioItem) {
		radio = paramRadio107697;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Called before the fields are filled, whereas the TrackInfo callback calls it after
		// updateTrackInfoText.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
