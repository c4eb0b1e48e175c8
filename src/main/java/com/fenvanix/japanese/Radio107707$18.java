/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107707$18
    implements Runnable
{
    final Radio107707 radio;

    Radio107707$18(Radio107707 radio107707)
    {
        radio = radio107707;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
