/*
 * Closes dialog 3 on the radio and shows a long toast saying track info could not be loaded.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    private final Radio107708 radio;

    TrackInfoFailedRunnable(Radio107708 r) {
        radio = r;
    }
    
    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
