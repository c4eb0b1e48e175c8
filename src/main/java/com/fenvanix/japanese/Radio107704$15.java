package com.fenvanix.japanese;

final class Radio107704$15 implements StreamInfoListener {

	final AudioItem item;
	final Radio107704 radio;

	Radio107704$15(Radio107704 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onStreamInfoReceived(ShoutcastStats shoutcastTrackInfo) {
		// No stats: the lookup failed, and the stream's URL is kept as the bad one.
		if (shoutcastTrackInfo == ShoutcastStats.empty()) onError(item.url, -1);
		radio.showTrackInfo(item, shoutcastTrackInfo);
	}

	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
