package com.fenvanix.japanese;

/**
 * Shows the track info dialog with only the title and description of an audio item.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio107702 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio107702 radio107702, AudioItem item) {
		activity = radio107702;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the same 'fetching...' dialog that TrackInfoReadyListener removes.
		activity.removeDialog(3);
		Radio107702.resetTrackInfo(activity);
		// Unlike TrackInfoReadyListener, prepareTrackInfo runs here before the fields are filled
		// in.
		Radio107702.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Refreshed after every field is set, then showDialog(2) opens with only the title and
		// description.
		Radio107702.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
