/*
 * Shows track info for an item using only its title and description after closing dialog 3; unlike
 * the TrackInfoCallback version, it calls access$5400 before the fields are filled and always
 * leaves artist, album and year blank.
 */
package com.fenvanix.japanese;

final class Radio107696$17 implements Runnable {
	final Radio107696 radio;
	final AudioItem item;
	
	Radio107696$17(Radio107696 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
        Radio107696.access$5200(radio);
       	Radio107696.access$5400(radio);
       	
       	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = ""; // no shoutcast
    	radio.trackInfoDescription = item.description;
        Radio107696.access$5000(radio);
       	
       	radio.showingTrackInfo = true;
       	radio.showDialog(2);
	}
}
