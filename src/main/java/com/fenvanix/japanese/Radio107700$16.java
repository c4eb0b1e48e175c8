/*
 * Fills the owner's track info fields from a lookup result for one item, then shows dialog 2; a
 * null result leaves artist, album and year empty.
 */
package com.fenvanix.japanese;

final class Radio107700$16 implements TrackInfoCallback {
	final Radio107700 owner;
	final AudioItem item;
	
	Radio107700$16(final Radio107700 radio,final AudioItem audioItem) {
		this.owner=radio;
		this.item=audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		Radio107700.resetTrackInfoFields(this.owner);
		this.owner.trackInfoTitle=this.item.title;
		if (info!=null) {
			this.owner.trackInfoArtist=info.artist;
			this.owner.trackInfoAlbum=info.album;
			this.owner.trackInfoYear=info.year;
		} else {
			this.owner.trackInfoArtist="";
			this.owner.trackInfoAlbum="";
			this.owner.trackInfoYear="";
		}
		// The Shoutcast field is cleared on both paths.
		this.owner.trackInfoShoutcast="";
		this.owner.trackInfoDescription=this.item.description;
		Radio107700.updateTrackInfoViews(this.owner);
		// The views are updated before showingTrackInfo is set and the dialog is prepared and
		// shown.
		this.owner.showingTrackInfo=true;
		Radio107700.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(0x2);
	}
}
