package com.fenvanix.japanese;

import android.widget.Toast;

/**
 * Removes the fetching dialog and tells the user that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio107702 activity;
	
	TrackInfoErrorRunnable(Radio107702 radio107702) {
		activity = radio107702;
	}

	/**
	 * The track info fields are left unchanged; only the 'fetching...' dialog is removed and the
	 * user is told.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);	// remove 'fetching...' dialog
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
