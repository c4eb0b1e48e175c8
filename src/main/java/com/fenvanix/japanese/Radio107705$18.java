/*
 * Removes dialog 3 from the radio and shows a toast saying that track info could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107705$18 implements Runnable
{
    final Radio107705 radio;

    Radio107705$18(Radio107705 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
