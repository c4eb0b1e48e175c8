package com.fenvanix.japanese;

final class Radio107694$15 implements ShoutcastStatsDownloader.ResolveCallback
{
	final Radio107694 radio;
    final AudioItem item;

    Radio107694$15(Radio107694 r, AudioItem item) { radio = r; this.item = item; }

	@Override
	public final void onDownloaded(ShoutcastStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onDownloadError(String rawHtml, int status) {
		// Only these two statuses keep the raw HTML; other errors leave lastBadHtml unchanged.
		if (status == -3 || status == -1) radio.lastBadHtml = rawHtml;
	}
}
