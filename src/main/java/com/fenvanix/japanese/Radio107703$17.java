/*
 * Shows the track-info dialog for one track using only its title and description, with the other
 * fields blanked.
 */
package com.fenvanix.japanese;

final class Radio107703$17 implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3);
		  radio.refreshCollection();
		  // Unlike Radio107703$16, this disables the spinner before the fields are filled, not
		  // just before the dialog opens.
		  radio.disableActionBarSpinner();
		  
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		  radio.updateTrackInfoImageViews();
		  radio.showingTrackInfo = true;
		  radio.showDialog(2);
	}
	
	Radio107703$17(Radio107703 paramRadioItem, AudioItem track) { this.radio = paramRadioItem; this.item = track; }
	final Radio107703 radio; final AudioItem item;
}
