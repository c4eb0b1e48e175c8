/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107709$18 implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
    
    Radio107709$18(Radio107709 radio107709) {
        radio = radio107709;
    }

    final Radio107709 radio;
}
