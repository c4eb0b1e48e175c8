package com.fenvanix.japanese;

import android.widget.Toast;

/**
 * Shows an error message when the track info can't be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Radio107711 owner;
	
	TrackInfoErrorRunnable(
		Radio107711 activity
	) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		// close the track info loading dialog
		owner.removeDialog(3);
		// Only the loading dialog is closed here; unlike the result paths, stopRefreshAnimation is
		// not called.
		Toast.makeText(
			owner,R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}

}
