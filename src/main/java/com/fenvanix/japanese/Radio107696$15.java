/*
 * Receives the result of resolving stream statistics for an item: a success is passed on to
 * Radio107696 with the item, and a failure stores the returned HTML on the radio only for error
 * codes -3 and -1.
 */
package com.fenvanix.japanese;

final class Radio107696$15 implements StreamInfoTask.ResolveCallback {
	final Radio107696 radio;
	final AudioItem item;
	
	Radio107696$15(Radio107696 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastStats stats) {
		Radio107696.access$3100(radio, item, stats);
	}

	@Override
	public final void onResolveFailed(String html, int errorcode) {
		if (errorcode != -3 &&
			errorcode != -1)
		{
			return;
		}
		radio.lastBadHtml = html;
	}
}
