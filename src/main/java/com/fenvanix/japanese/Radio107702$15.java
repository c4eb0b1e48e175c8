package com.fenvanix.japanese;

/**
 * Shows the fetched stream metadata of an audio item, or keeps the raw response of a failed fetch.
 */
final class MetadataItemListener implements MetadataTask.ItemListener {
	/**
	 * Holds the activity so results can be written to its fields and passed to its static helpers.
	 */
	final Radio107702 activity;
	final AudioItem item;
	
	MetadataItemListener(Radio107702 radio107702, AudioItem item) {
		activity = radio107702;
		this.item = item;
	}
	
	@Override
	public final void onStatsReceived(ShoutcastStats stats) {
		Radio107702.showTrackInfo(activity, this.item, stats);
	}

	@Override
	public final void onError(String errorMsg, int responseCode) {
		// Only codes -1 and -3 keep the message in lastBadHtml. Code -2 and any other code are
		// ignored.
		switch (responseCode) {
		case -2:
			break;
		case -1:
			activity.lastBadHtml = errorMsg;
			break;
		case -3:
			activity.lastBadHtml = errorMsg;
			break;
		default:
		}
	}
}
