package com.fenvanix.japanese;

/**
 * This interface implements the callback to after loading
 * track metadata.
 * <br /><br />
 * First up, the loading spinner and dialog are turned off.
 * <br /><br />
 * Then, the track info is filled in and the track info
 * dialog is shown.
 */
final class TrackInfoDialogCallback implements TrackMetadataListener {

	final AudioItem audioItem;
	final Radio107711 owner;
	
	TrackInfoDialogCallback(
		Radio107711 activity,
		AudioItem aItem
	) {
		owner = activity;
		audioItem = aItem;
	}
	
	@Override
	public final void onMetadataLoaded(
		TrackMetadata result
	) {
		// close the track info loading dialog
		owner.removeDialog(3);			
		owner.stopRefreshAnimation();
		// title, artist and album
		owner.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This is cleared on every call so a value from an earlier track does not carry over.
		owner.trackInfoShoutcast = "";
		// description
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.hideTrackInfo();
		// show the now populated track info dialog
		owner.showDialog(2);
	}

}
