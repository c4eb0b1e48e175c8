/*
 * Shows the track info dialog for one item with only its title and description, leaving artist,
 * album, year and Shoutcast empty.
 */
package com.fenvanix.japanese;

final class Radio107700$17 implements Runnable {
	final Radio107700 owner;
	final AudioItem item;
	
	Radio107700$17(final Radio107700 radio,final AudioItem audioItem) {
		this.owner=radio;
		this.item=audioItem;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio107700.resetTrackInfoFields(this.owner);
		// Unlike in Radio107700$16, prepareTrackInfoDialog runs here before the fields are filled.
		Radio107700.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle=this.item.title;
		this.owner.trackInfoArtist="";
		this.owner.trackInfoAlbum="";
		this.owner.trackInfoYear="";
		this.owner.trackInfoShoutcast="";
		this.owner.trackInfoDescription=this.item.description;
		Radio107700.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo=true;
		this.owner.showDialog(0x2);
	}
}
