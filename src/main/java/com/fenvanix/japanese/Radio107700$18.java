/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107700$18 implements Runnable {
	final Radio107700 owner;
	
	Radio107700$18(final Radio107700 radio) {
		this.owner=radio;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
