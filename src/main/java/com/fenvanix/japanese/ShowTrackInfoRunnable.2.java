package com.fenvanix.japanese;

/**
 * Fills in the track info to be shown in the track info dialog, using the
 * title and the description of the track, and shows the dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem audioItem;
	final Radio107711 owner;
	
	ShowTrackInfoRunnable(
		Radio107711 activity,
		AudioItem aItem
	) {
		owner = activity;
		audioItem = aItem;
	}
	
	@Override
	public final void run() {
		// close the track info loading dialog
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.hideTrackInfo();
		// title
		owner.trackInfoTitle = audioItem.title;
		// no artist and album
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// description
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// show the track info dialog
		owner.showDialog(2);
	}

}
