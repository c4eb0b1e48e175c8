/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107696$18 implements Runnable {
	final Radio107696 radio;
	
	Radio107696$18(Radio107696 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
       	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
    }
}
