package com.fenvanix.japanese;

final class Radio107704$16 implements TrackInfoCallback {

	final AudioItem item;
	final Radio107704 radio;

	Radio107704$16(Radio107704 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onSummaryInfo(SummaryTitleInfo summaryTitleInfo) {
		radio.removeDialog(3);
		Radio107704.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// With no summary, artist, album and year become empty so values from an earlier track are
		// not shown.
		if (summaryTitleInfo != null) {
			radio.trackInfoArtist = summaryTitleInfo.artist;
			radio.trackInfoAlbum = summaryTitleInfo.album;
			radio.trackInfoYear = summaryTitleInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This path always clears the Shoutcast field.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio107704.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio107704.access$5400(radio);
		radio.showDialog(2);
	}
}
