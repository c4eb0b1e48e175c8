package com.fenvanix.japanese;

/**
 * Handles the result of the track info lookup started
 * on selecting a track.
 */
final class ResolveTrackInfoCallback implements TrackInfoLookup.Callback {
	
	/**
	 * onError shows nothing to the user; only codes -3 and -1 leave a trace, in owner.lastBadHtml.
	 */
	final AudioItem audioItem;
	final Radio107711 owner;
	
	ResolveTrackInfoCallback(
		Radio107711 activity,
		AudioItem aItem
	) { 
		owner = activity;
		audioItem = aItem;
 	}
	
	@Override
	public final void onResult(TrackInfoResult result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(
		String lastHtml,
		int errorCode
	) {
		if (
			errorCode == -3 ||
			errorCode == -1
		) {
			// keep the response text for these errors
			owner.lastBadHtml = lastHtml;
		}
	}

}
