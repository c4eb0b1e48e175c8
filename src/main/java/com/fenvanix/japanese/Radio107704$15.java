package com.fenvanix.japanese;

final class Radio107704$15 implements TrackInfoResolver.ResolveCallback {

	final AudioItem item;
	final Radio107704 radio;

	Radio107704$15(Radio107704 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onResolved(ShoutcastTrackInfo shoutcastTrackInfo) {
		radio.showTrackInfo(item, shoutcastTrackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
