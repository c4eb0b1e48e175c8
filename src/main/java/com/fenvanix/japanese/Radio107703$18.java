/*
 * Closes a dialog on the radio and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107703$18 implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Radio107703$18(Radio107703 radio) { this.radio = radio; }
	final Radio107703 radio;
}
