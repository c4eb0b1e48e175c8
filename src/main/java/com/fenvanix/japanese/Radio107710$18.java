/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.fenvanix.japanese;

import android.widget.Toast;

final class Radio107710$18 implements Runnable
{
    final Radio107710 outer;

    Radio107710$18(Radio107710 radio107710)
    {
        outer = radio107710;
    }

	@Override
	public final void run()
	{
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();

	}
}
