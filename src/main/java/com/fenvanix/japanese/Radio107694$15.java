package com.fenvanix.japanese;

final class Radio107694$15 implements StreamInfoListener
{
	final Radio107694 radio;
    final AudioItem item;

    Radio107694$15(Radio107694 r, AudioItem item) { radio = r; this.item = item; }

	@Override
	public final void onStreamInfoReceived(ShoutcastStats stats) {
		// No stats: the lookup failed, and the stream's URL is kept as the bad one.
		if (stats == ShoutcastStats.empty()) onDownloadError(item.url, -1);
		radio.showTrackInfo(item, stats);
	}

	public final void onDownloadError(String rawHtml, int status) {
		// Only these two statuses keep the raw HTML; other errors leave lastBadHtml unchanged.
		if (status == -3 || status == -1) radio.lastBadHtml = rawHtml;
	}
}
