/*
 * Receives a track lookup result for one item and shows it. A success becomes a TrackInfo that
 * onSummaryInfo copies into the radio's fields before the info dialog is shown. An error resets
 * the info and runs the toast runnable.
 */
package com.fenvanix.japanese;

final class Radio107704$16 implements TrackInfoListener {

	final AudioItem item;
	final Radio107704 radio;

	Radio107704$16(Radio107704 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(String artist, String title, String album, int year) {
		TrackInfo summaryTitleInfo = new TrackInfo();
		summaryTitleInfo.artist = artist;
		summaryTitleInfo.album = album;
		// A year of 0 or less becomes an empty string; for example, 1999 becomes "1999".
		summaryTitleInfo.year = (year > 0 ? String.valueOf(year) : "");
		onSummaryInfo(summaryTitleInfo);
	}

	// The file could not be read: the error toast, with the lookup ended.
	@Override
	public final void onError() {
		Radio107704.resetTrackInfo(radio);
		new Radio107704$18(radio).run();
	}

	public final void onSummaryInfo(TrackInfo summaryTitleInfo) {
		radio.removeDialog(3);
		Radio107704.resetTrackInfo(radio);
		// The title comes from the item, not from the lookup, and a null summary leaves the other
		// fields blank.
		radio.trackInfoTitle = item.title;
		if (summaryTitleInfo != null) {
			radio.trackInfoArtist = summaryTitleInfo.artist;
			radio.trackInfoAlbum = summaryTitleInfo.album;
			radio.trackInfoYear = summaryTitleInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio107704.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio107704.refreshTrackInfoView(radio);
		radio.showDialog(2);
	}
}
