/*
 * Shows dialog 2 for one AudioItem with only its title and description filled in, after removing
 * dialog 3 and clearing the other track-info fields.
 */
package com.fenvanix.japanese;

final class Radio107705$17 implements Runnable
{
    final Radio107705 radio;
    final com.fenvanix.japanese.AudioItem item;

    Radio107705$17(Radio107705 radio, com.fenvanix.japanese.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are set, whereas Radio107705$16 calls it
        // after refreshTrackInfo.
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}

}
