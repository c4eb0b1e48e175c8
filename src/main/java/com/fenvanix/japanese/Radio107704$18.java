/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107704$18 implements Runnable {

	final Radio107704 radio;

	Radio107704$18(Radio107704 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
