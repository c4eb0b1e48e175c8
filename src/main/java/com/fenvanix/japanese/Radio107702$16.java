package com.fenvanix.japanese;

/**
 * Fills the track info of an audio item from the fetched info and shows the track info dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Radio107702 activity;
	final AudioItem item;
	
	TrackInfoReadyListener(Radio107702 radio107702, AudioItem item) {
		activity = radio107702;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);	// remove 'fetching...' dialog
		
		// The fields are reset before any are filled, so nothing from the previous item remains.
		Radio107702.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;

		// With no info, artist, album and year are blanked, while title and description still come
		// from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio107702.refreshTrackInfo(activity);
		// The fields are set and refreshed before showDialog(2), so the dialog opens with this
		// item's values.
		activity.showingTrackInfo = true;
		Radio107702.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
