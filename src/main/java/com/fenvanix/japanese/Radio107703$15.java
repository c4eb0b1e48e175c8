/*
 * Receives a Shoutcast stats lookup for one track: on success the radio shows the stats for it,
 * and failure codes -3 or -1 keep the raw response.
 */
package com.fenvanix.japanese;

final class Radio107703$15 implements ShoutcastStatsResolver.ResolveCallback{
	@Override
	public final void onResolved(ShoutcastStats stats) {
		radio.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onResolveFailed(final String httpResponse, int httpStatusCode) {
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			radio.lastBadHtml = httpResponse;
		}
	}
	Radio107703$15(Radio107703 paramRadioItem, AudioItem track) { this.radio = paramRadioItem; this.item = track; }
	final Radio107703 radio; final AudioItem item;
}
