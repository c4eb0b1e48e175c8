/*
 * Handles a stream-info lookup for one AudioItem: a successful result shows that item's
 * ShoutcastStats.
 */
package com.fenvanix.japanese;

final class Radio107697$15 implements StreamInfoTask.ResolveCallback {
	final Radio107697 radio;

	final AudioItem item;

	Radio107697$15(Radio107697 paramRadio107697, AudioItem paramAudioItem) {
		radio = paramRadio107697;
		item = paramAudioItem;
	}

	@Override
	public final void onResolved(ShoutcastStats info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onResolveError(String html, int resolveError) {
		// Only these two error codes keep the returned HTML on the activity; other codes leave
		// lastBadHtml unchanged.
		if ((resolveError == -3) || (resolveError == -1))
			radio.lastBadHtml = html;
	}
}
