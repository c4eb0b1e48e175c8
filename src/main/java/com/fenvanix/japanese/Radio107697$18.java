/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107697$18 implements Runnable {
	final Radio107697 radio;

	Radio107697$18(Radio107697 paramRadio107697) {
		radio = paramRadio107697;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
