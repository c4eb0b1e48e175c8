/*
 * Callback bound to one audio item: a resolved stream is handed to the radio's
 * handleStreamResolvingDone, and some failures store their HTML on the radio.
 */
package com.fenvanix.japanese;

final class MetadataItemListener implements StreamInfoTask.ResolveCallback {
	private final AudioItem item;
	private final Radio107708 radio;

	MetadataItemListener(Radio107708 r, AudioItem i) {
	    radio = r;
		item = i;
	}
	
	@Override
	public void onResolved(StreamInfo streamInfo) {
        radio.handleStreamResolvingDone(item, streamInfo);
	}

	@Override
	public void onError(String html, int returnCode) {
        // Only codes -3 and -1 overwrite lastBadHtml; every other code is ignored.
        switch(returnCode) {
        case -3:
        case -1:
            // remember the response of the failed lookup
            radio.lastBadHtml = html;
            break;
        default:
            break;
        }
	}
}
