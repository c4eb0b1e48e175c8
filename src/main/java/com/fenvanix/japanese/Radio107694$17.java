/*
 * Dismisses dialog 3 and shows dialog 2 for item with only its title and description; the other
 * track-info fields are left blank.
 */
package com.fenvanix.japanese;

final class Radio107694$17 implements Runnable
{
	final Radio107694 radio;
	final AudioItem item;

	Radio107694$17(Radio107694 r, AudioItem item) { radio = r; this.item = item; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio107694.resetTrackInfo(radio);
		Radio107694.refreshTrackInfoView(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio107694.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
