/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107694$18 implements Runnable
{
	final Radio107694 radio;

	Radio107694$18(Radio107694 r) { radio = r; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
